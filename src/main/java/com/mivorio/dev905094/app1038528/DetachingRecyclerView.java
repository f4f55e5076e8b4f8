/*
 * A RecyclerView that clears its adapter each time it is detached from the window; its three
 * constructors only pass their arguments on to RecyclerView.
 */
package com.mivorio.dev905094.app1038528;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The true argument makes swapAdapter remove and recycle the current item views.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Drop the adapter so it is released together with the view.
        swapAdapter(null, true);
    }
}
