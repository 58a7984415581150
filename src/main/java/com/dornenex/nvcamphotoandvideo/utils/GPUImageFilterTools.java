/*
 * Turns a 0–100 control position into a value for whichever filter the adjuster was built around.
 */
package com.dornenex.nvcamphotoandvideo.utils;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class GPUImageFilterTools {

    /**
     * Maps a bar position (0 to 100) to a filter's value. Saturation runs from 0 to 2, so 50 is
     * the neutral 1.0. Exposure runs from 0 (neutral) up to 3 stops brighter.
     */
    public static class FilterAdjuster {
        private final GPUImageFilter filter;

        public FilterAdjuster(GPUImageFilter filter) {
            this.filter = filter;
        }

        /**
         * Only saturation and exposure filters react; any other filter is left as it is.
         */
        public void adjust(int percentage) {
            if (filter instanceof GPUImageSaturationFilter) {
                ((GPUImageSaturationFilter) filter).setSaturation(range(percentage, 0.0f, 2.0f));
            } else if (filter instanceof GPUImageExposureFilter) {
                ((GPUImageExposureFilter) filter).setExposure(range(percentage, 0.0f, 3.0f));
            }
        }

        private float range(int percentage, float start, float end) {
            // Linear map: 25 on the saturation range gives 2 × 25 / 100 + 0 = 0.5, and 50 on the
            // exposure range gives 3 × 50 / 100 = 1.5.
            return (end - start) * percentage / 100.0f + start;
        }
    }
}
