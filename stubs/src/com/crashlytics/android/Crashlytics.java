// Stand-in for the crash reporting kit (the crash reporting service is not rebuilt here).
package com.crashlytics.android;

public class Crashlytics {
}
