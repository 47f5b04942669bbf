package in.fenridex.diarybook.adapter;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Decodes an image file scaled down for a thumbnail, so full camera pictures are never loaded
 * into memory whole. No image library is used in this app.
 */
class Thumbnails {

    /**
     * Shows the picture at path in view, sampled down to about sizePx on its shorter side. A file
     * that cannot be decoded leaves the view empty.
     */
    static void load(ImageView view, String path, int sizePx) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        int shorter = Math.min(options.outWidth, options.outHeight);
        while (shorter / (sampleSize * 2) >= sizePx) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        view.setImageBitmap(BitmapFactory.decodeFile(path, options));
    }
}
