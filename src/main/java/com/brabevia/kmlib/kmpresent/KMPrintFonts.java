/*
 * Loads typefaces from the font asset folder into a static list, keeping only names ending in
 * upper-case .TTF, and lets setFont apply one of them by index.
 */
package com.brabevia.kmlib.kmpresent;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class KMPrintFonts {

    private static List<Typeface> printFonts = new ArrayList<>();

    /**
     * Appends on every call; an exception stops the loop but keeps the fonts already added.
     */
    public static void init(Context context) {
        try {
            String[] fontlist = context.getAssets().list("font");
            if (fontlist != null && fontlist.length > 0) {
                for (String fontname : fontlist) {
                    if (fontname.endsWith(".TTF")) {
                        Typeface ft = Typeface.createFromAsset(context.getAssets(), "font/" + fontname);
                        printFonts.add(ft);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An index at or beyond the list size leaves the paint unchanged, and the index must not be
     * negative.
     */
    public static void setFont(Paint p, int fontIndex) {
        if (printFonts.size() > fontIndex)
            p.setTypeface(printFonts.get(fontIndex));
    }
}
