package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics kit of the Fabric crash-report service, which is not served as a
 * package. It reports nothing: Fabric.with accepts it and does nothing with it.
 */
public class Crashlytics {
}
