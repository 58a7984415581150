// Stand-in for GPUImage's GPUImageView (a GL surface; nothing is drawn on a GPU here): a black
// FrameLayout holding the renderer. saveToPictures writes the renderer's picture of the newest
// camera frame as a JPEG to Pictures/<folderName>/<fileName>, off the main thread.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GPUImageView extends FrameLayout {
    private final GPUImage mGPUImage = new GPUImage();

    public GPUImageView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public GPUImage getGPUImage() {
        return mGPUImage;
    }

    public void setFilter(GPUImageFilter filter) {
        mGPUImage.setFilter(filter);
    }

    public GPUImageFilter getFilter() {
        return mGPUImage.getFilter();
    }

    /** The GL surface pauses here; this stand-in has none. */
    public void onPause() {
    }

    public void saveToPictures(final String folderName, final String fileName, final int degrees,
                               final OnPictureSavedListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
                final File file = new File(folder, fileName);
                folder.mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    mGPUImage.getPicture(degrees).compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    Log.e("GPUImageView", "Can't save " + file, e);
                    return;
                }
                // The listener runs only after a successful write; GPUImage first runs a media
                // scan and passes on its Uri.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPictureSaved(file);
                    }
                });
            }
        }).start();
    }

    /**
     * Receives a File here, where GPUImage's listener takes a Uri.
     */
    public interface OnPictureSavedListener {
        void onPictureSaved(File file);
    }
}
