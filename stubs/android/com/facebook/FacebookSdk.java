// Stand-in for the Facebook Android SDK's FacebookSdk: only remembers the application context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile Context applicationContext;

    private FacebookSdk() {}

    public static void sdkInitialize(Context context) { applicationContext = context.getApplicationContext(); }

    public static Context getApplicationContext() { return applicationContext; }
}
