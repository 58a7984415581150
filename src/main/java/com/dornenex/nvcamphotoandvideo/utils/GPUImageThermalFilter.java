/*
 * A GPUImage filter with a fixed palette and no settings of its own; only the input texture feeds
 * its shader.
 */
package com.dornenex.nvcamphotoandvideo.utils;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Maps each pixel's luminance to a thermal palette: dark blue for the coldest, through green and
 * yellow, to red for the hottest.
 */
public class GPUImageThermalFilter extends GPUImageFilter {
    /**
     * Three luminance bands, each a straight blend. Below 0.25 it goes from cold to cool by
     * luminance × 4, up to 0.5 from cool to warm by luminance × 4 − 1, and above that from warm to
     * hot by luminance × 2 − 1. So 0.375 gives (0.5, 1, 0) and 0.75 gives (1, 0.5, 0); alpha is
     * kept.
     */
    public static final String THERMAL_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    float luminance = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n"
            + "    vec3 cold = vec3(0.0, 0.0, 0.5);\n"
            + "    vec3 cool = vec3(0.0, 1.0, 0.0);\n"
            + "    vec3 warm = vec3(1.0, 1.0, 0.0);\n"
            + "    vec3 hot = vec3(1.0, 0.0, 0.0);\n"
            + "    vec3 thermal = luminance < 0.5\n"
            + "            ? (luminance < 0.25 ? mix(cold, cool, luminance * 4.0) : mix(cool, warm, luminance * 4.0 - 1.0))\n"
            + "            : mix(warm, hot, luminance * 2.0 - 1.0);\n"
            + "    gl_FragColor = vec4(thermal, color.a);\n"
            + "}";

    public GPUImageThermalFilter() {
        super(NO_FILTER_VERTEX_SHADER, THERMAL_FRAGMENT_SHADER);
    }
}
