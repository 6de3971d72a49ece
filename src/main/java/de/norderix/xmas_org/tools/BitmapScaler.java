/*
 * Resizes a bitmap so its longer side equals the given boundary, keeping the width-to-height
 * ratio.
 */
package de.norderix.xmas_org.tools;

import android.graphics.Bitmap;

public class BitmapScaler {

    public static Bitmap scaleImage(Bitmap bitmap, int boundary) {

        double scale;

        if(bitmap.getHeight() >= bitmap.getWidth()) {
            scale = (double) bitmap.getHeight() / boundary;
        }else {
            scale = (double) bitmap.getWidth() / boundary;
        }

        if(scale == 0){
            scale = 0.5;
        }

        // For a 400x200 bitmap and boundary 100, scale is 4, giving 100x50; the int casts drop any
        // fraction.
        int height = (int) (bitmap.getHeight() / scale);
        int width = (int) (bitmap.getWidth() / scale);

        return Bitmap.createScaledBitmap(bitmap, width, height, false);


    }

}
