// Stand-in for the phone's GL binding, whose native library the host lacks: EGL10's constants make
// one when they load (see EGLImpl beside it). The Gpu stand-in answers Template's GL calls.
package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

public class GLImpl implements GL {
}
