/*
 * Stand-in for the device's EGL and GL, on the test class path only (stubs/): this machine has no
 * EGL or GL. getEGL() hands out a display, a config, a context and a window surface; the context's
 * GL10 renders nothing but records each EGL and GL call with its arguments (arrays and buffers by
 * their contents), grouped into frames at eglSwapBuffers, for the run and the tests to read.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public abstract class EGLContext {
    /** Every frame swapped so far: its calls, one a line, ending with eglSwapBuffers. */
    public static final List<List<String>> frames = new CopyOnWriteArrayList<List<String>>();
    /** The calls made since the last swap. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /** Marks the context lost: eglGetError then answers EGL_CONTEXT_LOST. */
    public static volatile boolean lost;
    private static int textureNames;

    private static final Object gl = proxy(GL10.class);
    private static final Object egl = proxy(EGL10.class);

    public static EGL getEGL() {
        return (EGL) egl;
    }

    public abstract GL getGL();

    static EGLContext create() {
        return new EGLContext() {
            public GL getGL() {
                return (GL) gl;
            }
        };
    }

    private static Object proxy(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, EGLContext::call);
    }

    private static synchronized Object call(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; args != null && i < args.length; i++) {
            line.append(i > 0 ? ", " : "").append(format(args[i]));
        }
        calls.add(line.append(')').toString());
        switch (name) {
        case "eglGetDisplay":
            return new EGLDisplay() {};
        case "eglChooseConfig":
            ((EGLConfig[]) args[2])[0] = new EGLConfig() {};
            ((int[]) args[4])[0] = 1;
            return true;
        case "eglCreateContext":
            return create();
        case "eglCreateWindowSurface":
            return new EGLSurface() {};
        case "eglGetError":
            return lost ? EGL11.EGL_CONTEXT_LOST : 0x3000;
        case "eglSwapBuffers":
            frames.add(new ArrayList<String>(calls));
            calls.clear();
            return true;
        case "glGenTextures":
            for (int i = 0; i < (Integer) args[0]; i++) {
                ((int[]) args[1])[(Integer) args[2] + i] = ++textureNames;
            }
            return null;
        default:
            return method.getReturnType() == boolean.class ? true : null;
        }
    }

    private static String format(Object arg) {
        if (arg instanceof FloatBuffer) {
            FloatBuffer buffer = ((FloatBuffer) arg).duplicate();
            float[] values = new float[buffer.limit()];
            buffer.position(0);
            buffer.get(values);
            return Arrays.toString(values);
        }
        if (arg instanceof int[]) {
            return Arrays.toString((int[]) arg);
        }
        if (arg instanceof float[]) {
            return Arrays.toString((float[]) arg);
        }
        if (arg != null && arg.getClass().isArray()) {
            return Arrays.toString((Object[]) arg);
        }
        return String.valueOf(arg);
    }
}
