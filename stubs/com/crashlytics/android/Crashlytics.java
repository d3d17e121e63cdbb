/* Stand-in for Crashlytics crash reporting (not served): a kit that Fabric is started with. */
package com.crashlytics.android;

public class Crashlytics {
}
