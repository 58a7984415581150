/*
 * A GPUImage filter whose fragment shader tints by luminance, with the mix strength and tint
 * colour fixed when it is constructed.
 */
package com.dornenex.nvcamphotoandvideo.utils;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Tints each pixel's luminance with one colour and mixes the result with the original by
 * intensity: 1.0 gives the pure tint, as the green night vision uses.
 */
public class GPUImageMonochromeFilter extends GPUImageFilter {
    /**
     * Luminance uses the Rec. 601 luma weights. With intensity 0.5 and colour (0, 1, 0, 1), a grey
     * pixel of 0.6 becomes mix((0.6, 0.6, 0.6), (0, 0.6, 0), 0.5) = (0.3, 0.6, 0.3); the output
     * alpha is scaled by the colour's alpha.
     */
    public static final String MONOCHROME_FRAGMENT_SHADER = ""
            + "precision lowp float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform float intensity;\n"
            + "uniform vec4 filterColor;\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    float luminance = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n"
            + "    vec3 tinted = luminance * filterColor.rgb;\n"
            + "    gl_FragColor = vec4(mix(color.rgb, tinted, intensity), color.a * filterColor.a);\n"
            + "}";

    public GPUImageMonochromeFilter(float intensity, float[] color) {
        super(NO_FILTER_VERTEX_SHADER, MONOCHROME_FRAGMENT_SHADER);
        setFloat("intensity", intensity);
        setFloatVec4("filterColor", color);
    }
}
