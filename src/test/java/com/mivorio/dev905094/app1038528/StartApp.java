/*
 * Launches the app from its manifest launcher entry, lets the runner's services run, then writes
 * the visible texts and a screenshot of the launched screen for inspection.
 */
package com.mivorio.dev905094.app1038528;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The start command (scripts/start.sh): opens the manifest's launcher activity, writes the texts on
 * screen to target/screen.txt and a screenshot to target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppRunner runner = new AppRunner();
        // Resolves the launcher activity from the manifest instead of naming a class, so the
        // command follows whatever the manifest declares.
        Intent launch = runner.app.getPackageManager().getLaunchIntentForPackage(runner.app.getPackageName());
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out before they are read.
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        runner.runServices();
        runner.stop();
        View root = screen.getWindow().getDecorView();
        try (PrintWriter out = new PrintWriter("target/screen.txt", "UTF-8")) {
            out.println("Title: " + screen.getTitle());
            printTexts(root, out);
        }
        // The bitmap uses the decor view's laid-out size; the NATIVE graphics mode is what lets
        // draw() render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    /**
     * Depth-first walk in child order: a view that is not VISIBLE is skipped together with its
     * whole subtree, and a TextView with empty text prints nothing.
     */
    private static void printTexts(View view, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
