// Stand-in for the GPUImage video encoder (no encoder here): while it records, each camera frame
// that reaches it in the renderer is appended raw (NV21) to the file at the given path.
package jp.co.cyberagent.android.gpuimage;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class GPUImageMovieWriter extends GPUImageFilter {
    private FileOutputStream mOutput;

    public synchronized void startRecording(String outputPath, int width, int height, int degrees) {
        try {
            mOutput = new FileOutputStream(outputPath);
        } catch (IOException e) {
            Log.e("GPUImageMovieWriter", "Can't record to " + outputPath, e);
        }
    }

    public synchronized void stopRecording() {
        if (mOutput == null)
            return;
        try {
            mOutput.close();
        } catch (IOException e) {
            Log.e("GPUImageMovieWriter", "Can't close the recording", e);
        }
        mOutput = null;
    }

    @Override
    synchronized void onFrame(byte[] data, int width, int height) {
        if (mOutput == null)
            return;
        try {
            mOutput.write(data);
        } catch (IOException e) {
            Log.e("GPUImageMovieWriter", "Can't write a frame", e);
        }
    }
}
