package net.jallanor.util.glview.modelvieweretude;

import java.nio.FloatBuffer;

/**
 * One fixed-function light. The defaults are OpenGL ES 1.x's for GL_LIGHT0, so every buffer
 * GlBaseRender.setupLight hands to glLightfv is set.
 */
public class LightSetting {
	public boolean m_bLightEnabled = false;
	public int mLightIndex = 0;
	public FloatBuffer m_fbLightPosition = OpenGLBaseRenderer.makeFloatBuffer(new float[]{0, 0, 1, 0});
	public FloatBuffer m_fbLightAmbient = OpenGLBaseRenderer.makeFloatBuffer(new float[]{0, 0, 0, 1});
	public FloatBuffer m_fbLightDiffuse = OpenGLBaseRenderer.makeFloatBuffer(new float[]{1, 1, 1, 1});
	public FloatBuffer m_fbLightSpecular = OpenGLBaseRenderer.makeFloatBuffer(new float[]{1, 1, 1, 1});
	public FloatBuffer m_fbLightSpotDirection = OpenGLBaseRenderer.makeFloatBuffer(new float[]{0, 0, -1});
	public float m_fLightSpotExponent = 0;
	public float m_fLightSpotCutoff = 180;
	public float m_fLightConstantAttenuation = 1;
	public float m_fLightLinearAttenuation = 0;
	public float m_fLightQuadraticAttenuation = 0;
}
