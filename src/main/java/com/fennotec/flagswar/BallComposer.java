/*
 * Builds a ball image for a flag. The constructor decodes the ball templates and four groups of
 * eye overlays once. compose copies a template and scales the flag bitmap to the template's size.
 * It then swaps the template's green and red marker pixels for flag pixels, darkening them for red
 * markers, and draws an eye overlay picked by list position and by how bright the top of the
 * recolored ball is. One Random serves both picks, so calling setSeed before compose makes the
 * whole result repeatable.
 */
package com.fennotec.flagswar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Random;

class BallComposer {
    /**
     * Templates in load order; pickBallModel returns the last one for negative positions.
     */
    private ArrayList<Bitmap> ballModels;
    /**
     * Eye overlays for the top band of positions in pickEyes; sets 1 to 3 cover the later bands.
     */
    private ArrayList<Bitmap> eyesSet0;
    private ArrayList<Bitmap> eyesSet1;
    private ArrayList<Bitmap> eyesSet2;
    private ArrayList<Bitmap> eyesSet3;
    private Random random;
    private Resources resources;
    /**
     * Read once from an integer resource; it scales the position band limits in pickEyes.
     */
    private int maxFlags;

    BallComposer(Resources res) {
        resources = res;
        maxFlags = res.getInteger(R.integer.max_flags_number_canvas);
        ballModels = new ArrayList<>();
        eyesSet0 = new ArrayList<>();
        eyesSet1 = new ArrayList<>();
        eyesSet2 = new ArrayList<>();
        eyesSet3 = new ArrayList<>();

        // Load order fixes the indexes used by pickBallModel, where the seventh template is the
        // one for negative positions.
        ballModels.add(BitmapFactory.decodeResource(res, R.drawable.ball_model_01));
        ballModels.add(BitmapFactory.decodeResource(res, R.drawable.ball_model_02));
        ballModels.add(BitmapFactory.decodeResource(res, R.drawable.ball_model_03));
        ballModels.add(BitmapFactory.decodeResource(res, R.drawable.ball_model_04));
        ballModels.add(BitmapFactory.decodeResource(res, R.drawable.ball_model_05));
        ballModels.add(BitmapFactory.decodeResource(res, R.drawable.ball_model_06));
        ballModels.add(BitmapFactory.decodeResource(res, R.drawable.ball_model_07));


        eyesSet0.add(BitmapFactory.decodeResource(res, R.drawable.ball_eyes_000));
        eyesSet0.add(BitmapFactory.decodeResource(res, R.drawable.ball_eyes_001));
        eyesSet0.add(BitmapFactory.decodeResource(res, R.drawable.ball_eyes_002));
        eyesSet0.add(BitmapFactory.decodeResource(res, R.drawable.ball_eyes_004));

        eyesSet1.add(BitmapFactory.decodeResource(res, R.drawable.ball_eyes_100));
        eyesSet1.add(BitmapFactory.decodeResource(res, R.drawable.ball_eyes_101));
        eyesSet1.add(BitmapFactory.decodeResource(res, R.drawable.ball_eyes_102));
        eyesSet1.add(BitmapFactory.decodeResource(res, R.drawable.ball_eyes_103));
        eyesSet1.add(BitmapFactory.decodeResource(res, R.drawable.ball_eyes_104));

        eyesSet2.add(BitmapFactory.decodeResource(res, R.drawable.ball_eyes_200));
        eyesSet2.add(BitmapFactory.decodeResource(res, R.drawable.ball_eyes_201));
        eyesSet2.add(BitmapFactory.decodeResource(res, R.drawable.ball_eyes_202));
        eyesSet2.add(BitmapFactory.decodeResource(res, R.drawable.ball_eyes_203));
        eyesSet2.add(BitmapFactory.decodeResource(res, R.drawable.ball_eyes_204));

        eyesSet3.add(BitmapFactory.decodeResource(res, R.drawable.ball_eyes_300));
        eyesSet3.add(BitmapFactory.decodeResource(res, R.drawable.ball_eyes_301));
        eyesSet3.add(BitmapFactory.decodeResource(res, R.drawable.ball_eyes_302));
        eyesSet3.add(BitmapFactory.decodeResource(res, R.drawable.ball_eyes_303));
        eyesSet3.add(BitmapFactory.decodeResource(res, R.drawable.ball_eyes_304));

        // Shared by the template and eye picks, so setSeed controls both.
        random = new Random();
    }

