// Stand-in for the phone's EGL binding, whose native library the host lacks. Robolectric leaves the
// javax.microedition.khronos classes uninstrumented, and EGL10's constants make one EGLImpl when
// they load; the real one then dies on its missing native library. This one lets them load. The
// Gpu stand-in answers Template's EGL calls.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL;

public class EGLImpl implements EGL {
}
