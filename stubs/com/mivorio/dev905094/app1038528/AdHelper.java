package com.mivorio.dev905094.app1038528;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad network: fills the ad area with a plain placeholder and fetches nothing.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadBanner(Activity activity, LinearLayout layout) {
        if (layout == null) {
            return;
        }
        layout.removeAllViews();
        TextView banner = new TextView(activity);
        banner.setText(R.string.ad_placeholder);
        banner.setGravity(Gravity.CENTER);
        layout.addView(banner, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /** A real network would show a new ad; the stand-in keeps its placeholder. */
    static void refresh() {
    }
}
