/*
 * Looks up the resource id of the application's label, and turns a string resource id into its
 * text.
 */
package com.mivorio.dev905094.app1038528;

import android.content.Context;

/**
 * The app's name and its string resource.
 */
final class AppNameHelper {
    private AppNameHelper() {
    }

    static int getAppNameId(Context context) {
        // labelRes is 0 when the manifest label is not a resource.
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
