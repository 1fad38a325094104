/*
 * Draws an animated clock wallpaper with OpenGL ES 1.x fixed-function calls. onSurfaceCreated
 * loads three texture atlases and builds every sprite, onSurfaceChanged works out the scale that
 * maps a 1024-unit design square onto the surface, and onDrawFrame sets an orthographic projection
 * and then calls renderMain to draw the layered scene. setPreferences fills the palette, theme,
 * visibility flags, vertical shift and zoom fields, which renderMain and onDrawFrame read on every
 * frame. All motion comes from a timer that advances a fixed step per frame and from per-sprite
 * phase counters, and frame pacing comes from sleeping for the time FPSManager returns.
 * onSurfaceCreated must run before the first frame, because the sprite fields stay null until
 * loadTextures fills them.
 */
package milk.palette.plus.fairytale.alice_free;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.opengl.GLSurfaceView;

import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer
{
    /**
     * Milliseconds per hour; renderMain divides elapsed time by this to count whole hours since
     * day_start.
     */
    static final int MILLIS_OF_HOUR = 3600000;
    
    private Context mContext;
    /**
     * Larger of the surface width and height in pixels; the projection spans this many units on
     * each axis.
     */
    private int maxDisp;
    /**
     * dispScale maps 1024 design units onto maxDisp, and dispScaleX/Y stretch the shorter axis
     * back so the design stays square, e.g. 1080x1920 gives dispScale 1.875, dispScaleX 1.777 and
     * dispScaleY 1.0.
     */
    private float dispScale, dispScaleX, dispScaleY;
    /**
     * dispSlide_now is the horizontal projection offset actually used; easingDisp moves it toward
     * dispSlide_end once per frame.
     */
    private float dispSlide_now, dispSlide_end, xOffset;
    private int mWidth;
    /**
     * 99 matches no Configuration orientation constant, so the first setParallax call always takes
     * the orientation-changed branch.
     */
    private int mOrient = 99;
    Random rand = Global.rand;
    /**
     * Pi divided by 180, used by getSin and getCos to take angles in degrees.
     */
    static final float DEG_TO_RAD = 0.017453292f;
    /**
     * Side of the design square; sprite coordinates are in these units around the origin.
     */
    private static final int DESIGN_SIZE = 1024;
    private GLObject beta;
    private GLObject logo;
    /**
     * Indexed by mTheme, like the first index of clock_ring, so mTheme must stay in 0..2.
     */
    private GLObject[] deco = new GLObject[3];
    private GLObject cat_tail, cat_body, cat_head;
    /**
     * [theme][quarter]: four ring quarters for each of the three themes.
     */
    private GLObject[][] clock_ring = new GLObject[3][4];
    private GLObject clock_h, clock_m, clock_s;
    private GLObject clock_03, clock_06, clock_09, clock_12, clock_index, clock_spade;
    private GLObject[] cloud = new GLObject[4];
    private GLObject stage, stage_bg, stage_pt;
    /**
     * Animation frame arrays: each length sets the loop length and must match the count of
     * zero-padded atlas regions created in loadTextures.
     */
    private GLObject[] card = new GLObject[27];
    private GLObject[] rabit = new GLObject[17];
    private GLObject[] alice = new GLObject[26];
    private GLObject[] bat_a = new GLObject[18];
    private GLObject[] bat_b = new GLObject[14];
    private GLObject[] bat_c1 = new GLObject[39];
    private GLObject[] bat_c2 = new GLObject[18];
    /**
     * Animation time in seconds, advanced by a fixed 1/30 per frame; it is set to 0 while
     * animation is off, which puts every frame-based sprite back on frame 0.
     */
    float anime_timer = 0;
    
    /**
     * Time of the last preference load or reset; left at 0, the first renderMain call sees a huge
     * hour count and writes default preferences.
     */
    long day_start = 0;
    
    /**
     * Palette row index; row 0 takes mColor[1] as the theme color, every other row takes
     * mColor[0].
     */
    private int mColor_index = 0;
    /**
     * After setPreferences this holds one three-color row: [0] stage background, [1] stage
     * pattern, [2] clouds.
     */
    private int[] mColor = new int[7];
    
    private int mTheme = 0;
    
    private boolean mSynchronizecolor = false;
    private boolean mAnimation = true;
    /**
     * Visibility toggles: 0 logo and cat, 1 the figure and bat group, 2 clock hands, 3 numerals, 4
     * hour marks, 5 ring, spades and corner decorations.
     */
    private boolean[] mObject_flag = new boolean[6];
    
    private SharedPreferences mPref;
    
    /**
     * Fraction of maxDisp by which the projection is shifted vertically.
     */
    private float mAdjust = 0.0f;
    
    private float mScale = 1.0f;
    
    /**
     * Paces frames toward 30 per second, matching the fixed frame_time step in renderMain.
     */
    private FPSManager fpsM = new FPSManager(30);

    /**
     * Keeps the preferences handle that renderMain writes defaults to.
     */
    public GLRenderer(Context context) {
        mContext = context;
        mPref = mContext.getSharedPreferences(Wallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each atlas has its region XML loaded just before its image is uploaded, with i giving each
     * upload its own index; all sprites are built only after all three atlases are in. Offsets are
     * in design units relative to the transform each sprite is later drawn under.
     */
    private void loadTextures(GL10 gl) {
        Resources res = mContext.getResources();
        int i=0;
        
        TexturePacker.loadXmlTextureRegion(mContext, "texture.xml");
        int texture
            = GraphicUtil.loadTextureAssets(gl, res, i++, "texture.png");
        
        TexturePacker.loadXmlTextureRegion(mContext, "texture2.xml");
        int texture2
            = GraphicUtil.loadTextureAssets(gl, res, i++, "texture2.png");
        
        TexturePacker.loadXmlTextureRegion(mContext, "texture3.xml");
        int texture3
            = GraphicUtil.loadTextureAssets(gl, res, i++, "texture3.png");
        
        beta = new GLObject(texture, "beta");
        logo = new GLObject(0, 368, beta.texture, "logo");
        
        deco[0] = new GLObject(0, 0, logo.texture, "deco");
        deco[1] = new GLObject(0, 0, texture2, "deco_fantasy");
        deco[2] = new GLObject(0, 0, texture2, "deco_gothic");
        
        cat_tail = new GLObject(5, -45, beta.texture, "cat_tail");
        cat_body = new GLObject(10, 430, beta.texture, "cat_body");
        cat_head = new GLObject(0, 10, beta.texture, "cat_head");
        
        {
            // The four quarters sit about 240 units right, left, above and below the center.
            float[] x = {0, 240.5f, 0, -239.5f};
            float[] y = {236.5f, 0, -236.5f, 0};
            for (int j=0; j<4; j++) {
                clock_ring[0][j] = new GLObject(x[j], y[j], texture2, "clock_ring_" + j);
                clock_ring[1][j] = new GLObject(x[j], y[j], texture2, "clock_ring_fantasy_" + j);
                clock_ring[2][j] = new GLObject(x[j], y[j], texture2, "clock_ring_gothic_" + j);
            }
        }
        
        clock_03 = new GLObject(243, 1, beta.texture, "clock_03");
        clock_06 = new GLObject(0, -242, beta.texture, "clock_06");
        clock_09 = new GLObject(-240, 2, beta.texture, "clock_09");
        clock_12 = new GLObject(-1, 243, beta.texture, "clock_12");
        clock_h = new GLObject(0, 64, beta.texture, "clock_h");
        clock_m = new GLObject(1, 110, beta.texture, "clock_m");
        clock_s = new GLObject(0, 109, beta.texture, "clock_s");
        clock_spade = new GLObject(0, -242, beta.texture, "clock_spade");
        clock_index = new GLObject(0, 270, beta.texture, "clock_index");
        
        {
            float[] x = {-68, 70, -67, 76};
            float[] y = {87, 77, -56, -51};
            for (int j=0; j<cloud.length; j++) {
                cloud[j] = new GLObject(x[j], y[j], beta.texture, "cloud" + j);
            }
        }
        
        stage = new GLObject(0, 0, beta.texture, "stage");
        stage_bg = new GLObject(beta.texture, "stage_bg");
        stage_pt = new GLObject(-3, -3, beta.texture, "stage_pt");
        
        for (int j=0; j<card.length; j++) {
            // Names run "card_00" to "card_26"; %1$02d zero-pads the index to two digits.
            card[j] = new GLObject(18, -183, beta.texture, String.format("card_%1$02d", j));
        }
        for (int j=0; j<rabit.length; j++) {
            rabit[j] = new GLObject(15, -216, texture3, String.format("rabit_%1$02d", j));
        }
        for (int j=0; j<alice.length; j++) {
            alice[j] = new GLObject(40, -183, texture3, String.format("alice_%1$02d", j));
        }
        for (int j=0; j<bat_a.length; j++) {
            bat_a[j] = new GLObject(0, 0, texture3, String.format("bat_a_%1$02d", j));
        }
        for (int j=0; j<bat_b.length; j++) {
            bat_b[j] = new GLObject(0, 0, texture3, String.format("bat_b_%1$02d", j));
        }
        for (int j=0; j<bat_c1.length; j++) {
            bat_c1[j] = new GLObject(0, 0, texture3, String.format("bat_c1_%1$02d", j));
        }
        for (int j=0; j<bat_c2.length; j++) {
            bat_c2[j] = new GLObject(0, 0, texture3, String.format("bat_c2_%1$02d", j));
        }
    }
    /**
     * Draws one frame back to front: backdrop, stage, rotating clouds and stage figures, the
     * flag-gated figure group, clock hands, numerals, ring and decorations, hour marks, then logo
     * and cat.
     */
    private void renderMain(GL10 gl) {
        Calendar cal = Calendar.getInstance();
        long day_now = cal.getTimeInMillis();
        // Whole hours since day_start; e.g. 73 hours elapsed gives 73, which triggers the reset
        // below.
        long day_count = (day_now - day_start) / MILLIS_OF_HOUR;
        // A negative count means the clock went back before day_start; either case writes the
        // default values, commits them and restarts the count.
        if (day_count >= 72 || day_count < 0) {
            day_start = day_now;
            
            SharedPreferences.Editor pref_edit = mPref.edit();
            
            pref_edit.putInt("color_key", 0);
            pref_edit.putString("theme_key", "0");
            pref_edit.putBoolean("synchronizecolor_key", false);
            pref_edit.putBoolean("animation_key", true);
            
            for (int i=0; i<mObject_flag.length; i++) {
                pref_edit.putBoolean("object_key" + i, true);
            }
            
            pref_edit.putString("adjust_key", "2");
            pref_edit.putString("scale_key", "3");
            
            pref_edit.commit();
        }
        // Fixed step: animation speed follows frame count, not wall time.
        float frame_time = 1.0f/30.0f;
        
        if (mAnimation) {
            anime_timer+= frame_time;
        } else {
            anime_timer = 0.0f;
        }
        
        // When color sync is off, every theme-tinted part is drawn white instead.
        int theme_color = (mColor_index == 0) ? mColor[1] : mColor[0];
        if (!mSynchronizecolor) {
            theme_color = Color.WHITE;
        }
        // Fills the whole design square with black as the backdrop, drawing beta's region at
        // caller-given size.
        drawColor(gl, beta, 0, 0, DESIGN_SIZE, DESIGN_SIZE, Color.BLACK);
        {
            // One sprite is reused four times with signed sizes to tile mirrored quadrants, so its
            // fields must be set before each draw.
            float[] x = {-125, -125, 125, 125};
            float[] y = {125, -125, 125, -125};
            float[] w = {250, 250, -250, -250};
            float[] h = {250, -250, 250, -250};
            for (int j=0; j<x.length; j++) {
                stage_bg.x = x[j];
                stage_bg.y = y[j];
                stage_bg.width = w[j];
                stage_bg.height = h[j];
                draw(gl, stage_bg, mColor[0]);
            }
        }
        draw(gl, stage_pt, mColor[1]);
        
        float stage_rot = 0;
        if (mAnimation) {
            // Post-increment: this frame uses the old angle while stage.rot gains 1 degree. With
            // animation off, stage_rot is 0 and stage.rot keeps its value, so the stage shows
            // upright and resumes from the old angle later.
            stage_rot = stage.rot++;
        }
        {
            gl.glPushMatrix();
            // Negative angle turns the clouds against the stage.
            gl.glRotatef(-stage_rot, 0, 0, 1); {// リバース
                for (int j=0; j<cloud.length; j++) {
                    draw(gl, cloud[j], mColor[2]);
                }
            }
            gl.glPopMatrix();
        }
        {
            gl.glPushMatrix();
            gl.glRotatef(stage_rot, 0, 0, 1); {
                draw(gl, stage);
            }
            gl.glPopMatrix();
            {
                gl.glPushMatrix();
                // 20 animation frames per second, wrapped by the array length; e.g. anime_timer
                // 1.5 gives 30 % 27 = frame 3.
                int frame = (int)Math.floor(anime_timer * 20.0f) % card.length;
                gl.glRotatef(32 + stage_rot, 0, 0, 1); {
                    draw(gl, card[frame]);
                }
                gl.glPopMatrix();
            }
            {
                gl.glPushMatrix();
                int frame = (int)Math.floor(anime_timer * 20.0f) % bat_a.length;
                bat_a[frame].x = 70;
                bat_a[frame].y = -108;
                // Width -31 here, against +31 for the second bat_a draw in the figure group.
                bat_a[frame].width = -31;
                gl.glRotatef(43.3f + stage_rot, 0, 0, 1); {
                    // bat_a[1].v is this copy's phase, bat_a[0].v the other's: 8 degrees per frame
                    // gives a 45-frame cycle of ±10 units. The phase advances even with animation
                    // off; only the translation is skipped.
                    float shift = getSin(bat_a[1].v+=8, 10, 0);
                    if (mAnimation) {
                        gl.glTranslatef(0, shift, 0);
                    }
                    draw(gl, bat_a[frame], Color.BLACK);
                }
                gl.glPopMatrix();
            }
            {
                gl.glPushMatrix();
                int frame = (int)Math.floor(anime_timer * 20.0f) % bat_b.length;
                bat_b[frame].x = 102;
                bat_b[frame].y = -104;
                bat_b[frame].width = -22;
                gl.glRotatef(43.3f + stage_rot, 0, 0, 1); {
                    float shift = getCos(bat_b[1].v+=8, 8, 0);
                    if (mAnimation) {
                        gl.glTranslatef(0, shift, 0);
                    }
                    draw(gl, bat_b[frame], Color.BLACK);
                }
                gl.glPopMatrix();
            }
            {
                gl.glPushMatrix();
                int frame = (int)Math.floor(anime_timer * 20.0f) % bat_c1.length;
                bat_c1[frame].x = 88;
                bat_c1[frame].y = -134;
                gl.glRotatef(74 + stage_rot, 0, 0, 1); {
                    draw(gl, bat_c1[frame], Color.BLACK);
                }
                gl.glPopMatrix();
            }
            // This group ignores stage_rot and is drawn at fixed angles.
            if (mObject_flag[1]) {
                // 0xA0 alpha is 160 of 255, giving the figure group a partly transparent tint.
                int alice_color = Color.argb(0xA0, Color.red(theme_color), Color.green(theme_color), Color.blue(theme_color));
                {
                    gl.glPushMatrix();
                    int frame = (int)Math.floor(anime_timer * 20.0f) % rabit.length;
                    gl.glRotatef(-27.5f, 0, 0, 1); {
                        draw(gl, rabit[frame], alice_color);
                    }
                    gl.glPopMatrix();
                }
                int alice_frame = (int)Math.floor(anime_timer * 20.0f) % alice.length;
                {
                    gl.glPushMatrix();
                    gl.glRotatef(13.3f, 0, 0, 1); {
                        draw(gl, alice[alice_frame], alice_color);
                    }
                    gl.glPopMatrix();
                }
                {
                    gl.glPushMatrix();
                    int frame = (int)Math.floor(anime_timer * 20.0f) % bat_c1.length;
                    // bat_c2[0].sp counts render frames on which the bat_c1 index is 0; at 20
                    // animation frames against 30 render frames, an index lasts one or two render
                    // frames.
                    if (frame == 0) {
                        bat_c2[0].sp = mAnimation ? bat_c2[0].sp+1 : 0.0f;
                    }
                    bat_c1[frame].x = 5;
                    bat_c1[frame].y = -100;
                    gl.glRotatef(20.7f, 0, 0, 1); {
                        // Resetting the phase whenever the figure loop restarts keeps this bob in
                        // step with that loop.
                        if (alice_frame == 0) {
                            bat_c1[0].v = 0.0f;
                        }
                        float shift = getCos(bat_c1[0].v+=9.21f, 3.8f, 0);
                        if (mAnimation) {
                            gl.glTranslatef(0, shift, 0);
                        }
                        // Once the counter passes 5, this sequence is hidden and the bat_c2 orbit
                        // below takes its place.
                        if (bat_c2[0].sp <= 5) {
                            draw(gl, bat_c1[frame], alice_color);
                        }
                    }
                    gl.glPopMatrix();
                }
                {
                    gl.glPushMatrix(); {
                        if (bat_c2[0].sp > 5) {
                            int frame = (int)Math.floor(anime_timer * 20.0f) % bat_c2.length;
                            bat_c2[frame].x = 2;
                            bat_c2[frame].y = -111;
                            gl.glRotatef(20.7f, 0, 0, 1); {
                                // Orbit angle grows 3 degrees per frame; it first exceeds 360
                                // after 121 frames, which resets the angle and the counter and
                                // hands back to the bat_c1 sequence.
                                bat_c2[0].v = bat_c2[0].v + 3;
                                if (bat_c2[0].v > 360.0f) {
                                    bat_c2[0].v = 0.0f;
                                    bat_c2[0].sp = 0;
                                }
                                // The +210 degree start and deviation equal to range trace a 24 by
                                // 26 ellipse centered at (24, 26); at v=0 the offset is about
                                // (3.2, 13).
                                float s_x = getCos(bat_c2[0].v+210, 24, 24);
                                float s_y = getSin(bat_c2[0].v+210, 26, 26);
                                if (mAnimation) {
                                    gl.glTranslatef(s_x, s_y, 0);
                                }
                                draw(gl, bat_c2[frame], alice_color);
                            }
                        }
                    }
                    gl.glPopMatrix();
                }
                {
                    gl.glPushMatrix();
                    int frame = (int)Math.floor(anime_timer * 20.0f) % bat_a.length;
                    bat_a[frame].x = 5;
                    bat_a[frame].y = -142;
                    bat_a[frame].width = 31;
                    gl.glRotatef(43.3f, 0, 0, 1); {
                        float shift = getSin(bat_a[0].v+=8, 10, 0);
                        if (mAnimation) {
                            gl.glTranslatef(0, shift, 0);
                        }
                        draw(gl, bat_a[frame], alice_color);
                    }
                    gl.glPopMatrix();
                }
                {
                    gl.glPushMatrix();
                    int frame = (int)Math.floor(anime_timer * 20.0f) % bat_b.length;
                    bat_b[frame].x = 23;
                    bat_b[frame].y = -136;
                    bat_b[frame].width = 22;
                    gl.glRotatef(43.3f, 0, 0, 1); {
                        float shift = getCos(bat_b[0].v+=8, 8, 0);
                        if (mAnimation) {
                            gl.glTranslatef(0, shift, 0);
                        }
                        draw(gl, bat_b[frame], alice_color);
                    }
                    gl.glPopMatrix();
                }
            }
        }
        // Same 160-alpha tint as the figure group, shared by the hands and numerals.
        int clock_color = Color.argb(0xA0, Color.red(theme_color), Color.green(theme_color), Color.blue(theme_color));
        if (mObject_flag[2]) {
            // Calendar.HOUR is 0..11. Hour hand: 30 degrees per hour plus 0.5 per minute, e.g.
            // 3:30 gives 105. Minute hand: 6 per minute plus 0.1 per second. The int casts drop
            // fractions.
            int h = cal.get(Calendar.HOUR);
            int m = cal.get(Calendar.MINUTE);
            int s = cal.get(Calendar.SECOND);
            clock_h.rot = (int)(h * 30 + m * 0.5f);
            clock_m.rot = (int)(m * 6 + s * 0.1f);
            clock_s.rot = s * 6;
            
            {
                gl.glPushMatrix();
                // glRotatef turns counterclockwise for positive angles, so angles are negated for
                // clockwise hands.
                gl.glRotatef(-clock_h.rot, 0, 0, 1); {
                    draw(gl, clock_h, clock_color);
                }
                gl.glPopMatrix();
            }
            
            {
                gl.glPushMatrix();
                gl.glRotatef(-clock_m.rot, 0, 0, 1); {
                    draw(gl, clock_m, clock_color);
                }
                gl.glPopMatrix();
            }
            
            {
                gl.glPushMatrix();
                gl.glRotatef(-clock_s.rot, 0, 0, 1); {
                    draw(gl, clock_s, clock_color);
                }
                gl.glPopMatrix();
            }
        }
        if (mObject_flag[3]) {
            draw(gl, clock_03, clock_color);
            draw(gl, clock_06, clock_color);
            draw(gl, clock_09, clock_color);
            draw(gl, clock_12, clock_color);
        }
        if (mObject_flag[5]) {
            // Four ring quarters, each with a spade at 45 + 90*i degrees that turns with the
            // stage.
            for (int i=0; i<4; i++) {
                draw(gl, clock_ring[mTheme][i], theme_color);
                
                {
                    gl.glPushMatrix();
                    gl.glRotatef(45 + stage_rot + (i * 90), 0, 0, 1); {
                        draw(gl, clock_spade, theme_color);
                    }
                    gl.glPopMatrix();
                }
            }
            // Four mirrored quads form one corner block at the upper left; the next three passes
            // shift it by -614 in y and +621 in x to fill the other corners.
            float[] x = {-445, -445, -176, -176};
            float[] y = {444, 171, 444, 171};
            float[] w = {274, 274, -274, -274};
            float[] h = {277, -277, 277, -277};
            for (int j=0; j<x.length; j++) {
                deco[mTheme].x = x[j];
                deco[mTheme].y = y[j];
                deco[mTheme].width = w[j];
                deco[mTheme].height = h[j];
                draw(gl, deco[mTheme], theme_color);
            }
            for (int j=0; j<x.length; j++) {
                deco[mTheme].x = x[j];
                deco[mTheme].y = y[j]-614;
                deco[mTheme].width = w[j];
                deco[mTheme].height = h[j];
                draw(gl, deco[mTheme], theme_color);
            }
            for (int j=0; j<x.length; j++) {
                deco[mTheme].x = x[j]+621;
                deco[mTheme].y = y[j];
                deco[mTheme].width = w[j];
                deco[mTheme].height = h[j];
                draw(gl, deco[mTheme], theme_color);
            }
            for (int j=0; j<x.length; j++) {
                deco[mTheme].x = x[j]+621;
                deco[mTheme].y = y[j]-614;
                deco[mTheme].width = w[j];
                deco[mTheme].height = h[j];
                draw(gl, deco[mTheme], theme_color);
            }
        }
        if (mObject_flag[4]) {
            for (int i=0; i<12; i++) {
                gl.glPushMatrix();
                gl.glRotatef(i * 30, 0, 0, 1); {
                    // Marks at multiples of 90 degrees are skipped while the numerals are shown,
                    // since those sit at the same positions.
                    if (i%3 != 0 || !mObject_flag[3]) {
                        draw(gl, clock_index, theme_color);
                    }
                }
                gl.glPopMatrix();
            }
        }
        if (mObject_flag[0]) {
            draw(gl, logo, theme_color);
            // Switches to plain alpha blending so the tint's alpha fades the cat; onDrawFrame sets
            // GL_ONE source blending again at the start of each frame.
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            // Cat timer in seconds: hidden for the first 7, from 7 to 12 alpha climbs 30 per frame
            // (0 reaches the 255 cap in 9 frames), then falls 30 per frame, and hitting 0 restarts
            // the timer.
            cat_body.sp = mAnimation ? cat_body.sp+frame_time : 0.0f;
            if (cat_body.sp > 7) {
                if (cat_body.sp < 12) {
                    if (cat_body.a < 255) {
                        cat_body.a+= 30;
                    }
                    if (cat_body.a > 255) {
                        cat_body.a = 255;
                    }
                } else {
                    if (cat_body.a > 0) {
                        cat_body.a-= 30;
                    }
                    if (cat_body.a < 0) {
                        cat_body.a = 0;
                        cat_body.sp = 0.0f;
                    }
                }
                
                {
                    gl.glPushMatrix();
                    // Translates to the pivot before rotating; the tail swings ±10 degrees and the
                    // head ±20, each over 60 frames at 6 degrees per frame.
                    gl.glTranslatef(28, 434, 0); {
                        cat_tail.rot = getSin(cat_tail.v+=6, 10, 0);
                        gl.glRotatef(cat_tail.rot, 0, 0, 1); {
                            draw(gl, cat_tail, Color.argb((int)cat_body.a, Color.red(theme_color), Color.green(theme_color), Color.blue(theme_color)));
                        }
                    }
                    gl.glPopMatrix();
                }
                draw(gl, cat_body, Color.argb((int)cat_body.a, Color.red(theme_color), Color.green(theme_color), Color.blue(theme_color)));
                {
                    gl.glPushMatrix();
                    gl.glTranslatef(-28, 418, 0); {
                        cat_head.rot = getSin(cat_head.v+=6, 20, 0);
                        gl.glRotatef(cat_head.rot, 0, 0, 1); {
                            draw(gl, cat_head, Color.argb((int)cat_body.a, Color.red(theme_color), Color.green(theme_color), Color.blue(theme_color)));
                        }
                    }
                    gl.glPopMatrix();
                }
            }
        }
    }

    /**
     * Builds the projection from the current surface size, slide and shift, scales the design to
     * fill the screen, draws the scene, then sleeps to hold the frame rate.
     */
    public void onDrawFrame(GL10 gl) {
        // E.g. maxDisp 1920 gives a 1920-unit-wide projection; mAdjust 0.02 shifts it up by 38.4
        // units.
        float baseSize = maxDisp * 0.5f;
        float shiftY = maxDisp * mAdjust;
        easingDisp(0.2f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT); //clear background
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Near and far are 0.5 and -0.5, so the flat sprites at z 0 fall inside the depth range.
        gl.glOrthof(-baseSize + dispSlide_now, baseSize + dispSlide_now, -baseSize + shiftY, baseSize + shiftY, 0.5f, -0.5f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // E.g. 1080x1920: x scale 1.777*1.875 and y scale 1.0*1.875 at mScale 1, undoing the
        // squeeze of a square projection on a non-square viewport.
        gl.glScalef(dispScaleX * dispScale * mScale, dispScaleY * dispScale * mScale, 1.0f); // 画面いっぱいになるようにスケーリング
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        {
            renderMain(gl);
        }
        try {
            // An interrupted sleep is only printed and the frame still finishes.
            TimeUnit.NANOSECONDS.sleep(fpsM.state());
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Moves dispSlide_now a rate fraction of the remaining gap, at least 1 unit, without
     * overshooting; e.g. 0 toward 100 at 0.2 goes 20, 36, 48.8, and once the gap is under 5 it
     * steps by 1.
     */
    private void easingDisp(float rate) {
        float n = dispSlide_now;
        float e = dispSlide_end;
        if (n < e) {
            n += ((e - n) * rate < 1) ? 1 : (e - n) * rate;
            n = (n > e) ? e : n;
        } else if (n > e) {
            n -= ((n - e) * rate < 1) ? 1 : (n - e) * rate;
            n = (n < e) ? e : n;
        }
        dispSlide_now = n;
    }
    
    /**
     * Returns the current Configuration.orientation value, read fresh each call.
     */
    public int getOrientation() {
        Configuration conf = mContext.getResources().getConfiguration();
        return conf.orientation;
    }
    
    /**
     * angle is in degrees, range is the amplitude and deviation is added after scaling.
     */
    public float getSin(float angle, float range, float deviation) {
        return (float)(Math.sin(DEG_TO_RAD * angle) * range + deviation);
    }
    public float getCos(float angle, float range, float deviation) {
        return (float)(Math.cos(DEG_TO_RAD * angle) * range + deviation);
    }
    
    /**
     * White tint, so the texture shows its own colors.
     */
    private void draw(GL10 gl, GLObject obj) {
        draw(gl, obj, Color.WHITE);
    }

    private void draw(GL10 gl, GLObject obj, int color) {
        GraphicUtil.drawTexture(gl, obj.x, obj.y, obj.width, obj.height, obj.texture, obj.uv, color);
    }
    /**
     * Draws obj's texture region at caller-given position and size, leaving obj's own fields
     * unchanged.
     */
    private void drawColor(GL10 gl, GLObject obj, float x, float y, float w, float h, int color) {
        GraphicUtil.drawTexture(gl, x, y, w, h, obj.texture, obj.uv, color);
    }

    /**
     * Runs on every size change, including rotation, and recomputes all display scale fields from
     * the new size.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        mWidth = width;
        maxDisp = (width > height) ? width : height;
        dispScale = (float)maxDisp/DESIGN_SIZE;
        dispScaleX = (float)maxDisp/width;
        dispScaleY = (float)maxDisp/height;
        dispSlide_end = (maxDisp-mWidth)*xOffset*dispScaleX;
        gl.glClearColor(0, 0, 0, 1.0f);
        gl.glViewport(0, 0, width, height);
        // Stores the GL handle in the shared Global field.
        Global.gl = gl;
    }


    /**
     * Loads textures and builds sprites anew each time a surface is created, then sets the GL
     * state; the blend function itself is set per frame.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        loadTextures(gl);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,GL10.GL_FASTEST);
        gl.glShadeModel(GL10.GL_FLAT);
        gl.glEnable(GL10.GL_BLEND);
    }
    
    /**
     * On an orientation change the slide jumps straight to its target and the new orientation is
     * recorded; otherwise only the target is recomputed, and easingDisp closes the gap over later
     * frames.
     */
    public void setParallax(float x) {
        x = xOffset = 0;
        if (getOrientation() != mOrient) {
            dispSlide_now = dispSlide_end;
            mOrient = getOrientation();
        } else {
            dispSlide_end = (maxDisp-mWidth)*x*dispScaleX;
        }
    }
    
    /**
     * Restarts the 72-hour count and reloads every field; color_key outside 0..6 throws
     * ArrayIndexOutOfBoundsException, and non-numeric string values make parseInt throw
     * NumberFormatException.
     */
    public void setPreferences(SharedPreferences prefs, String key) {
        Calendar cal = Calendar.getInstance();
        day_start = cal.getTimeInMillis();
        
        int color_key = prefs.getInt("color_key", 0);
        int[][] color = {
                {0xFF0051A2, 0xFF3399FF, 0xFF9DCEFF},
                {0xFFCE0034, 0xFF8C0023, 0xFFE10038},
                {0xFFFFCC33, 0xFFFF9900, 0xFFFFCC33},
                {0xFF009F9F, 0xFF003333, 0xFF009F9F},
                {0xFF8F64F4, 0xFF670CEF, 0xFF8F64F4},
                {0xFFFFCCCC, 0xFFFF9999, 0xFFFFCCCC},
                {0xFFFF99CC, 0xFFFF3366, 0xFFFF9BCD}
        };
        // Replaces mColor with a three-element row, so only indices 0..2 are valid afterwards.
        mColor = color[color_key];
        mColor_index = color_key;
        
        for (int i=0; i<mObject_flag.length; i++) {
            mObject_flag[i] = prefs.getBoolean("object_key" + i, true);
        }
        
        // Stored as a string; values outside 0..2 would fail later when renderMain indexes deco
        // and clock_ring.
        mTheme = Integer.parseInt(prefs.getString("theme_key", "0"));
        
        mSynchronizecolor = prefs.getBoolean("synchronizecolor_key", false);
        mAnimation = prefs.getBoolean("animation_key", true);
        
        int adjust = Integer.parseInt(prefs.getString("adjust_key", "2"));
        int scale = Integer.parseInt(prefs.getString("scale_key", "3"));
        
        // Values 0..4 map to -0.04..0.04 in 0.02 steps; any other value means no shift.
        switch (adjust) {
        case 0:
            mAdjust = -0.04f;
            break;
        case 1:
            mAdjust = -0.02f;
            break;
        case 2:
            mAdjust = 0.0f;
            break;
        case 3:
            mAdjust = 0.02f;
            break;
        case 4:
            mAdjust = 0.04f;
            break;
        default:
            mAdjust = 0.0f;
            break;
        }
        
        // Values 0..6 map to zoom 0.8..1.2 with 1.0 at 3; any other value keeps 1.0.
        switch(scale) {
        case 0:
            mScale = 0.8f;
            break;
        case 1:
            mScale = 0.9f;
            break;
        case 2:
            mScale = 0.95f;
            break;
        case 3:
            mScale = 1.0f;
            break;
        case 4:
            mScale = 1.05f;
            break;
        case 5:
            mScale = 1.1f;
            break;
        case 6:
            mScale = 1.2f;
            break;
        default:
            mScale = 1.0f;
            break;
        }
    }
}
