package com.brabevia.kmlib.kmwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows a quantity (for example the number of copies) as text.
 */
public class KMQuantityView extends TextView {

    public KMQuantityView(Context context) {
        super(context);
    }

    public KMQuantityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
