package com.valbenex.view;

/**
 * Callback for entering or leaving edit mode and for showing or hiding the view.
 */
public interface OnEditStateChangedListener {
  /**
   * 编辑模式发生变化
   * @param en true:进入编辑模式
   */
  void modeChanged(boolean en);
  /**
   * 控制界面是否显示
   * @param vis true:可视
   */
  void viewVisible(boolean vis);
}
