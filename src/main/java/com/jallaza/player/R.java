package com.jallaza.player;

public final class R {

  private R() {
  }

  public static final class id {

    private id() {
    }

    public static final int video_surface = 0x7f0801fc;
    public static final int view_x_video_player = 0x7f080203;
  }

  public static final class layout {

    private layout() {
    }

    public static final int view_player = 0x7f0b0081;
  }
}
