/*
 * Holds a drawable item's data string, source and rotated bitmaps, box size and scale; rotate
 * works on originBmp, so a subclass's buildBitmap must fill it first.
 */
package com.brabevia.kmlib.kmcommon.draws;

import android.graphics.Bitmap;

import com.brabevia.kmlib.kmcommon.utils.Utils;

public class DrawsBase {
    public String data;
    public Bitmap originBmp, rotatedBmp;

    protected float width = 0, height = 0;
    protected int rotation = 0;

    public float scale = 1;

    /**
     * Rotations 0, 2 and 180 swap the arguments, so width takes the height argument; any other
     * rotation keeps them as passed.
     */
    public DrawsBase(float height, float width, int rotation) {
        this.rotation = rotation;
        if (isVertical(rotation)) {
            this.width = width;
            this.height = height;
        } else {
            this.width = height;
            this.height = width;
        }
    }

    public void rotate() {
        rotatedBmp = Utils.bmpRotate(originBmp, rotation);
    }

    public void buildBitmap() {
    }

    private boolean isVertical(int value) {
        switch (value) {
            case 0:
            case 2:
            case 180:
                return false;
        }
        return true;
    }
}
