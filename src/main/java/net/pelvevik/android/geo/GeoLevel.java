/*
 * Location update tiers that GeoObserver maps to a request interval and accuracy.
 */
package net.pelvevik.android.geo;

public enum GeoLevel {
  LOW,
  MEDIUM,
  HIGH,
  /**
   * Fixed 1-second interval, and zone checks never move off this level.
   */
  NAVIGATION;
}
