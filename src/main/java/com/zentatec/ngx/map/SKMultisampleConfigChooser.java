/*
 * Chooses an EGL configuration for a GL surface with 5-6-5 RGB color and a 16-bit depth buffer,
 * trying three anti-aliasing levels in turn: 2-sample multisampling, then coverage sampling
 * through the coverage buffer attributes, then none. Each attempt first asks EGL only for the
 * count of matches, and the first attempt with a nonzero count is used. After chooseConfig runs,
 * usesCoverageAa reports whether the coverage attempt was the one picked.
 */
package com.zentatec.ngx.map;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * For Glview multisample configuration
 * 
 */
public class SKMultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser {

    private static final int EGL_COVERAGE_BUFFERS_NV = 0x30E0;

    private static final int EGL_COVERAGE_SAMPLES_NV = 0x30E1;

    private static final String TAG = "SKMultisampleConfigChooser";

    /**
     * Shared scratch array: it receives the match count from eglChooseConfig and the attribute
     * values from findConfigAttrib. It is created in chooseConfig, so findConfigAttrib works only
     * after chooseConfig has started.
     */
    private int[] mValue;

    private boolean mUsesCoverageAa;

    /**
     * Returns defaultValue when EGL cannot report the attribute, so a failed query never matches a
     * real size.
     */
    private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
        if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
            return mValue[0];
        }
        return defaultValue;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        mValue = new int[1];
        int[] configSpec = { EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_SAMPLE_BUFFERS, 1,
                EGL10.EGL_SAMPLES, 2, EGL10.EGL_NONE };

        // A null config array with size 0 makes EGL write only the number of matching configs into
        // mValue[0].
        if (!egl.eglChooseConfig(display, configSpec, null, 0, mValue)) {
            throw new IllegalArgumentException("eglChooseConfig failed");
        }
        int numConfigs = mValue[0];

        if (numConfigs <= 0) {
            // no multisampling config, try coverage sampling
            configSpec = new int[] { EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_DEPTH_SIZE, 16, EGL_COVERAGE_BUFFERS_NV, 1,
                    EGL_COVERAGE_SAMPLES_NV, 2, EGL10.EGL_NONE };

            if (!egl.eglChooseConfig(display, configSpec, null, 0, mValue)) {
                throw new IllegalArgumentException("2nd eglChooseConfig failed");
            }
            numConfigs = mValue[0];

            if (numConfigs <= 0) {
                // Try once more without any sampling
                configSpec = new int[] { EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE };
                if (!egl.eglChooseConfig(display, configSpec, null, 0, mValue)) {
                    throw new IllegalArgumentException("3rd eglChooseConfig failed");
                }
                numConfigs = mValue[0];
                if (numConfigs <= 0) {
                    throw new IllegalArgumentException("No configs match configSpec");
                }
            } else {
                // cfg supports coverage sampling:
                mUsesCoverageAa = true;
            }
        }

        // This second call fetches the actual configs for whichever configSpec produced a nonzero
        // count.
        EGLConfig[] configs = new EGLConfig[numConfigs];
        if (!egl.eglChooseConfig(display, configSpec, configs, numConfigs, mValue)) {
            throw new IllegalArgumentException("data eglChooseConfig failed");
        }

        // choose the first config with a red size of 5
        int index = -1;
        // Takes the first match whose red size is exactly 5; if configs[0] has 8 red bits and
        // configs[1] has 5, index becomes 1.
        for (int i = 0; i < configs.length; ++i) {
            if (findConfigAttrib(egl, display, configs[i], EGL10.EGL_RED_SIZE, 0) == 5) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            Log.w(TAG, "Did not find same  config, using first");
            index = 0;
        }
        EGLConfig config = configs.length > 0 ? configs[index] : null;
        if (config == null) {
            throw new IllegalArgumentException("No config chosen");
        }
        return config;
    }

    /**
     * Stays false until chooseConfig selects the coverage-sampling spec.
     */
    public boolean usesCoverageAa() {
        return mUsesCoverageAa;
    }
}
