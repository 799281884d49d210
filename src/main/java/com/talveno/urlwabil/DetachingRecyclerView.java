/*
 * A RecyclerView that clears its adapter after the normal detach handling runs when it leaves a
 * window; the constructors only pass their arguments to the base class.
 */
package com.talveno.urlwabil;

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

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drop the adapter once detached so it is not kept referenced
        swapAdapter(null, true);
    }
}
