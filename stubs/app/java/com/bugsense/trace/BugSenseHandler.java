// Stand-in for BugSense's crash reporter. Sends nothing anywhere.
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {

    public static void initAndStartSession(Context context, String apiKey) {
    }

    public static void closeSession(Context context) {
    }

    public static void sendExceptionMessage(String key, String value, Exception exception) {
    }
}
