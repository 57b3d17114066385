/*
 * Shows the camera preview full-screen in a dialog and tries to decode a QR code from every
 * preview frame until one is read or the dialog is cancelled. The preview starts only once the
 * surface exists, and every way out goes through finishScan, which stops and releases the camera,
 * closes the dialog and hands the text, or null, to the callback on the activity's UI thread.
 */
package com.evsalor.bonusmoney.bonusscan;

import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Сканирует QR-код камерой: показывает превью камеры, пока в кадре не будет прочитан код
 */
public class ScanQRCode extends Dialog implements Camera.PreviewCallback, SurfaceHolder.Callback {

    public interface DoAfterScan {
        /**
         * @param qrCode - прочитанный текст, null если сканирование отменено
         */
        void doAfterScan(String qrCode);
    }

    final Camera camera = Camera.open();
    /**
     * Read once; every frame is decoded as a luminance plane of exactly this width and height.
     */
    private final Camera.Size previewSize = camera.getParameters().getPreviewSize();
    private final QRCodeReader reader = new QRCodeReader();
    private final AppCompatActivity activity;
    private final DoAfterScan doAfterScan;

    /**
     * Открывает камеру и сканирует, пока не прочитан код или сканирование не отменено
     * @param activity - Activity, в UI потоке которой выполняется doAfterScan
     * @param doAfterScan - функция, получающая прочитанный код
     */
    public static void scanQRCode(AppCompatActivity activity, DoAfterScan doAfterScan) {
        new ScanQRCode(activity, doAfterScan).show();
    }

    private ScanQRCode(AppCompatActivity activity, DoAfterScan doAfterScan) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.activity = activity;
        this.doAfterScan = doAfterScan;

        SurfaceView preview = new SurfaceView(activity);
        preview.getHolder().addCallback(this);
        setContentView(preview);
        camera.setPreviewCallback(this);

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finishScan(null);
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            // When the camera can't draw on the surface, the scan ends through the cancel
            // listener, so the caller gets null.
            cancel();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The first width × height bytes are read as luminance, which is the Y plane of the
        // default NV21 preview format; the crop covers the whole frame.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        try {
            finishScan(reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
        } catch (ReaderException e) {
            // в кадре нет кода, сканирование продолжается
        }
    }

    private void finishScan(final String qrCode) {
        // Cleared before release so that no later frame calls decode or finishScan on a released
        // camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        dismiss();
        // runOnUiThread runs the callback at once when already on the UI thread, and otherwise
        // posts it there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doAfterScan.doAfterScan(qrCode);
            }
        });
    }
}
