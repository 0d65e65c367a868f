// Stand-in for the analytics library's base class of this name, because no registry serves that
// library.
package co.novemberfive.android.analytics

abstract class CoreTracker : Tracker
