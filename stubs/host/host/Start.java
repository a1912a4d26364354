// The start: plays the phone's part under Robolectric. It launches the app from its manifest's
// launcher intent and, since Robolectric runs no GL thread, plays that thread with the Gpu stand-in,
// as a phone does; then it leaves the app as a user would. It prints each step and what the app did.
// Run it with: mvn -q test -Dtest=Start
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelmeVia.dressRoomFree.Template;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** An RGB565 config with a 16-bit depth buffer and no caveat, as most phones offer. */
    public static final int[] RGB565 = {EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6,
            EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_NONE};
    /** An RGB888 config with a 24-bit depth buffer and 4 samples. */
    public static final int[] MULTISAMPLED = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
            EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 24, EGL10.EGL_SAMPLE_BUFFERS, 1,
            EGL10.EGL_SAMPLES, 4, EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_NONE};

    /**
     * Gives the process the JVM's pid and lets its media framework play any file, then launches
     * the app from the manifest's launcher intent, with state saved earlier or null, and lays it
     * out.
     */
    public static ActivityController<Template> launch(Bundle saved) throws Exception {
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Template> activity = (Class<Template>) Class.forName(launcher.getComponent().getClassName());
        ActivityController<Template> controller = Robolectric.buildActivity(activity, launcher);
        if (saved == null) {
            controller.setup();
        } else {
            controller.setup(saved);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private List<String> seenCalls = List.of();
    private List<ShadowLog.LogItem> seenLogs = List.of();

    /** Prints the step, then the native calls and the app's log lines that came since the last. */
    private void step(String what, Template app) {
        List<String> calls = ((ShadowTemplate) Shadow.extract(app)).calls();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DressRoomFree");
        System.out.println("== " + what);
        for (String call : calls.subList(seenCalls.size(), calls.size())) {
            System.out.println("   native: " + call);
        }
        for (ShadowLog.LogItem log : logs.subList(seenLogs.size(), logs.size())) {
            System.out.println("   log: " + log.msg);
        }
        seenCalls = calls;
        seenLogs = logs;
    }

    @Test
    public void run() throws Exception {
        ActivityController<Template> controller = launch(null);
        System.out.println("== static start: " + ShadowTemplate.staticCalls);
        Template app = controller.get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        StringBuilder views = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            views.append(String.format(" %s at (%d,%d)-(%d,%d);", view.getClass().getSimpleName(),
                    view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
        }
        step("launched " + app.getClass().getName() + ":" + views, app);

        Gpu gpu = new Gpu(MULTISAMPLED, RGB565);
        EGLConfig config = app.chooseConfig(gpu.egl, gpu.display);
        step("config chosen: " + Arrays.toString(((Gpu.Config) config).attributes), app);
        EGLContext context = app.createContext(gpu.egl, gpu.display, config);
        step("context created with " + Arrays.toString(gpu.contexts.get(context)), app);
        app.onSurfaceCreated(gpu.gl, config);
        step("surface created", app);
        View surface = layout.getChildAt(0);
        int width = surface.getWidth();
        app.onSurfaceChanged(gpu.gl, width, surface.getHeight());
        step("surface changed", app);

        File files = app.getFilesDir();
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        int[] frame = new int[width * surface.getHeight()];
        Arrays.fill(frame, 0xFF8000FF);
        gpu.setFrame(width, frame);
        ((ShadowTemplate) Shadow.extract(app)).queueResults(0x010100, 1, 100);
        for (int i = 0; i < 4; i++) {
            app.onDrawFrame(gpu.gl);
        }
        step("4 frames drawn; photos " + Arrays.toString(camera.list())
                + ", thumbnails " + Arrays.toString(files.list((dir, name) -> name.endsWith(".png")))
                + ", broadcasts " + shadowOf(app.getApplication()).getBroadcastIntents(), app);

        controller.pause();
        app.destroyContext(gpu.egl, gpu.display, context);
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        step("paused, GL context released, state saved: " + saved, app);
        controller.resume();
        context = app.createContext(gpu.egl, gpu.display, config);
        app.onSurfaceCreated(gpu.gl, config);
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((ShadowTemplate) Shadow.extract(app)).queueResults(99);
        app.onDrawFrame(gpu.gl);
        step("resumed, surface created again, back pressed and a frame drawn: finishing " + app.isFinishing(), app);
        controller.pause().stop();
        app.destroyContext(gpu.egl, gpu.display, context);
        controller.destroy();
        step("left and destroyed; live contexts " + gpu.contexts.size(), app);
    }
}
