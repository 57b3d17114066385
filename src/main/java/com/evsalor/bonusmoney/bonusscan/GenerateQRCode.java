/*
 * Turns text into a 400 × 400 black-and-white QR code bitmap: ZXing encodes it into a module
 * matrix already scaled to that size, and each matrix cell is copied into one ARGB pixel.
 */
package com.evsalor.bonusmoney.bonusscan;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Рисует QR-код
 */
public class GenerateQRCode {

    private static final int SIZE = 400;

    /**
     * @param text - текст для кодирования
     * @return - изображение QR-кода, null если текст не кодируется
     */
    public static Bitmap getBitmapQRCode(String text) {
        BitMatrix matrix;
        try {
            // ZXing pads the code with a white quiet zone and scales the modules to fill SIZE;
            // text it can't encode throws WriterException, which gives null.
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        } catch (WriterException e) {
            return null;
        }

        int[] pixels = new int[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
        return bitmap;
    }
}
