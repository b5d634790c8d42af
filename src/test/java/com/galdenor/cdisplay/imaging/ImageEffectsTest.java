package com.galdenor.cdisplay.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.content.CDisplayApp;

import com.galdenor.cdisplay.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The page effects the loader applies: border crop and white balance. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEffectsTest {

    @Test
    public void cropBordersKeepsOnlyTheContent() {
        // A white margin with a few specks of scan noise around a 25 x 13 picture.
        Bitmap page = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        page.setPixel(100, 2, Color.GRAY);
        page.setPixel(3, 90, Color.LTGRAY);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        new Canvas(page).drawRect(50, 70, 75, 83, paint);
        Bitmap cropped = MediaUtils.cropBorders(page, true);
        assertEquals(25, cropped.getWidth());
        assertEquals(13, cropped.getHeight());
        assertEquals(Color.RED, cropped.getPixel(0, 0));
        assertEquals(Color.RED, cropped.getPixel(24, 12));

        // One colour all over: no border to take off, the page stays as it is.
        Bitmap blank = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.GRAY);
        assertSame(blank, MediaUtils.cropBorders(blank, true));
    }

    @Test
    public void whiteBalanceStretchesPaperToWhiteAndInkToBlack() {
        CDisplayApp app = CDisplayApp.getInstance();
        AppSettings.setWhiteBalance(app, true);
        // Yellowed paper with dark brown ink.
        Bitmap page = Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.rgb(220, 205, 170));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(70, 50, 40));
        new Canvas(page).drawRect(10, 10, 30, 20, paint);

        Bitmap result = MediaUtils.applyPostEffects(page, true);
        assertSame(page, result);
        assertEquals(Color.WHITE, result.getPixel(0, 0));
        assertEquals(Color.BLACK, result.getPixel(15, 15));

        // Effects off for this page, or white balance off in the settings: colours stay.
        Bitmap other = Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888);
        other.eraseColor(Color.rgb(220, 205, 170));
        new Canvas(other).drawRect(10, 10, 30, 20, paint);
        MediaUtils.applyPostEffects(other, false);
        AppSettings.setWhiteBalance(app, false);
        MediaUtils.applyPostEffects(other, true);
        assertEquals(Color.rgb(220, 205, 170), other.getPixel(0, 0));
        assertEquals(Color.rgb(70, 50, 40), other.getPixel(15, 15));
    }
}
