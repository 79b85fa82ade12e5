/*
 * Callbacks for switching a view to landscape or portrait layout.
 */
package com.jallaza.player;

public interface IOrientationChanged {

  void onLandscapeOrientation();

  void onPortraitOrientation();
}
