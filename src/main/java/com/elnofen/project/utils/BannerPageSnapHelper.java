/*
 * Pager-style snapping for a RecyclerView that moves at most one item per fling, with an optional
 * wrap from the last item to the first. findTargetSnapPosition first finds the child whose
 * decorated start is smallest. It then picks the next position on a forward fling, or that same
 * position otherwise. The horizontal OrientationHelper used for measuring is created on first use
 * and cached.
 */
package com.elnofen.project.utils;

import android.support.annotation.NonNull;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BannerPageSnapHelper extends PagerSnapHelper {
    private OrientationHelper horizontalHelper;
    private boolean infinite = false;

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        // Returns NO_POSITION when there are no items or no laid-out children, so no snap target
        // is chosen.
        if (layoutManager.getItemCount() == 0) {
            return RecyclerView.NO_POSITION;
        }
        View startView = findStartView(layoutManager, getHorizontalHelper(layoutManager));
        if (startView == null) {
            return RecyclerView.NO_POSITION;
        }
        int position = layoutManager.getPosition(startView);
        if (position == RecyclerView.NO_POSITION) {
            return RecyclerView.NO_POSITION;
        }
        boolean forwardDirection = false;
        // Velocity on the axis that scrolls decides the direction; zero or negative counts as
        // backward.
        if (layoutManager.canScrollHorizontally()) {
            forwardDirection = velocityX > 0;
        } else {
            forwardDirection = velocityY > 0;
        }
        if (forwardDirection) {
            // Example with five items: a start view at 2 and positive velocity gives 3. At 4 it
            // gives 0 when infinite, otherwise it stays at 4.
            if (position == layoutManager.getItemCount() - 1) {
                return infinite ? 0 : layoutManager.getItemCount() - 1;
            } else {
                return position + 1;
            }
        } else {
            // A backward fling snaps to the start view itself, the item whose edge is furthest
            // toward the start.
            return position;
        }
    }

    private View findStartView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        }
        View closestView = null;
        // Keeps the child with the smallest start edge; on a tie the earlier child wins.
        int start = Integer.MAX_VALUE;
        for (int i = 0; i < childCount; i++) {
            View child = layoutManager.getChildAt(i);
            int childStart = helper.getDecoratedStart(child);
            if (childStart < start) {
                start = childStart;
                closestView = child;
            }
        }
        return closestView;
    }

    @NonNull
    private OrientationHelper getHorizontalHelper(
            @NonNull RecyclerView.LayoutManager layoutManager) {
        // Created once, so it stays bound to the first layout manager passed in.
        if (horizontalHelper == null) {
            horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return horizontalHelper;
    }

    public boolean isInfinite() {
        return infinite;
    }

    public void setInfinite(boolean infinite) {
        this.infinite = infinite;
    }
}
