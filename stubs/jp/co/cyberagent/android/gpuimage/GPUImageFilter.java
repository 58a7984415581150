// Stand-in for GPUImage's filter base (a GL renderer; nothing is drawn on a GPU here): it keeps a
// filter's vertex and fragment shader and the uniform values the renderer would hand them, and
// passes on each camera frame that reaches the renderer.
package jp.co.cyberagent.android.gpuimage;

import java.util.HashMap;
import java.util.Map;

public class GPUImageFilter {
    public static final String NO_FILTER_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    public static final String NO_FILTER_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    private final String mVertexShader;
    private final String mFragmentShader;
    private final Map<String, float[]> mUniforms = new HashMap<>();

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    /**
     * The value is stored by name instead of being queued as a GL call, so nothing is checked
     * against the shader.
     */
    protected void setFloat(String uniform, float value) {
        mUniforms.put(uniform, new float[]{value});
    }

    protected void setFloatVec4(String uniform, float[] value) {
        mUniforms.put(uniform, value.clone());
    }

    /**
     * The real filter has no getter; this one gives null for a uniform that was never set.
     */
    public float[] getUniform(String uniform) {
        return mUniforms.get(uniform);
    }

    /** A camera frame (NV21) reaches this filter in the renderer. */
    void onFrame(byte[] data, int width, int height) {
    }
}
