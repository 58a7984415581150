// Stand-in for GPUImage's exposure filter: it keeps the exposure its shader would get.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageExposureFilter extends GPUImageFilter {
    /**
     * There is no no-argument constructor here, unlike the real filter.
     */
    public GPUImageExposureFilter(float exposure) {
        setExposure(exposure);
    }

    public void setExposure(float exposure) {
        setFloat("exposure", exposure);
    }
}
