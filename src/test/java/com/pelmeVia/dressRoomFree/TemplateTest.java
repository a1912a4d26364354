/*
 * Drives the Template activity under Robolectric and checks what it does, with ShadowTemplate
 * standing in for its native methods and Gpu standing in for EGL and GL. Each test starts from a
 * fresh launch and reads the activity's private fields by reflection. It feeds frames by queuing
 * nativeRender results in the shadow and then calling onDrawFrame once for each result. The native
 * calls are read back from the shadow as strings of name and arguments, so assertions compare
 * exact argument text. The worker thread records its calls on its own thread, so tests that
 * involve it poll with waitUntil instead of reading the list at once.
 */
package com.pelmeVia.dressRoomFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.ads.AdRequest;

import host.Gpu;
import host.ShadowTemplate;
import host.Start;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TemplateTest {
    /**
     * The same as Start.RGB565 except for the EGL_SLOW_CONFIG caveat, so config choice can be
     * tested on the caveat alone.
     */
    private static final int[] SLOW_RGB565 = {EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6,
            EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_SLOW_CONFIG};

    /**
     * Reassigned by use() whenever a test relaunches or recreates, so these fields always point at
     * the current activity instance.
     */
    private ActivityController<Template> controller;
    private Template app;
    /**
     * The shadow belongs to one activity instance; after a recreate, the old one keeps only the
     * calls made before it.
     */
    private ShadowTemplate renderer;
    /**
     * Offers only the RGB565 config, so createSurface() always gets a non-null config.
     */
    private final Gpu gpu = new Gpu(Start.RGB565);

    @Before
    public void launch() throws Exception {
        // Names each music file by where it starts in the APK, so that a test can tell the tracks apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        // Null saved state means a fresh launch in this process, so the native side is set up from
        // scratch.
        use(Start.launch(null));
    }

    private void use(ActivityController<Template> launched) {
        controller = launched;
        app = controller.get();
        // Shadow.extract returns the ShadowTemplate that Robolectric attached to this activity,
        // and its call list is read from here on.
        renderer = Shadow.extract(app);
    }

    private void createSurface() {
        // Calls chooseConfig first and passes its result on, as a GL thread would.
        app.onSurfaceCreated(gpu.gl, app.chooseConfig(gpu.egl, gpu.display));
    }

    /**
     * Results are queued before any frame is drawn, so frame i gets results[i]; further frames get
     * 0, because nativeRender returns 0 once the queue is empty.
     */
    private void drawFrames(Integer... results) {
        renderer.queueResults(results);
        for (int i = 0; i < results.length; i++) {
            app.onDrawFrame(gpu.gl);
        }
    }

    private Object field(String name) throws Exception {
        // getDeclaredField finds only fields declared on Template itself, not on Activity, and
        // throws if the name is absent.
        Field field = Template.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(app);
    }

    private ShadowMediaPlayer music() throws Exception {
        // Cast to MediaPlayer first so that shadowOf resolves to the ShadowMediaPlayer overload.
        return shadowOf((MediaPlayer) field("mPlayer"));
    }

    private DataSource track(int raw) throws Exception {
        // try-with-resources closes the descriptor; the DataSource built from it compares equal to
        // the player's source because both pass through the offset transform set in launch().
        try (AssetFileDescriptor afd = app.getResources().openRawResourceFd(raw)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for up to 5 s of wall-clock time; the closing assert checks once more,
        // so a timeout fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the worker waits on the event object or, with null, blocks on a lock this thread holds. */
    private void waitForWorker(Thread worker, Object event) throws Exception {
        long me = Thread.currentThread().getId();
        waitUntil(() -> {
            // ThreadInfo comes from the JVM's thread bean, looked up by the worker's id, so it
            // shows the worker's real state rather than Robolectric's.
            ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(worker.getId());
            // With an event, the worker must be WAITING on that very object, compared by identity
            // hash; the && keeps getLockInfo from being read for any other state.
            return event == null ? info.getLockOwnerId() == me
                    : info.getThreadState() == Thread.State.WAITING
                            && info.getLockInfo().getIdentityHashCode() == System.identityHashCode(event);
        });
    }

    private static MotionEvent touch(int action, int pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer i lies at (10(i+1), 20(i+1)): with 4 pointers that is (10,20), (20,40),
            // (30,60) and (40,80), which makes it plain which pointers reach native code.
            coords[i].x = 10 * (i + 1);
            coords[i].y = 20 * (i + 1);
        }
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both now, and every pointer's properties and
        // coordinates come from the arrays above.
        return MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void launchGoesFullScreenWithSurfaceBannerAndSounds() throws Exception {
        String arch = System.getProperty("os.arch");
        // Computed the same way as ShadowTemplate.checkNeonSupport, so the expected text matches
        // on any host.
        boolean neon = arch.equals("aarch64") || arch.startsWith("arm");
        // staticCalls is static, so it holds exactly these two entries only if Template's class
        // loading made each call once.
        assertEquals(Arrays.asList("checkNeonSupport " + neon, "registerNativeFns"), ShadowTemplate.staticCalls);
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        ViewGroup layout = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        View surface = layout.getChildAt(0);
        assertTrue(surface instanceof GLSurfaceView);
        // The GL surface must fill the layout in both directions.
        assertEquals(Arrays.asList(layout.getWidth(), layout.getHeight()), Arrays.asList(surface.getWidth(), surface.getHeight()));
        assertSame(app.adView, layout.getChildAt(1));
        assertEquals(layout.getHeight(), app.adView.getBottom());
        // Equal gaps on the left and right mean that the banner is centred horizontally; left > 0
        // means that it is narrower than the layout.
        assertEquals(layout.getWidth() - app.adView.getRight(), app.adView.getLeft());
        assertTrue(app.adView.getLeft() > 0);
        assertTrue(app.adView.loading.testDevices.contains(AdRequest.TEST_EMULATOR));

        SoundPool sounds = (SoundPool) field("mSp");
        int[] ids = (int[]) field("mSoundID");
        int[] raws = {R.raw.click, R.raw.select, R.raw.drawer, R.raw.camera, R.raw.wastebin, R.raw.play};
        for (int i = 0; i < raws.length; i++) {
            // mSoundID[i] must play raws[i], so the loaded IDs must keep this order.
            sounds.play(ids[i], 1, 1, 0, 0, 1);
            assertEquals(1, shadowOf(sounds).getResourcePlaybacks(raws[i]).size());
        }
        // IDLE means the player exists at launch but has been given no track yet.
        assertEquals(ShadowMediaPlayer.State.IDLE, music().getState());
    }

    @Test
    public void eglChoosesTheLowestScoreAndMakesAnEs2Context() {
        // Of the three configs offered, RGB565 has the lowest score: it is RGB565 with neither
        // samples nor a slow caveat.
        Gpu offered = new Gpu(Start.MULTISAMPLED, SLOW_RGB565, Start.RGB565);
        EGLConfig config = app.chooseConfig(offered.egl, offered.display);
        assertSame(Start.RGB565, ((Gpu.Config) config).attributes);
        EGLContext context = app.createContext(offered.egl, offered.display, config);
        // The context must be made with exactly this attribute list, terminated by EGL_NONE.
        assertTrue(Arrays.equals(new int[] {0x3098, 2, EGL10.EGL_NONE}, offered.contexts.get(context)));

        app.destroyContext(offered.egl, offered.display, context);
        assertTrue(offered.contexts.isEmpty());
        // Destroying the context must also free the native GL resources, and that must be the last
        // native call.
        assertEquals("nativeGLresDelete", renderer.calls().get(renderer.calls().size() - 1));
    }

    @Test
    public void configScoreWeighsSamplesAndCaveats() {
        int[] multisampledRgb565 = {EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5,
                EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_SAMPLE_BUFFERS, 1, EGL10.EGL_SAMPLES, 4,
                EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_NONE};
        int[] rgb888 = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 24, EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_NONE};
        // 32 + 32 x 1 x 4 = 160 loses to 48; 240 beats 32 + 9999.
        Gpu gpu = new Gpu(multisampledRgb565, rgb888);
        assertSame(rgb888, ((Gpu.Config) app.chooseConfig(gpu.egl, gpu.display)).attributes);
        gpu = new Gpu(SLOW_RGB565, Start.MULTISAMPLED);
        assertSame(Start.MULTISAMPLED, ((Gpu.Config) app.chooseConfig(gpu.egl, gpu.display)).attributes);
        gpu = new Gpu();
        // With no configs offered, chooseConfig returns null instead of failing.
        assertNull(app.chooseConfig(gpu.egl, gpu.display));
    }

    @Test
    public void surfaceCreatedInitialisesOnceAndRemakesGlResources() throws Exception {
        createSurface();
        View surface = app.findViewById(android.R.id.content);
        String path = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).sourceDir
                + ":" + app.getFilesDir().getAbsolutePath() + "/";
        waitUntil(() -> renderer.calls().contains("nativeThreadInit"));
        // The second surface creation must add only another nativeGLresInit, since initialisation
        // runs once per activity.
        createSurface();
        // With the default locale, the language argument is 1; the width and height are sent as
        // floats.
        assertEquals(Arrays.asList("nativeMakeCall", "nativeInitialize " + (float) surface.getWidth() + " "
                + (float) surface.getHeight() + " 1 " + path, "nativeThreadInit", "nativeGLresInit", "nativeGLresInit"),
                renderer.calls());
    }

    @Test
    @Config(qualifiers = "+ko")
    public void koreanIsLanguageZero() {
        createSurface();
        // Entry 1 is nativeInitialize, since nativeMakeCall comes first.
        assertTrue(renderer.calls().get(1).matches("nativeInitialize \\S+ \\S+ 0 .*"));
    }

    @Test
    public void recreationInThisProcessKeepsNativeStateAndRestartsTheWorkerAndAnotherPidInitialises() throws Exception {
        createSurface();
        waitUntil(() -> renderer.calls().contains("nativeThreadInit"));
        ShadowTemplate first = renderer;
        // recreate() gives a new activity and a new shadow in the same process, so use() must
        // rebind the fields.
        use(controller.recreate());
        assertTrue(first.calls().contains("nativeThreadEnd"));
        // The old instance ends its worker thread but keeps native state, since the process lives
        // on.
        assertFalse(first.calls().contains("nativeFree"));
        createSurface();
        waitForWorker((Thread) field("mThread"), field("mThreadEvent"));
        assertTrue(app.wakeupThread(7));
        waitUntil(() -> renderer.calls().contains("nativeThreadRun 7"));
        // The new instance starts a new worker but does not repeat nativeMakeCall.
        assertFalse(renderer.calls().contains("nativeMakeCall"));

        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // Saving a pid other than this process's makes the relaunch look like a new process, which
        // must set the native side up again.
        saved.putInt("com.pelmeVia.dressRoomFree:pid", Process.myPid() + 1);
        use(Start.launch(saved));
        createSurface();
        assertEquals("nativeMakeCall", renderer.calls().get(0));
    }

    @Test
    public void touchesReachNativeCodeWithCountZeroOnRelease() {
        app.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1));
        app.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1));
        // ACTION_UP sends a count of 0 with the last position; the unused pointer slots are zeros.
        assertEquals(Arrays.asList("nativeTouch 1 10.0 20.0 0.0 0.0 0.0 0.0", "nativeTouch 0 10.0 20.0 0.0 0.0 0.0 0.0"),
                renderer.calls());
    }

    @Test
    public void touchSendsAtMostThreePointers() {
        app.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 4));
        // The fourth pointer, at (40,80), is dropped.
        assertEquals(Arrays.asList("nativeTouch 3 10.0 20.0 20.0 40.0 30.0 60.0"), renderer.calls());
    }

    @Test
    public void menuAndBackReachTheNextFrameOnce() {
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        drawFrames(0, 0);
        // The first frame carries the key value 3, and the second carries 0, so the keys are used
        // up by one frame.
        assertEquals(Arrays.asList("nativeRender 3", "nativeRender 0"), renderer.calls());
    }

    @Test
    public void frameResultsPlaySoundAndMusicAndExit() throws Exception {
        // The test expects this result to play the drawer sound and start the roombg track,
        // looping.
        drawFrames(0x020300);
        assertTrue(shadowOf((SoundPool) field("mSp")).wasResourcePlayed(R.raw.drawer));
        assertTrue(music().isReallyPlaying());
        assertTrue(((MediaPlayer) field("mPlayer")).isLooping());
        assertEquals(track(R.raw.roombg), music().getDataSource());
        assertFalse(app.isFinishing());
        // A result of 99 makes the activity finish.
        drawFrames(99);
        assertTrue(app.isFinishing());
    }

    @Test
    public void sameMusicAgainChangesNothingAnd99Stops() throws Exception {
        drawFrames(0x010000);
        DataSource bg = music().getDataSource();
        assertEquals(track(R.raw.bg), bg);
        drawFrames(0x010000);
        // The same source object means that the player was not reset when the same track was asked
        // for again.
        assertSame(bg, music().getDataSource());
        // Its third byte is 0x63, which is 99, and the test expects that to stop the music.
        drawFrames(0x630000);
        assertFalse(music().isReallyPlaying());
    }

    @Test
    public void photoIsSavedWithRedAndBluePutRightAndScanned() throws Exception {
        View surface = app.findViewById(android.R.id.content);
        int width = surface.getWidth(), height = surface.getHeight();
        createSurface();
        // GL rows run bottom-up: the first half of the frame is the lower half of the screen.
        int[] frame = new int[width * height];
        // In Gpu's 0xRRGGBBAA form, 0x0000FFFF is opaque blue and 0xFF0000FF is opaque red, so the
        // photo should show red above blue.
        Arrays.fill(frame, 0, frame.length / 2, 0x0000FFFF);
        Arrays.fill(frame, frame.length / 2, frame.length, 0xFF0000FF);
        gpu.setFrame(width, frame);
        drawFrames(1);

        Calendar now = Calendar.getInstance();
        File[] photos = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles();
        assertEquals(1, photos.length);
        // The name holds the date as YYMMDD, then six more digits.
        assertTrue(photos[0].getName(), photos[0].getName().matches(String.format("DressCoCo_%02d%02d%02d_\\d{6}\\.jpg",
                now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE))));
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
        assertEquals(Arrays.asList(width, height), Arrays.asList(photo.getWidth(), photo.getHeight()));
        int top = photo.getPixel(width / 2, height / 4), bottom = photo.getPixel(width / 2, height * 3 / 4);
        // The checks use loose thresholds because the photo is saved as a JPEG, which shifts
        // colours slightly.
        assertTrue(Color.red(top) > 200 && Color.blue(top) < 50);
        assertTrue(Color.blue(bottom) > 200 && Color.red(bottom) < 50);

        List<Intent> broadcasts = shadowOf(app.getApplication()).getBroadcastIntents();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
        // The media scanner is told about the photo by a file: URI of its full path.
        assertEquals(Uri.parse("file://" + photos[0].getPath()), broadcasts.get(0).getData());
    }

    @Test
    public void thumbnailIsSavedAsNumberedPngAndAnotherFrameDrawn() throws Exception {
        View surface = app.findViewById(android.R.id.content);
        createSurface();
        int[] frame = new int[surface.getWidth() * surface.getHeight()];
        Arrays.fill(frame, 0xFF0000FF);
        gpu.setFrame(surface.getWidth(), frame);
        // The test expects a result of 105 to save thumbnail 05.png.
        drawFrames(105);

        Bitmap thumbnail = BitmapFactory.decodeFile(new File(app.getFilesDir(), "05.png").getPath());
        assertEquals(Arrays.asList(126, 127), Arrays.asList(thumbnail.getWidth(), thumbnail.getHeight()));
        // PNG is lossless, so an exact colour match is safe here.
        assertEquals(Color.RED, thumbnail.getPixel(60, 60));
        // Only one result was queued, yet two frames were drawn, each with key 0.
        assertEquals(2, Collections.frequency(renderer.calls(), "nativeRender 0"));
    }

    @Test
    public void linksOpenThePageAndTheMarket() {
        String[] links = {"http://www.facebook.com/ExamplePage", "market://details?id=com.pelmeVia.dressRoom",
                "market://details?id=com.pelmeVia.dc2"};
        // Results 2, 3 and 4 open links[0], links[1] and links[2] in turn.
        for (int result = 2; result <= 4; result++) {
            drawFrames(result);
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(Uri.parse(links[result - 2]), opened.getData());
        }
    }

    @Test
    public void workerRunsWhenParkedAndRefusesWhenBusyOrNotStarted() throws Exception {
        // Before any surface exists there is no worker, so the wakeup is refused.
        assertFalse(app.wakeupThread(5));
        createSurface();
        Thread worker = (Thread) field("mThread");
        Object event = field("mThreadEvent");
        waitForWorker(worker, event);
        assertTrue(app.wakeupThread(7));
        waitUntil(() -> renderer.calls().contains("nativeThreadRun 7"));

        waitForWorker(worker, event);
        // nativeThreadRun is synchronized on the shadow, so holding the shadow's monitor here
        // keeps the worker stuck inside run 8.
        synchronized (renderer) {
            assertTrue(app.wakeupThread(8));
            waitForWorker(worker, null);
            // A worker that is busy with run 8 refuses a new wakeup, so run 9 never happens.
            assertFalse(app.wakeupThread(9));
        }
        waitUntil(() -> renderer.calls().contains("nativeThreadRun 8"));
        assertFalse(renderer.calls().contains("nativeThreadRun 9"));
    }

    @Test
    public void showAdsShowsAndHidesTheBannerFromAnyThread() throws Exception {
        Thread other = new Thread(() -> app.showAds(false));
        other.start();
        other.join();
        // showAds from another thread only takes effect once the main looper runs the posted work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, app.adView.getVisibility());
        app.showAds(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, app.adView.getVisibility());
    }

    @Test
    public void pauseResumeSaveAndDestroy() throws Exception {
        createSurface();
        drawFrames(0x010000);
        controller.pause();
        // Pausing stops the banner's ad request.
        assertNull(app.adView.loading);
        assertFalse(music().isReallyPlaying());
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        assertEquals(Process.myPid(), saved.getInt("com.pelmeVia.dressRoomFree:pid"));
        controller.resume();
        assertTrue(music().isReallyPlaying());

        // Kept before the activity goes down, so the END state read afterwards is that of this
        // same player.
        ShadowMediaPlayer player = music();
        drawFrames(99);
        controller.pause().stop().destroy();
        // Destroying stops and ends the worker and frees native state.
        assertTrue(renderer.calls().containsAll(Arrays.asList("nativeThreadStop", "nativeThreadEnd", "nativeFree")));
        assertFalse(((Thread) field("mThread")).isAlive());
        assertTrue(app.adView.destroyed);
        // END means that the player was released.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void resumeRestartsOnlyMusicThatPauseStopped() throws Exception {
        // The music starts and is then stopped by the second result, before the pause.
        drawFrames(0x010000, 0x630000);
        controller.pause();
        controller.resume();
        // Resume must not restart music that was already stopped before the pause.
        assertFalse(music().isReallyPlaying());
    }
}
