/*
 * Measures a RecyclerView to fit its content instead of the parent's size. Every adapter item is
 * measured through the recycler. Sizes are summed along the scroll axis, and the first item sets
 * the size on the other axis. An EXACTLY measure spec from the parent overrides the computed size
 * on that axis.
 */
package com.elvalio.itelmobiledialer.promotions;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CustomLinearLayoutManager extends LinearLayoutManager {
    /**
     * Scratch buffer that measureChild fills for each item: [0] is width and [1] is height, both
     * including margins. It is reused across items, so read it before the next call.
     */
    private int[] childSizes = new int[2];

    public CustomLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;
        // With no items the loop never runs and the result is 0x0, unless a spec is EXACTLY.
        for (int i = 0; i < getItemCount(); i++) {
            // orientation 0 is horizontal
            if (getOrientation() == HORIZONTAL) {
                measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), heightSpec, childSizes);
                // Horizontal example: three items 100, 120 and 80 wide give a width of 300, and
                // the height is the first item's height.
                width += childSizes[0];
                if (i == 0) {
                    height = childSizes[1];
                }
            } else {
                measureChild(recycler, i, widthSpec, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), childSizes);
                height += childSizes[1];
                if (i == 0) {
                    width = childSizes[0];
                }
            }
        }

        // For AT_MOST or UNSPECIFIED the summed content size is used as it is and is not clamped
        // to the spec size.
        width = widthMode == View.MeasureSpec.EXACTLY ? widthSize : width;
        height = heightMode == View.MeasureSpec.EXACTLY ? heightSize : height;
        setMeasuredDimension(width, height);
    }

    /**
     * Binds the view for the position, measures it with the padding taken off the parent spec, and
     * writes its size plus margins into dimensions. It then recycles the view so the real layout
     * pass can reuse it.
     */
    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] dimensions) {
        final View view = recycler.getViewForPosition(position);
        recycler.bindViewToPosition(view, position);
        if (view != null) {
            final RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
            final int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                    getPaddingLeft() + getPaddingRight(), p.width);
            final int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                    getPaddingTop() + getPaddingBottom(), p.height);
            view.measure(childWidthSpec, childHeightSpec);
            dimensions[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
            dimensions[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
            recycler.recycleView(view);
        }
    }
}
