/*
 * Uploads PNG assets as linear-filtered GL textures, recording each under a slot in
 * TextureManager, and draws textured, tinted quads with the GL 1.0 fixed pipeline. drawTexture
 * fills two static direct buffers and hands them to glVertexPointer and glTexCoordPointer. Every
 * call must therefore come from the thread that owns the GL context, and only one quad is drawn at
 * a time.
 */
package milk.palette.plus.fairytale.alice_free;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Texture loading and textured quads for OpenGL ES 1.0.
 */
public class GraphicUtil {
    /**
     * Each holds eight floats, which are four two-dimensional corners. GL client arrays read
     * direct, native-order buffers.
     */
    private static final FloatBuffer vertices = floatBuffer();
    private static final FloatBuffer coords = floatBuffer();

    private static FloatBuffer floatBuffer() {
        return ByteBuffer.allocateDirect(8 * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /** Uploads a PNG asset as a texture, records it under its slot and returns its name. */
    public static int loadTextureAssets(GL10 gl, Resources res, int slot, String asset) {
        Bitmap bitmap;
        try {
            InputStream in = res.getAssets().open(asset);
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("cannot read " + asset, e);
        }
        int[] names = new int[1];
        gl.glGenTextures(1, names, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, names[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        // The pixels now live in the texture, so the bitmap's memory is freed at once.
        bitmap.recycle();
        TextureManager.addTexture(slot, names[0]);
        return names[0];
    }

    /**
     * Draws one quad centred on x, y, textured by uv (left, top, right, bottom) and tinted with the
     * ARGB color. A negative width or height mirrors it.
     */
    public static void drawTexture(GL10 gl, float x, float y, float width, float height,
            int texture, float[] uv, int color) {
        // For x 0 and width 60, l is -30 and r is 30. A negative width makes l the larger edge,
        // which mirrors the quad.
        float l = x - width / 2, r = x + width / 2, b = y - height / 2, t = y + height / 2;
        // The corners go bottom-left, bottom-right, top-left, top-right, which the triangle strip
        // needs. position(0) rewinds after put so that GL reads from the first float.
        vertices.put(new float[] {l, b, r, b, l, t, r, t}).position(0);
        // Bottom corners take uv[3] and top corners take uv[1], since texture rows run downward
        // from the image's top.
        coords.put(new float[] {uv[0], uv[3], uv[2], uv[3], uv[0], uv[1], uv[2], uv[1]}).position(0);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coords);
        // Each 0-255 channel becomes 0-1, so alpha 160 gives 0.627451.
        gl.glColor4f(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f,
                Color.alpha(color) / 255f);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }
}
