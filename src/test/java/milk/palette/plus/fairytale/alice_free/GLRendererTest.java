/*
 * Drives a GLRenderer directly on the recording GL, with a 1080 x 1920 surface set up before each
 * test, and checks the call strings of single frames. frame() applies the stored SharedPreferences
 * through setPreferences and then draws. count() finds where a region is drawn by rebuilding its
 * texture-coordinate string in drawTexture's order. The last test checks FPSManager's sleep budget
 * against real time.
 */
package milk.palette.plus.fairytale.alice_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/** The rules that the wallpaper rests on, with the renderer drawing into the GL stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GLRendererTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
            context.getSharedPreferences(Wallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    /**
     * This GL records calls instead of rendering, so no display or EGL setup is needed to draw.
     */
    private final GL10 gl = (GL10) EGL10.EGL_NO_CONTEXT.getGL();
    private GLRenderer renderer;
    /** clock_h's quad: 60 x 60 centred on 0, 64. */
    private static final String CLOCK_H_QUAD =
            "glVertexPointer(2, 5126, 0, [-30.0, 34.0, 30.0, 34.0, -30.0, 94.0, 30.0, 94.0])";

    @Before
    public void start() {
        renderer = new GLRenderer(context);
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 1080, 1920);
    }

    /** Applies the stored settings and returns the calls of the next frame. */
    private List<String> frame() {
        renderer.setPreferences(prefs, null);
        return draw();
    }

    private List<String> draw() {
        // Clearing first leaves only this frame's calls. The copy survives the next clear.
        EGLContext.calls.clear();
        renderer.onDrawFrame(gl);
        return new ArrayList<String>(EGLContext.calls);
    }

    /** How often the frame draws the named atlas region. */
    private static int count(List<String> frame, String region) {
        // The texture name is irrelevant here; only GLObject's uv derivation from the atlas region
        // is reused. In the matched string, 5126 is GL_FLOAT.
        float[] uv = new GLObject(0, region).uv;
        float[] coords = {uv[0], uv[3], uv[2], uv[3], uv[0], uv[1], uv[2], uv[1]};
        return Collections.frequency(frame, "glTexCoordPointer(2, 5126, 0, " + Arrays.toString(coords) + ")");
    }

    @Test
    public void settingsAndFallbackForUnknownValues() {
        // "9" is unknown to both settings and must fall back to the defaults. "5" and "6" are
        // valid scales but unknown shifts.
        String[] keys = {"0", "1", "2", "3", "4", "5", "6", "9"};
        float[] shifts = {-0.04f, -0.02f, 0, 0.02f, 0.04f, 0, 0, 0};
        float[] scales = {0.8f, 0.9f, 0.95f, 1.0f, 1.05f, 1.1f, 1.2f, 1.0f};
        for (int i = 0; i < keys.length; i++) {
            prefs.edit().putString("adjust_key", keys[i]).putString("scale_key", keys[i]).commit();
            List<String> frame = frame();
            // The shift is a share of the long side. Key "0" gives 1920 * -0.04 = -76.8, so the
            // view runs from about -1036.8 to 883.2.
            float shift = 1920 * shifts[i];
            assertTrue(keys[i], frame.contains("glOrthof(-960.0, 960.0, " + (-960 + shift) + ", " + (960 + shift) + ", 0.5, -0.5)"));
            // Each axis is stretched by the long side over its own side, times 1.875 and the
            // scale. Key "3" gives 3.3333333 and 1.875.
            assertTrue(keys[i], frame.contains("glScalef(" + 1920f / 1080 * 1.875f * scales[i] + ", "
                    + 1920f / 1920 * 1.875f * scales[i] + ", 1.0)"));
        }
        // Each theme draws its own ring once and its deco 16 times. The other themes' regions must
        // not appear at all.
        String[][] themes = {{"clock_ring_0", "deco"}, {"clock_ring_fantasy_0", "deco_fantasy"},
                {"clock_ring_gothic_0", "deco_gothic"}};
        for (int theme = 0; theme < themes.length; theme++) {
            prefs.edit().putString("theme_key", "" + theme).commit();
            List<String> frame = frame();
            for (int other = 0; other < themes.length; other++) {
                assertEquals(other == theme ? 1 : 0, count(frame, themes[other][0]));
                assertEquals(other == theme ? 16 : 0, count(frame, themes[other][1]));
            }
        }
        // The stage turns a degree a frame and the card sequence runs only with animation on.
        for (boolean animation : new boolean[] {true, false}) {
            prefs.edit().putBoolean("animation_key", animation).commit();
            // The setting is applied in this frame, and the frame after it is the one checked.
            frame();
            List<String> frame = draw();
            assertEquals(!animation, frame.contains("glRotatef(32.0, 0.0, 0.0, 1.0)"));
            assertEquals(animation ? 0 : 1, count(frame, "card_00"));
        }
    }

    @Test
    public void tintFollowsColourSetOnlyWithSync() {
        // Each case gives a colour index, the sync flag and the expected RGB. With sync off the
        // tint stays white whatever colour is set, and alpha is 160/255 throughout.
        String[][] cases = {{"0", "true", "0.2, 0.6, 1.0"}, {"2", "true", "1.0, 0.8, 0.2"}, {"2", "false", "1.0, 1.0, 1.0"}};
        for (String[] c : cases) {
            prefs.edit().putInt("color_key", Integer.parseInt(c[0]))
                    .putBoolean("synchronizecolor_key", Boolean.parseBoolean(c[1])).commit();
            List<String> frame = frame();
            int h = frame.indexOf(CLOCK_H_QUAD);
            // drawTexture emits glVertexPointer, glTexCoordPointer, then glColor4f, so the tint is
            // two calls after clock_h's quad.
            assertEquals(c[0] + c[1], "glColor4f(" + c[2] + ", 0.627451)", frame.get(h + 2));
        }
    }

    @Test
    public void objectFlagsAndTicksSkippedUnderNumerals() {
        String[] parts = {"logo", "alice_00", "clock_h", "clock_03", "clock_index", "clock_spade"};
        // All flags are at their defaults here, so every part is drawn.
        List<String> all = frame();
        assertEquals(8, count(all, "clock_index"));
        for (int i = 0; i < parts.length; i++) {
            prefs.edit().putBoolean("object_key" + i, false).commit();
            List<String> frame = frame();
            // The flag is restored before the next pass, so only one part is hidden at a time.
            prefs.edit().putBoolean("object_key" + i, true).commit();
            // Every part must appear at least once with all flags on.
            assertEquals(parts[i], 1, Math.min(1, count(all, parts[i])));
            assertEquals(parts[i], 0, count(frame, parts[i]));
            // Hiding the numerals (part 3) shows all 12 ticks, against 8 when the numerals cover 4
            // of them. Hiding the ticks (part 4) leaves none.
            assertEquals(i == 3 ? 12 : i == 4 ? 0 : 8, count(frame, "clock_index"));
        }
    }

    @Test
    public void atlasRegionGivesSizeAndTextureCoordinates() {
        // clock_h is 60 x 60 pixels at 130, 66 in the 512 x 512 texture.png, drawn centred on 0, 64.
        List<String> frame = frame();
        int h = frame.indexOf(CLOCK_H_QUAD);
        // 130/512 = 0.25390625, 190/512 = 0.37109375, 66/512 = 0.12890625 and 126/512 =
        // 0.24609375. The bottom corners take the larger v.
        assertEquals("glTexCoordPointer(2, 5126, 0, [0.25390625, 0.24609375, 0.37109375, 0.24609375, "
                + "0.25390625, 0.12890625, 0.37109375, 0.12890625])", frame.get(h + 1));
    }

    @Test
    public void framePacing() throws Exception {
        // 33,333,333 ns per frame at 30 fps.
        long budget = 1000000000L / 30;
        FPSManager fps = new FPSManager(30);
        long first = fps.state();
        // Almost no time has passed since construction, so nearly the whole budget is returned.
        assertTrue(first > budget - 5000000 && first <= budget);
        // The loop sleeps as told, then the next frame takes 10 ms.
        TimeUnit.NANOSECONDS.sleep(first + 10000000);
        long second = fps.state();
        // state() counts from the end of the previous sleep, so 10 ms of work leaves about 23.3
        // ms. Oversleeping only lowers it.
        assertTrue(second > 0 && second <= budget - 10000000);
        // A frame longer than the budget gets no sleep.
        TimeUnit.NANOSECONDS.sleep(second + 50000000);
        // 50 ms over budget makes the difference negative, and Math.max clamps it to 0.
        assertEquals(0, fps.state());
    }
}
