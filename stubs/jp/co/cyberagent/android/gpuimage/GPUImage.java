// Stand-in for GPUImage's renderer (a GL renderer; nothing is drawn on a GPU here): it takes the
// camera's preview frames, keeps the newest, hands each to the current filter, and makes the
// picture of the newest frame: its luminance as grey, turned and mirrored as the preview is.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

public class GPUImage implements Camera.PreviewCallback {
    private GPUImageFilter mFilter = new GPUImageFilter();
    private byte[] mFrame;
    private int mWidth;
    private int mHeight;
    private int mRotation;
    private boolean mFlipHorizontal;
    private boolean mFlipVertical;

    /**
     * No GLSurfaceView is needed here, unlike the real GPUImage, which has to be given one first.
     */
    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        synchronized (this) {
            mFrame = null;
            mWidth = size.width;
            mHeight = size.height;
            mRotation = degrees;
            mFlipHorizontal = flipHorizontal;
            mFlipVertical = flipVertical;
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    /**
     * This is package-private here, while the real setFilter is public.
     */
    void setFilter(GPUImageFilter filter) {
        mFilter = filter;
    }

    GPUImageFilter getFilter() {
        return mFilter;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        synchronized (this) {
            mFrame = data;
        }
        // The filter gets the raw frame bytes here; in the real library, filters only see a frame
        // as a GL texture.
        mFilter.onFrame(data, mWidth, mHeight);
    }

    /** The newest frame, or black at the preview size before any came, then turned by degrees. */
    synchronized Bitmap getPicture(int degrees) {
        int[] pixels = new int[mWidth * mHeight];
        for (int i = 0; i < pixels.length; i++) {
            int luminance = mFrame == null ? 0 : mFrame[i] & 0xff;
            pixels[i] = Color.rgb(luminance, luminance, luminance);
        }
        int[] size = {mWidth, mHeight};
        pixels = turn(pixels, size, mRotation);
        int[] mirrored = new int[pixels.length];
        for (int y = 0; y < size[1]; y++)
            for (int x = 0; x < size[0]; x++)
                mirrored[(mFlipVertical ? size[1] - 1 - y : y) * size[0] + (mFlipHorizontal ? size[0] - 1 - x : x)] = pixels[y * size[0] + x];
        pixels = turn(mirrored, size, degrees);
        return Bitmap.createBitmap(pixels, size[0], size[1], Bitmap.Config.ARGB_8888);
    }

    /** Turns clockwise by whole quarters; size holds width and height and is swapped with each. */
    private static int[] turn(int[] pixels, int[] size, int degrees) {
        for (int quarter = (degrees / 90 % 4 + 4) % 4; quarter > 0; quarter--) {
            int width = size[0];
            int height = size[1];
            int[] turned = new int[pixels.length];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    turned[x * height + height - 1 - y] = pixels[y * width + x];
            pixels = turned;
            size[0] = height;
            size[1] = width;
        }
        return pixels;
    }
}
