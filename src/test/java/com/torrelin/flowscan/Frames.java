/*
 * Builds synthetic camera frames for the scan tests: one white 400-pixel-square cell per text,
 * side by side, each holding that text's QR code, so a single bitmap can carry several codes.
 */
package com.torrelin.flowscan;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Camera frames for the scanning tests: white, with a QR code of each text side by side, 400
 * pixels a code.
 */
public class Frames {

    /**
     * Each code is requested as a 360-pixel matrix and placed 20 pixels into its cell. A row is
     * size * texts.length pixels wide, so for two texts the second code's pixel (0,0) lands at
     * index 20*800 + 400 + 20 = 16420.
     */
    public static Bitmap of(String... texts) throws WriterException {
        int size = 400;
        int[] pixels = new int[size * texts.length * size];
        java.util.Arrays.fill(pixels, 0xffffffff);
        for (int i = 0; i < texts.length; i++) {
            BitMatrix m = new QRCodeWriter().encode(texts[i], BarcodeFormat.QR_CODE, size - 40, size - 40);
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    if (m.get(x, y)) {
                        pixels[(y + 20) * size * texts.length + i * size + x + 20] = 0xff000000;
                    }
                }
            }
        }
        return Bitmap.createBitmap(pixels, size * texts.length, size, Bitmap.Config.ARGB_8888);
    }
}