    /**
     * A negative position returns the last template (index 6 of seven), any other a uniformly
     * random one; the returned copy is mutable ARGB_8888, so recoloring it leaves the cached
     * template untouched.
     */
    private Bitmap pickBallModel(int position) {
        ArrayList<Bitmap> theList;
        int number;
        if (position < 0) {
            theList = ballModels;
            number = ballModels.size() - 1;
        } else {
            theList = ballModels;
            number = random.nextInt(ballModels.size());
        }
        return theList.get(number).copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Recolors pixs0 in place from pixs1 at the same index, so both arrays must be the same
     * length, which compose ensures by scaling the flag first; pixels that match neither marker
     * keep their template color.
     */
    private void recolorPixels(int[] pixs0, int[] pixs1) {
        float[] hsv = new float[3];
        // pix0Old, pix1Old and pixNew cache the last marker result so runs of equal pixels skip
        // the channel tests and HSV math; process records whether that marker was green (0) or red
        // (1).
        int pix0Old = -1, pix1Old = -2, pixNew = -3, process = 0;
        for (int i = 0; i < pixs0.length; i++) {
            int pix0 = pixs0[i];
            int pix1 = pixs1[i];

            // Fully transparent and opaque black pixels are kept, so the template's outline and
            // surroundings survive.
            if (pix0 == 0 || pix0 == Color.BLACK) continue;

            if (pix0Old == pix0 && pix1Old == pix1) {// same model and flag pixel as before: reuse the last result
                pixs0[i] = pixNew;
            } else if (pix0Old == pix0 && process == 0) {
                pixs0[i] = pix1Old = pixNew = pix1;
            } else if (Color.red(pix0) < 150 && Color.green(pix0) > 100 && Color.blue(pix0) < 150) {// green marker: take the flag color
                pixs0[i] = pix1Old = pixNew = pix1;
                pix0Old = pix0;
                process = 0;
            } else if (Color.red(pix0) > 150 && Color.green(pix0) < 100 && Color.blue(pix0) < 100) {// red marker: take a darker flag color
                // For example, a flag pixel with HSV value 1.0 comes out at 0.85 with the same hue
                // and saturation.
                Color.colorToHSV(pix1, hsv);
                hsv[2] *= 0.85f; // value component <=> brightness
                pixNew = pixs0[i] = Color.HSVToColor(hsv);
                pix1Old = pix1;
                pix0Old = pix0;
                process = 1;
            }
        }
    }

    /**
     * With maxFlags 100, positions 0 to 19 use set 0, 20 to 49 and all negative ones set 1, 50 to
     * 79 set 2, and 80 or more set 3; the limits are truncated, so with maxFlags 7 set 0 covers
     * only position 0.
     */
    private Bitmap pickEyes(int posicion, boolean clear) {
        ArrayList<Bitmap> theList;
        boolean simple = !clear;
        if (posicion >= 0 && posicion < (int) (maxFlags * 0.2)) {
            theList = eyesSet0;
        } else if (posicion < 0 || posicion < (int) (maxFlags * 0.5)) {
            theList = eyesSet1;
        } else if (posicion >= (int) (maxFlags * 0.5) && posicion < (int) (maxFlags * 0.8)) {
            theList = eyesSet2;
        } else {
            theList = eyesSet3;
        }
        // When clear is false the random bound drops by one, so the last overlay of the group is
        // never chosen; for example a five-entry group yields indexes 0 to 3, and a group needs at
        // least two entries or nextInt gets zero and throws.
        return theList.get(random.nextInt((theList.size()) - (simple? 1 : 0))).copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Checks if a color is perceived as dark.
     *
     * @param color int value of color
     * @return true for "dark" colors, false for "light" ones
     */
    private boolean isDarkColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only brightness decides: any fully bright color counts as light whatever its hue or
        // saturation.
        boolean result = hsv[2] < 0.5f;
        return result;
    }

    /**
     * Samples two pixels on the row at one sixth of the height; for a 120x120 ball these are x 39
     * and 79 at y 20, and both must be light for true.
     */
    private boolean isLightBackground(Bitmap bola, int tamano, int margen) {
        boolean result0, result1;
        double dd2 = tamano;
        result0 = isDarkColor(bola.getPixel((int) (0.33 * dd2), margen / 6)); // 33% (x)
        result1 = isDarkColor(bola.getPixel((int) (0.66 * dd2), margen / 6));  // 66% (x)
        return !result0 && !result1;
    }

    Drawable compose(Drawable bandera, String sigla, int totalFlags) {
        // This code skips recoloring and eyes and returns a fixed drawable resource.
        if (sigla.equals("np"))
            return resources.getDrawable(R.drawable.ball_model_nepal);
        Bitmap bola = pickBallModel(totalFlags);

        // The cast throws ClassCastException unless bandera is a BitmapDrawable.
        Bitmap areaBandera = ((BitmapDrawable) bandera).getBitmap();

        int tamano = bola.getWidth();
        int tamBandera = areaBandera.getHeight();
        // margen holds the template height and is used as such below.
        int margen = bola.getHeight();
        int anchoBandera = areaBandera.getWidth();

        // Scaling the flag to exactly the template size makes the two pixel arrays line up one to
        // one for recolorPixels.
        if (margen != tamBandera || tamano != anchoBandera) {
            boolean filtro = false;//nearest neighbor resize
            areaBandera = Bitmap.createScaledBitmap(areaBandera, tamano, margen, filtro);
            tamBandera = areaBandera.getHeight();
            anchoBandera = areaBandera.getWidth();
        }

        //create compatible pixel arrays for the ball and the flag
        int areaPuntos[] = new int[tamano * margen];
        int areaPuntos0[] = new int[anchoBandera * tamBandera];

        // A stride equal to the width reads rows back to back, so index y * width + x is pixel (x,
        // y) in both arrays.
        bola.getPixels(areaPuntos, 0, tamano, 0, 0, tamano, margen);
        areaBandera.getPixels(areaPuntos0, 0, anchoBandera, 0, 0, anchoBandera, tamBandera);

        recolorPixels(areaPuntos, areaPuntos0);

        //setting the new pixels
        bola = Bitmap.createBitmap(tamano, tamBandera, bola.getConfig());
        // tamBandera equals margen here because the flag was scaled to the template, so the new
        // bitmap has the template's size.
        bola.setPixels(areaPuntos, 0, tamano, 0, 0, tamano, tamBandera);
        //draw the eyes onto the ball
        Bitmap ojitos = pickEyes(totalFlags, isLightBackground(bola, tamano, margen));
        final Canvas canvas = new Canvas(bola);
        // Centers the overlay horizontally with its top at one sixth of the width; a 120-wide ball
        // with 60-wide eyes draws at x 30, y 20.
        canvas.drawBitmap(ojitos, tamano / 2 - ojitos.getWidth() / 2, tamano / 6, null);

        return new BitmapDrawable(resources, bola);
    }

    /**
     * Resets the shared generator, so the same seed followed by the same compose calls gives the
     * same templates and eyes.
     */
    void setSeed(long seed) {
        random.setSeed(seed);
    }
}
