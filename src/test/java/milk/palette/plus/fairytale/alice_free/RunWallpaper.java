/*
 * Replays the system's lifecycle callbacks on one wallpaper engine in order and prints what the
 * recording EGL/GL saw after each step. It asserts nothing. After each callback, step() waits half
 * a second so the render thread can work, then runs the main looper's queued tasks. It then prints
 * either the newest swapped frame or, when nothing was swapped, the calls made during the step.
 */
package milk.palette.plus.fairytale.alice_free;

import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import javax.microedition.khronos.egl.EGLContext;

/**
 * The start: does the Android system's part for the wallpaper, step by step, and prints what the
 * EGL/GL stand-in recorded after each step. Run with {@code mvn test -Dtest=RunWallpaper}.
 */
@RunWith(RobolectricTestRunner.class)
public class RunWallpaper {
    /**
     * Unlike Runnable, run() may throw, so steps can sleep without catching InterruptedException.
     */
    interface Step {
        void run() throws Exception;
    }

    @Test
    public void run() throws Exception {
        WallpaperService.Engine engine = Robolectric.setupService(Wallpaper.class).onCreateEngine();
        step("onCreate", () -> engine.onCreate(null));
        step("onSurfaceCreated", () -> engine.onSurfaceCreated(null));
        step("onSurfaceChanged 1080 x 1920", () -> engine.onSurfaceChanged(null, PixelFormat.RGBA_8888, 1080, 1920));
        step("onVisibilityChanged true, two seconds", () -> {
            // The two seconds let the render loop swap many frames.
            engine.onVisibilityChanged(true);
            Thread.sleep(2000);
        });
        step("onOffsetsChanged 0.75, step 0.25", () -> engine.onOffsetsChanged(0.75f, 0, 0.25f, 0, 0, 0));
        step("onSurfaceChanged 1920 x 1080", () -> engine.onSurfaceChanged(null, PixelFormat.RGBA_8888, 1920, 1080));
        step("onVisibilityChanged false", () -> engine.onVisibilityChanged(false));
        step("onSurfaceDestroyed", () -> engine.onSurfaceDestroyed(null));
        step("onDestroy", engine::onDestroy);
    }

    private static void step(String name, Step step) throws Exception {
        // The counts are taken before the step so that its own frames and calls can be told apart.
        int before = EGLContext.frames.size();
        int callsBefore = EGLContext.calls.size();
        step.run();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        int after = EGLContext.frames.size();
        System.out.println("== " + name + ": " + after + " frames swapped so far");
        // subList is a view on the shared synchronized list, read only when no swap happened
        // during the step.
        List<String> shown = after > before ? EGLContext.frames.get(after - 1)
                : EGLContext.calls.subList(callsBefore, EGLContext.calls.size());
        System.out.println(after > before ? "-- the last frame:" : "-- calls in this step:");
        // The render thread may still append, so iteration holds the list's lock.
        synchronized (EGLContext.calls) {
            for (String call : shown) {
                System.out.println("   " + call);
            }
        }
    }
}
