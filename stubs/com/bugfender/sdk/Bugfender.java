// Stand-in for Bugfender's com.bugfender.sdk.Bugfender (not served by any registry here): the
// static log calls util/LogHelper.java makes, written to android.util.Log instead of a remote
// log service.
package com.bugfender.sdk;

import android.util.Log;

public class Bugfender {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void f(String tag, String msg) {
        Log.println(Log.ASSERT, tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void t(String tag, String msg) {
        Log.v(tag, msg);
    }
}
