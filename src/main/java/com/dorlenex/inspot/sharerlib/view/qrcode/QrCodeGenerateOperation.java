/*
 * Encodes text as a black-and-white QR code bitmap off the main thread and shows it in an image
 * view. The constructor takes the view and target size, execute takes the text. doInBackground
 * builds the bitmap, and onPostExecute passes it to the view if the view still exists.
 */
package com.dorlenex.inspot.sharerlib.view.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.dorlenex.inspot.sharerlib.AppConst;

import java.lang.ref.WeakReference;

public class QrCodeGenerateOperation extends AsyncTask<String, Void, Bitmap> {

    /**
     * Held weakly so a pending task does not keep a closed screen's view alive; if the view has
     * been collected, the bitmap is dropped.
     */
    WeakReference<ImageView> qrImageHolder;
    private int width;
    private int height;

    public QrCodeGenerateOperation(ImageView holder, int width, int height) {
        qrImageHolder = new WeakReference<>(holder);
        this.width = width;
        this.height = height;
    }

    @Override
    protected Bitmap doInBackground(String... strings) {
        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix bitMatrix;
        try {
            // Only the first argument is encoded, and the matrix is requested at the bitmap's own
            // width and height, so every pixel coordinate below has a matching module.
            bitMatrix = writer.encode(strings[0], BarcodeFormat.QR_CODE, width, height);
        } catch (WriterException e) {
            Log.e(AppConst.TAG, "Failed to generate QR code !", e);
            // The null result still reaches onPostExecute, which passes it to setImageBitmap.
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < width; i ++) {
            for (int j = 0; j < height; j ++) {
                bitmap.setPixel(i, j, bitMatrix.get(i,j) ? Color.BLACK : Color.WHITE);
            }
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = qrImageHolder.get();
        if (null != imageView)
            imageView.setImageBitmap(bitmap);
    }

}
