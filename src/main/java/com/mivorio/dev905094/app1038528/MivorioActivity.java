package com.mivorio.dev905094.app1038528;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's layout, and its toolbar as the action bar; once the
 * screen is created, hands it the toolbar's colour.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells which theme the app runs with. */
    public static class ThemeHelper {
        /** True when the app theme's name contains the word, in any case. */
        public boolean isTheme(Context context, String word) {
            int theme = context.getApplicationInfo().theme;
            return theme != 0 && context.getResources().getResourceEntryName(theme)
                    .toLowerCase(java.util.Locale.US).contains(word.toLowerCase(java.util.Locale.US));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeAttrs.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Class names of the screens above this one. */
    public abstract String[] getParentClassNamesArray();

    /** The toolbar's colour and an accent; -1 where there is none. */
    protected void onToolbarSwatchReady(int color, int accentColor) {
    }

    /** Called when an ad may load later than the screen. */
    public void onDelayedAdLoad() {
    }

    /** The screen has added its own items to the menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return super.onCreateOptionsMenu(menu);
    }
}
