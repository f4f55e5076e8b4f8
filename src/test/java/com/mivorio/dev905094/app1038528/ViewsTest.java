/*
 * Checks custom views and the app's Glide setup under Robolectric: how AspectRatioImageView
 * measures in each aspect mode and how a named ancestor caps it, how DetachingRecyclerView drops
 * its adapter when removed from the window, and that Glide decodes with ARGB_8888.
 */
package com.mivorio.dev905094.app1038528;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * One set-up activity per test instance supplies the context and a window to attach views to.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * mode is passed as the aspectMode flag string; when ratios are given, the view is also tied
     * to the ancestor with id recycler for its size cap.
     */
    private AspectRatioImageView imageView(String mode, String heightRatio, String widthRatio) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode);
        if (heightRatio != null) {
            builder.addAttribute(R.attr.heightRatio, heightRatio)
                    .addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.maxSizeAncestor, "@id/recycler");
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // Intrinsic size follows density; 200x100 pixels at the default density.
        view.getDrawable().setBounds(0, 0, 200, 100);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawable() {
        AspectRatioImageView view = imageView("widthForHeight", null, null);
        int w = view.getDrawable().getIntrinsicWidth();
        int h = view.getDrawable().getIntrinsicHeight();
        // widthForHeight: an exact width of 3w gives a height of 3h, keeping the drawable's ratio
        // (600 by 300 for a 200 by 100 drawable), and the exact height of 10 is overridden.
        view.measure(exactly(3 * w), exactly(10));
        assertEquals(3 * w, view.getMeasuredWidth());
        assertEquals(3 * h, view.getMeasuredHeight());

        view = imageView("heightForWidth", null, null);
        // heightForWidth: a height of 2h gives a width of 2w, and the exact width of 10 is not
        // kept.
        view.measure(exactly(10), exactly(2 * h));
        assertEquals(2 * w, view.getMeasuredWidth());

        // Both flags fit the drawable inside the space, keeping its ratio.
        view = imageView("widthForHeight|heightForWidth", null, null);
        // In a space of 3w by h the height is the tighter bound, so the result is w by h, for
        // example 200 by 100 inside 600 by 100.
        view.measure(exactly(3 * w), exactly(h));
        assertEquals(w, view.getMeasuredWidth());
        assertEquals(h, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByTheNamedAncestor() {
        AspectRatioImageView view = imageView("widthForHeight|heightForWidth", "1.0", "0.5");
        int w = view.getDrawable().getIntrinsicWidth();
        int h = view.getDrawable().getIntrinsicHeight();
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        parent.addView(view);
        // With heightRatio 1.0 the height cap is the ancestor's full 4h, so only the width cap
        // binds and the drawable's ratio then makes it h tall.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(2 * w, 4 * h));
        view.measure(exactly(4 * w), exactly(4 * h));
        // Half of the ancestor's width caps the space: the drawable fits w wide.
        assertEquals(w, view.getMeasuredWidth());
        assertEquals(h, view.getMeasuredHeight());

        // In a window with no ancestor of that id, the walk stops at the root and nothing caps.
        view = imageView("widthForHeight|heightForWidth", "1.0", "0.5");
        // As the content view, its parent chain ends at the window's decor view, which holds no
        // view with id recycler.
        activity.setContentView(view);
        view.measure(exactly(4 * w), exactly(4 * h));
        assertEquals(4 * w, view.getMeasuredWidth());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterOnDetach() {
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        };
        // Attaching it first makes the removal below a real detach from the window.
        activity.setContentView(recycler);
        recycler.setAdapter(adapter);
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        assertNull(recycler.getAdapter());
        // After the adapter is set again and the view is reattached, the same adapter stays, so
        // attaching does not clear it.
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        assertSame(adapter, recycler.getAdapter());
    }

    @Test
    public void glideReadsTheModuleFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is read through reflection.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}
