// Stand-in for the GPU and its EGL display, which Robolectric lacks: an EGL10 that offers the
// configs its caller gives and makes and destroys contexts, and a GL10 whose glReadPixels reads a
// frame that its caller gives. Only the calls that Template makes; any other call throws.
package host;

import java.lang.reflect.Proxy;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public final class Gpu {
    public final EGLDisplay display = new EGLDisplay() {};
    public final EGL10 egl = (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(),
            new Class<?>[] {EGL10.class}, (proxy, method, args) -> egl(method.getName(), args));
    public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> gl(method.getName(), args));
    /** The live contexts, each with the attributes it was made with. */
    public final Map<EGLContext, int[]> contexts = new LinkedHashMap<EGLContext, int[]>();
    private final List<Config> configs = new ArrayList<Config>();
    private long made;
    private int frameWidth;
    private int[] frame = new int[0];

    /** A config that the display offers, with its attributes as pairs of name and value. */
    public static final class Config extends EGLConfig {
        public final int[] attributes;

        Config(int[] attributes) {
            this.attributes = attributes;
        }
    }

    /** Each config is a list of attribute and value pairs; an attribute left out reads as 0. */
    public Gpu(int[]... offered) {
        for (int[] attributes : offered) {
            configs.add(new Config(attributes));
        }
    }

    /** The frame that glReadPixels reads: RGBA pixels as 0xRRGGBBAA, rows bottom-up as GL has them. */
    public void setFrame(int width, int[] rgba) {
        frameWidth = width;
        frame = rgba;
    }

    private Object egl(String name, Object[] args) throws ReflectiveOperationException {
        switch (name) {
            case "eglChooseConfig": {
                EGLConfig[] out = (EGLConfig[]) args[2];
                int count = Math.min(configs.size(), (Integer) args[3]);
                for (int i = 0; i < count; i++) {
                    out[i] = configs.get(i);
                }
                ((int[]) args[4])[0] = count;
                return true;
            }
            case "eglGetConfigAttrib": {
                int[] attributes = ((Config) args[1]).attributes;
                int[] value = (int[]) args[3];
                value[0] = 0;
                for (int i = 0; i < attributes.length; i += 2) {
                    if (attributes[i] == (Integer) args[2]) {
                        value[0] = attributes[i + 1];
                    }
                }
                return true;
            }
            case "eglCreateContext": {
                // A context of the class that EGL10's own constants have, from the class loader that
                // holds EGL10: one made in the sandbox would not link against it.
                EGLContext context = (EGLContext) Class.forName("com.google.android.gles_jni.EGLContextImpl",
                        true, EGLContext.class.getClassLoader()).getConstructor(long.class).newInstance(++made);
                contexts.put(context, (int[]) args[3]);
                return context;
            }
            case "eglDestroyContext":
                return contexts.remove(args[1]) != null;
            default:
                throw new UnsupportedOperationException(name);
        }
    }

    private Object gl(String name, Object[] args) {
        if (!name.equals("glReadPixels")) {
            throw new UnsupportedOperationException(name);
        }
        int x = (Integer) args[0], y = (Integer) args[1], width = (Integer) args[2], height = (Integer) args[3];
        IntBuffer pixels = (IntBuffer) args[6];
        // The bytes R, G, B, A of each pixel go to memory in that order, as the GPU writes them.
        boolean littleEndian = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int rgba = frame[(y + row) * frameWidth + x + column];
                pixels.put(pixels.position() + row * width + column, littleEndian ? Integer.reverseBytes(rgba) : rgba);
            }
        }
        return null;
    }
}
