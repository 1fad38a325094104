package milk.palette.plus.fairytale.alice_free;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * State shared between the wallpaper engine and the renderer.
 */
public class Global {
    /** The GL of the current surface, set in GLRenderer.onSurfaceChanged. */
    public static GL10 gl;
    public static Random rand = new Random();
}
