/*
 * Runs an OpenGL ES live wallpaper in which each engine sends all EGL setup, drawing, renderer
 * updates and teardown to one single-thread executor, so they run in submission order on the
 * thread that made the EGL context current. Surface creation builds the display, context, window
 * surface and GLRenderer, then applies the stored preferences. Size changes, scroll offsets and
 * preference edits are queued as commands that call the renderer. Surface destruction frees
 * textures and the EGL objects. Drawing is a task that queues itself again after each frame while
 * the wallpaper is visible.
 */
package milk.palette.plus.fairytale.alice_free;

import android.content.SharedPreferences;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class Wallpaper extends WallpaperService {

    /**
     * Name of the preferences file each engine reads at surface creation and watches for changes.
     */
    public static final String SHARED_PREFS_NAME = "milk.palette.plus.fairytale.alice_free";

    public Engine onCreateEngine() {
        return new MyEngine();
    }

    private class MyEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

    	/**
    	 * Written by the visibility and teardown callbacks; drawCommand reads it after each frame
    	 * to decide whether to queue the next one.
    	 */
    	private boolean isVisible = false;

    	SharedPreferences mPref;
        /**
         * Its single worker runs tasks in submission order, so surfaceCreatedCommand finishes
         * before any later draw, resize or offset command touches glRenderer or gl.
         */
        private ExecutorService executor;
        private EGL10 egl;
    	private EGLContext glc;
    	private EGLDisplay glDisplay;
    	private EGLSurface glSurface;
    	private GL10 gl;
        private GLRenderer glRenderer;
        private Runnable drawCommand;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            // Init Shared Preferences
            mPref = Wallpaper.this.getSharedPreferences(Wallpaper.SHARED_PREFS_NAME, MODE_PRIVATE);
            mPref.registerOnSharedPreferenceChangeListener(this);

            // Single thread executor for engine operation
            executor = Executors.newSingleThreadExecutor();

            // Drawing loop; stops when hidden or the EGL context is lost
            drawCommand =new Runnable() {
				// Queueing the next frame as a new task, instead of looping here, lets offset,
				// resize and preference commands run between frames on the same thread.
				public void run() {
	        		glRenderer.onDrawFrame(gl);
	        		egl.eglSwapBuffers(glDisplay, glSurface);
	        		if (isVisible && egl.eglGetError() != EGL11.EGL_CONTEXT_LOST) {
	        			executor.execute(drawCommand);
	        		}
				}
        	};
        }

        @Override
        public void onDestroy() {
        	isVisible = false;
        	mPref.unregisterOnSharedPreferenceChangeListener(this);
        	// shutdown lets tasks already queued, such as a pending teardown, still run, but
        	// rejects any submitted afterwards.
        	executor.shutdown();
        	super.onDestroy();
        }

        @Override
        public void onSurfaceCreated(final SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            Runnable surfaceCreatedCommand = new Runnable() {
    			public void run() {
    				egl =(EGL10) EGLContext.getEGL();
    				glDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    				int[] version =new int[2];
    				egl.eglInitialize(glDisplay, version);
    				// Requests an 8-bit stencil buffer; only the first matching config returned is
    				// used.
    				int[] configSpec ={EGL10.EGL_STENCIL_SIZE, 8, EGL10.EGL_NONE};
    				EGLConfig[] configs =new EGLConfig[1];
    				int[] numConfig =new int[1];
    				egl.eglChooseConfig(glDisplay, configSpec, configs, 1, numConfig);
    				EGLConfig config = configs[0];
    				glc = egl.eglCreateContext(glDisplay, config, EGL10.EGL_NO_CONTEXT,null);
    				glSurface = egl.eglCreateWindowSurface(glDisplay, config, holder, null);
    				// Binds the context to this executor thread, which is why every later GL call
    				// is sent through the executor.
    				egl.eglMakeCurrent(glDisplay, glSurface, glSurface, glc);
    				gl = (GL10)glc.getGL();
    				glRenderer = new GLRenderer(Wallpaper.this);
    				glRenderer.onSurfaceCreated(gl, config);
    				
    				// Apply the stored preferences to the new renderer
    				glRenderer.setPreferences(mPref, null);
    			}
        	};
            executor.execute(surfaceCreatedCommand);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            isVisible = false;
            Runnable surfaceDestroyedCommand = new Runnable() {
    			public void run() {
    				// Textures are deleted while the context is still current, before it is
    				// unbound and destroyed below.
    				TextureManager.deleteAll(Global.gl);
    				egl.eglMakeCurrent(glDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
    				egl.eglDestroySurface(glDisplay, glSurface);
    				egl.eglDestroyContext(glDisplay, glc);
    				egl.eglTerminate(glDisplay);
    			}
        	};
            executor.execute(surfaceDestroyedCommand);
			// The teardown is only queued, so this call returns before the EGL objects are
			// released.
			super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
            super.onSurfaceChanged(holder, format, width, height);
			Runnable surfaceChangedCommand = new Runnable() {
				public void run() {
					glRenderer.onSurfaceChanged(gl, width, height);
				}
			};
            // width and height are captured as final so the queued task uses the sizes from this
            // callback.
            executor.execute(surfaceChangedCommand);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            isVisible = visible;
            if(visible) {
            	executor.execute(drawCommand);
            }
        }

        @Override
        public void onOffsetsChanged(
                final float xOffset, final float yOffset,
                final float xOffsetStep, final float yOffsetStep,
                final int xPixelOffset, final int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            Runnable offsetsChangedCommand = new Runnable() {
    			public void run() {
    			    // A step of zero means the host reports no scroll pages, so the parallax keeps
    			    // its last value. Otherwise the 0..1 offset is centred, e.g. 0.5 gives 0 and
    			    // 1.0 gives 0.5.
    			    if(xOffsetStep != 0.0f){
    			    	glRenderer.setParallax(xOffset - 0.5f);
    			    }
    			}
            };
            executor.execute(offsetsChangedCommand);
        }

        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
            // On the render thread; before the surface there is no renderer yet, and
            // surfaceCreatedCommand reads the stored values itself.
            executor.execute(new Runnable() {
                public void run() {
                    if (glRenderer != null) {
                        glRenderer.setPreferences(sharedPreferences, key);
                    }
                }
            });
        }
    }
}
