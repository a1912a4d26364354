// Stand-in for the native libraries neonCheck, render and renderNoNeon: a whole GL renderer and game
// that is not rebuilt. Registered in robolectric.properties, this shadow answers Template's native
// methods under Robolectric. It draws nothing and plays no game: it keeps each call with what it
// was given, so that a run can read it, answers success, and nativeRender hands back the results
// that its caller queued.
package host;

import com.pelmeVia.dressRoomFree.Template;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Template.class)
public class ShadowTemplate extends ShadowActivity {
    /** The static calls, made once when Template is loaded. */
    public static final List<String> staticCalls = new ArrayList<String>();
    private final List<String> calls = new ArrayList<String>();
    private final Deque<Integer> results = new ArrayDeque<Integer>();

    /** Each call so far, as its name and arguments, e.g. "nativeRender 3". */
    public synchronized List<String> calls() {
        return new ArrayList<String>(calls);
    }

    /** Queues what the next calls of nativeRender return, in order. */
    public synchronized void queueResults(Integer... queued) {
        results.addAll(Arrays.asList(queued));
    }

    private synchronized void keep(Object... call) {
        StringBuilder line = new StringBuilder();
        for (Object part : call) {
            line.append(line.length() == 0 ? "" : " ").append(part);
        }
        calls.add(line.toString());
    }

    @Implementation
    protected static boolean checkNeonSupport() {
        String arch = System.getProperty("os.arch");
        boolean neon = arch.equals("aarch64") || arch.startsWith("arm");
        staticCalls.add("checkNeonSupport " + neon);
        return neon;
    }

    @Implementation
    protected static void registerNativeFns() {
        staticCalls.add("registerNativeFns");
    }

    @Implementation
    protected boolean nativeInitialize(float w, float h, int lang, String dataPath) {
        keep("nativeInitialize", w, h, lang, dataPath);
        return true;
    }

    @Implementation
    protected void nativeMakeCall() {
        keep("nativeMakeCall");
    }

    @Implementation
    protected void nativeTouch(int count, float x0, float y0, float x1, float y1, float x2, float y2) {
        keep("nativeTouch", count, x0, y0, x1, y1, x2, y2);
    }

    @Implementation
    protected synchronized int nativeRender(int keyPressed) {
        keep("nativeRender", keyPressed);
        Integer result = results.poll();
        return result == null ? 0 : result;
    }

    @Implementation
    protected boolean nativeGLresInit() {
        keep("nativeGLresInit");
        return true;
    }

    @Implementation
    protected boolean nativeFree() {
        keep("nativeFree");
        return true;
    }

    @Implementation
    protected void nativeGLresDelete() {
        keep("nativeGLresDelete");
    }

    @Implementation
    protected void nativeThreadStop() {
        keep("nativeThreadStop");
    }

    @Implementation
    protected boolean nativeThreadInit() {
        keep("nativeThreadInit");
        return true;
    }

    @Implementation
    protected synchronized boolean nativeThreadRun(int when) {
        keep("nativeThreadRun", when);
        return true;
    }

    @Implementation
    protected void nativeThreadEnd() {
        keep("nativeThreadEnd");
    }
}
