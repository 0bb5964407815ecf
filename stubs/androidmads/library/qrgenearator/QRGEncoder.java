/*
 * Stand-in for QRGenerator (com.github.androidmads:QRGenerator), because that library is not
 * served here. It hands the text on to com.google.zxing:core and draws the QR code into a Bitmap.
 * Only the "TEXT_TYPE" type the app uses is supported: the data is encoded as it is, and the Bundle
 * (for contact types) is not read.
 */
package androidmads.library.qrgenearator;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QRGEncoder {

    private final String data;
    private final int dimension;
    private int colorBlack = Color.BLACK;
    private int colorWhite = Color.WHITE;

    public QRGEncoder(String data, Bundle bundle, String type, int dimension) {
        this.data = data;
        this.dimension = dimension;
    }

    /** The colour of the code's dark modules. */
    public void setColorBlack(int color) {
        this.colorBlack = color;
    }

    /** The colour of the background. */
    public void setColorWhite(int color) {
        this.colorWhite = color;
    }

    /** A dimension x dimension square bitmap of the code, or null if it could not be encoded. */
    public Bitmap getBitmap() {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, dimension, dimension);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? colorBlack : colorWhite;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
