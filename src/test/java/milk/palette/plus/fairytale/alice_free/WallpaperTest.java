/*
 * Starts a real Wallpaper engine as the system would (created, surface made and sized, made
 * visible) and reads the frames that the recording EGL/GL groups at each eglSwapBuffers. The
 * render thread runs alongside the test, so checks poll with await() and awaitFrames() instead of
 * asserting at once. The recorded frames, calls and the lost flag are static, so they are reset
 * before each test. The engine is torn down after each test unless the test did that itself.
 */
package milk.palette.plus.fairytale.alice_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;

import javax.microedition.khronos.egl.EGLContext;

/** The wallpaper, with its engine driven as the system drives it and the EGL/GL stand-in read. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
            context.getSharedPreferences(Wallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    private WallpaperService.Engine engine;
    private boolean destroyed;

    @Before
    public void start() throws Exception {
        // Statics outlive a test, and a lost flag left set would stop every later engine from
        // drawing.
        EGLContext.frames.clear();
        EGLContext.calls.clear();
        EGLContext.lost = false;
        engine = Robolectric.setupService(Wallpaper.class).onCreateEngine();
        engine.onCreate(null);
        engine.onSurfaceCreated(null);
        engine.onSurfaceChanged(null, 0, 1080, 1920);
        engine.onVisibilityChanged(true);
        // Two swapped frames show the render loop is running before any test begins.
        awaitFrames(2);
    }

    @After
    public void stop() throws Exception {
        // Set only by the teardown test, which already destroyed the engine.
        if (!destroyed) {
            engine.onVisibilityChanged(false);
            engine.onSurfaceDestroyed(null);
            engine.onDestroy();
            // Waiting for eglTerminate lets the render thread finish before the next test resets
            // the statics.
            await(() -> called("eglTerminate"));
        }
    }

    /** Whether a call since the last swap matches the pattern. */
    static boolean called(String regex) {
        synchronized (EGLContext.calls) {
            // The appended ".*" lets a pattern match just the start of a call. Only calls since
            // the last swap are searched.
            return EGLContext.calls.stream().anyMatch(c -> c.matches(regex + ".*"));
        }
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Up to 100 checks 50 ms apart, about five seconds. The final check asserts.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.call());
    }

    /** Waits for n more frames and returns the last of them. */
    static List<String> awaitFrames(int n) throws Exception {
        // The target is fixed before waiting, and the n-th new frame is returned even if more have
        // been swapped since.
        int target = EGLContext.frames.size() + n;
        await(() -> EGLContext.frames.size() >= target);
        return EGLContext.frames.get(target - 1);
    }

    @Test
    public void isListedAsLiveWallpaper() throws Exception {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> found = pm.queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        // Exactly one service answers the wallpaper action, and it must require BIND_WALLPAPER.
        assertEquals(1, found.size());
        assertEquals(Wallpaper.class.getName(), found.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
        WallpaperInfo info = new WallpaperInfo(context, found.get(0));
        assertEquals(context.getString(R.string.app_name), info.loadLabel(pm).toString());
        assertEquals(context.getString(R.string.description), info.loadDescription(pm).toString());
        assertEquals(context.getString(R.string.author), info.loadAuthor(pm).toString());
        assertTrue(info.loadThumbnail(pm) != null);
    }

    @Test
    public void visibleEngineDrawsTheSceneFromTheThreeTextures() throws Exception {
        Set<String> bound = new HashSet<String>();
        int draws = 0;
        for (String call : awaitFrames(1)) {
            if (call.startsWith("glBindTexture")) {
                bound.add(call);
            }
            draws += call.startsWith("glDrawArrays") ? 1 : 0;
        }
        // Three distinct glBindTexture strings mean three distinct texture names were bound.
        assertEquals(3, bound.size());
        assertTrue(draws > 50);
    }

    @Test
    public void handsShowTheCurrentTime() throws Exception {
        for (int tries = 0; ; tries++) {
            Calendar before = Calendar.getInstance();
            List<String> frame = awaitFrames(2);
            // The time is read before waiting. If the second changed meanwhile, the frame may show
            // either second, so the test retries; after five tries it asserts anyway.
            if (Calendar.getInstance().get(Calendar.SECOND) != before.get(Calendar.SECOND) && tries < 5) {
                continue;
            }
            int h = before.get(Calendar.HOUR), m = before.get(Calendar.MINUTE), s = before.get(Calendar.SECOND);
            // At 3:30:15 the hands sit at 105 (90 + 15), 181 (180 + 1.5, truncated) and 90
            // degrees. glRotatef gets them negated.
            for (int angle : new int[] {(int) (h * 30 + m * 0.5f), (int) (m * 6 + s * 0.1f), s * 6}) {
                assertTrue("hand at " + angle, frame.contains("glRotatef(" + (float) -angle + ", 0.0, 0.0, 1.0)"));
            }
            return;
        }
    }

    @Test
    public void changedSettingShowsInTheNextFrames() throws Exception {
        // Colour index 1 with sync on gives this tint.
        String tint = "glColor4f(0.80784315, 0.0, 0.20392157, 0.627451)";
        assertTrue(!awaitFrames(1).contains(tint));
        // A second engine whose surface is not created yet hears the change too.
        WallpaperService.Engine early = Robolectric.setupService(Wallpaper.class).onCreateEngine();
        early.onCreate(null);
        prefs.edit().putInt("color_key", 1).putBoolean("synchronizecolor_key", true).commit();
        // Runs the main thread's queued work so that both engines receive the change.
        ShadowLooper.idleMainLooper();
        early.onDestroy();
        assertTrue(awaitFrames(2).contains(tint));
    }

    @Test
    public void settingsReturnToDefaultsAfter72HoursOrWhenTheClockRunsBack() throws Exception {
        // The renderer is private to the engine, so it is reached by reflection to move day_start.
        Field field = engine.getClass().getDeclaredField("glRenderer");
        field.setAccessible(true);
        GLRenderer renderer = (GLRenderer) field.get(engine);
        long hour = GLRenderer.MILLIS_OF_HOUR;
        // At 71 hours the settings stay. At 73 hours, past 72, they reset, and so they do at -2
        // hours, a start in the future.
        for (long back : new long[] {71 * hour, 73 * hour, -2 * hour}) {
            prefs.edit().putInt("color_key", 4).putString("theme_key", "1").putBoolean("synchronizecolor_key", true)
                    .putBoolean("animation_key", false).putBoolean("object_key3", false)
                    .putString("adjust_key", "0").putString("scale_key", "6").commit();
            ShadowLooper.idleMainLooper();
            awaitFrames(2); // the change is applied on the render thread
            renderer.day_start = Calendar.getInstance().getTimeInMillis() - back;
            awaitFrames(2);
            // The render thread writes the defaults, and the main looper is then idled before
            // reading them.
            ShadowLooper.idleMainLooper();
            boolean reset = back != 71 * hour;
            assertEquals(reset ? 0 : 4, prefs.getInt("color_key", -1));
            assertEquals(reset ? "0" : "1", prefs.getString("theme_key", null));
            assertEquals(!reset, prefs.getBoolean("synchronizecolor_key", reset));
            assertEquals(reset, prefs.getBoolean("animation_key", !reset));
            assertEquals(reset, prefs.getBoolean("object_key3", !reset));
            // The defaults are colour 0, theme "0", sync off, animation and objects on, adjust "2"
            // and scale "3".
            assertEquals(reset ? "2" : "0", prefs.getString("adjust_key", null));
            assertEquals(reset ? "3" : "6", prefs.getString("scale_key", null));
        }
    }

    @Test
    public void swipeKeepsTheViewCentred() throws Exception {
        // The first call takes the orientation in, the second gives the slide its target.
        engine.onOffsetsChanged(0.75f, 0, 0.25f, 0, 0, 0);
        engine.onOffsetsChanged(0.75f, 0, 0.25f, 0, 0, 0);
        // Three frames allow the slide to settle, and a symmetric glOrthof shows no vertical
        // shift.
        assertTrue(awaitFrames(3).contains("glOrthof(-960.0, 960.0, -960.0, 960.0, 0.5, -0.5)"));
    }

    @Test
    public void hiddenOrLostContextStopsDrawing() throws Exception {
        engine.onVisibilityChanged(false);
        // The 200 ms let a frame already in progress finish before counting.
        Thread.sleep(200);
        int hidden = EGLContext.frames.size();
        Thread.sleep(300);
        assertEquals(hidden, EGLContext.frames.size());

        engine.onVisibilityChanged(true);
        awaitFrames(2);
        // eglGetError now reports EGL_CONTEXT_LOST.
        EGLContext.lost = true;
        Thread.sleep(200);
        int lost = EGLContext.frames.size();
        Thread.sleep(300);
        assertEquals(lost, EGLContext.frames.size());
    }

    @Test
    public void resizeChangesTheProjection() throws Exception {
        // At 1080 x 1920, x is stretched by 1920/1080 * 1.875 = 3.3333333 and y by 1.875. The
        // landscape size swaps them.
        assertTrue(awaitFrames(1).contains("glScalef(3.3333333, 1.875, 1.0)"));
        engine.onSurfaceChanged(null, 0, 1920, 1080);
        List<String> frame = awaitFrames(2);
        assertTrue(frame.contains("glScalef(1.875, 3.3333333, 1.0)"));
    }

    @Test
    public void teardownDeletesTexturesReleasesEglAndStopsTheEngine() throws Exception {
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(null);
        await(() -> called("eglTerminate"));
        // All three texture names go in one glDeleteTextures call.
        assertTrue(called("glDeleteTextures\\(3, \\[\\d+, \\d+, \\d+\\], 0\\)"));
        assertTrue(called("eglDestroySurface") && called("eglDestroyContext"));
        engine.onDestroy();
        destroyed = true;
        // A settings change after onDestroy must pass without an exception.
        prefs.edit().putInt("color_key", 1).commit();
        ShadowLooper.idleMainLooper();
        try {
            // After onDestroy the engine's executor must refuse new work.
            engine.onVisibilityChanged(true);
            throw new AssertionError("the executor still runs");
        } catch (RejectedExecutionException expected) {
        }
    }
}
