// Stand-in for GPUImage's saturation filter: it keeps the saturation its shader would get.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSaturationFilter extends GPUImageFilter {
    public GPUImageSaturationFilter(float saturation) {
        setSaturation(saturation);
    }

    public void setSaturation(float saturation) {
        setFloat("saturation", saturation);
    }
}
