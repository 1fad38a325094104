package milk.palette.plus.fairytale.alice_free;

/**
 * A sprite: a texture region drawn at x, y with its size, turned by rot. v, sp and a are the
 * renderer's per-sprite counters (phase, count, alpha).
 */
public class GLObject {
    public float x, y;
    public float width, height;
    public int texture;
    /** The region's texture coordinates: left, top, right, bottom. */
    public float[] uv;
    public float rot;
    public float v;
    public float sp;
    public float a;

    public GLObject(int texture, String name) {
        this(0, 0, texture, name);
    }

    public GLObject(float x, float y, int texture, String name) {
        int[] r = TexturePacker.regions.get(name);
        this.x = x;
        this.y = y;
        this.texture = texture;
        width = r[2];
        height = r[3];
        uv = new float[] {(float) r[0] / r[4], (float) r[1] / r[5],
                (float) (r[0] + r[2]) / r[4], (float) (r[1] + r[3]) / r[5]};
    }
}
