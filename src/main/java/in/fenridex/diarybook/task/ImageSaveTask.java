package in.fenridex.diarybook.task;

import android.net.Uri;
import android.os.AsyncTask;

import in.fenridex.diarybook.ui.addentry.ActivityRichText;
import in.fenridex.diarybook.util.LApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Puts the images picked for an entry into the images folder (ActivityRichText.imagesPath).
 * Gallery picks (request 112) arrive as content Uris and are copied there under new names; a
 * camera capture (request 111) was already written there and is only reported. The listener gets
 * onTaskStarted, onImageSaved for each file, onImagesSaved with the absolute paths when there are
 * any, and onTaskFinished. The request code only names the source, which the constructor
 * already tells apart.
 */
public class ImageSaveTask extends AsyncTask<Void, String, ArrayList<String>> {

    private final ArrayList<Uri> uris;
    private final String filePath;
    private final ImageSaveListener listener;

    public ImageSaveTask(ArrayList<Uri> uris, int requestCode, ImageSaveListener listener) {
        this.uris = uris;
        this.filePath = null;
        this.listener = listener;
    }

    public ImageSaveTask(String filePath, int requestCode, ImageSaveListener listener) {
        this.uris = null;
        this.filePath = filePath;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onTaskStarted();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {
        ArrayList<String> paths = new ArrayList<>();

        if (filePath != null) {
            if (new File(filePath).exists()) {
                paths.add(filePath);
                publishProgress(filePath);
            }
            return paths;
        }

        File dir = new File(ActivityRichText.imagesPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        long time = System.currentTimeMillis();
        for (int i = 0; i < uris.size(); i++) {
            // Stored entries keep a comma-joined list of bare file names, so a name holds neither
            // ',' nor '/'.
            File out = new File(dir, time + "_" + i + ".jpeg");
            try {
                InputStream in = LApplication.getAppContext().getContentResolver().openInputStream(uris.get(i));
                OutputStream os = new FileOutputStream(out);
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    os.write(buffer, 0, count);
                }
                os.close();
                in.close();
                paths.add(out.getAbsolutePath());
                publishProgress(out.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
                out.delete();
            }
        }
        return paths;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        listener.onImageSaved(values[0]);
    }

    @Override
    protected void onPostExecute(ArrayList<String> paths) {
        if (!paths.isEmpty()) {
            listener.onImagesSaved(paths);
        }
        listener.onTaskFinished();
    }

    public interface ImageSaveListener {

        void onTaskStarted();

        // One image is in the images folder
        void onImageSaved(String path);

        // All images of this task, as absolute paths
        void onImagesSaved(ArrayList<String> paths);

        void onTaskFinished();
    }
}
