// Stand-in for GPUImage's gamma filter: it keeps the gamma its shader would get.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageGammaFilter extends GPUImageFilter {
    public GPUImageGammaFilter(float gamma) {
        setFloat("gamma", gamma);
    }
}
