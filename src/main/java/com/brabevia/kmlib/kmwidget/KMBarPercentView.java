package com.brabevia.kmlib.kmwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal percentage bar: setProgress(int) shows the value against getMax() (100 by default).
 */
public class KMBarPercentView extends ProgressBar {

    public KMBarPercentView(Context context) {
        this(context, null);
    }

    public KMBarPercentView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
