// Stand-in for GPUImage's filter group: its filters in order, each handed the frames the group gets.
package jp.co.cyberagent.android.gpuimage;

import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> mFilters;

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        // Null stays null; GPUImage puts an empty list instead.
        mFilters = filters;
    }

    public List<GPUImageFilter> getFilters() {
        return mFilters;
    }

    @Override
    void onFrame(byte[] data, int width, int height) {
        for (GPUImageFilter filter : mFilters)
            filter.onFrame(data, width, height);
    }
}
