package de.norderix.xmas_org.tools;

import android.graphics.Bitmap;

public class BitmapScaler {

    public static Bitmap scaleImage(Bitmap bitmap, int boundary) {

        double xScale;

        // The longer side ends up at boundary; 2000x1000 with boundary 500 gives scale 4, so
        // 500x250.
        if(bitmap.getHeight() >= bitmap.getWidth()) {
            xScale = (double) bitmap.getHeight() / boundary;
        }else {
            xScale = (double) bitmap.getWidth() / boundary;
        }

        if(xScale == 0){
            xScale = 0.5;
        }

        // Casting truncates, so sides may fall one pixel short.
        int yHeight = (int) (bitmap.getHeight() / xScale);
        int xWidth = (int) (bitmap.getWidth() / xScale);

        return Bitmap.createScaledBitmap(bitmap, xWidth, yHeight, false);


    }

}
