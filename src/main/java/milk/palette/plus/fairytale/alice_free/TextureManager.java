package milk.palette.plus.fairytale.alice_free;

import android.util.SparseIntArray;

import javax.microedition.khronos.opengles.GL10;

/**
 * Every texture loaded, by its slot, so that all can be deleted with the surface.
 */
public class TextureManager {
    private static final SparseIntArray textures = new SparseIntArray();

    public static void addTexture(int slot, int texture) {
        textures.put(slot, texture);
    }

    public static void deleteAll(GL10 gl) {
        int[] names = new int[textures.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = textures.valueAt(i);
        }
        gl.glDeleteTextures(names.length, names, 0);
        textures.clear();
    }
}
