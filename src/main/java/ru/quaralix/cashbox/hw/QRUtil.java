/*
 * Turns text into a printable black-and-white Android bitmap. getQrBmp and getBarcodeBmp each have
 * ZXing's MultiFormatWriter encode the data into a BitMatrix of set and unset modules, and then
 * hand it to toBitmap. toBitmap copies that matrix pixel by pixel into an ARGB_8888 bitmap.
 */
package ru.quaralix.cashbox.hw;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Collections;

class QRUtil {

    public static Bitmap getQrBmp(String pData, int pSize) throws WriterException {
        // The UTF-8 hint is needed because ZXing would otherwise encode QR text as ISO-8859-1,
        // which cannot carry characters outside Latin-1.
        BitMatrix matrix = new MultiFormatWriter().encode(pData, BarcodeFormat.QR_CODE, pSize, pSize,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        return toBitmap(matrix);
    }

    /**
     * pType is the ordinal of ZXing's BarcodeFormat: 4 is CODE_128, 7 is EAN_13.
     */
    public static Bitmap getBarcodeBmp(String pData, int pWidth, int pHeight, int pType)
            throws WriterException {
        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException here, before
        // any encoding, rather than WriterException.
        BarcodeFormat format = BarcodeFormat.values()[pType];
        return toBitmap(new MultiFormatWriter().encode(pData, format, pWidth, pHeight));
    }

    private static Bitmap toBitmap(BitMatrix pMatrix) {
        int width = pMatrix.getWidth();
        int height = pMatrix.getHeight();
        // The array is row-major, matching the stride of width passed to setPixels. In a 3-wide
        // matrix, point (1,2) lands at index 2*3+1 = 7.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Set modules become opaque black and unset ones opaque white, so the bitmap has
                // no transparent pixels.
                pixels[y * width + x] = pMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
        return bmp;
    }
}
