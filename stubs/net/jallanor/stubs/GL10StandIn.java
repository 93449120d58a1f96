/*
 * Stand-in for the device's OpenGL ES 1.x (javax.microedition.khronos.opengles.GL10), which Robolectric lacks: there is
 * no EGL context or surface here, so GLSurfaceView never calls its Renderer. Not a renderer: getGL() is a GL10 that
 * takes each call and keeps it, by name and arguments (arrays and buffers as their floats or ints), so that a caller
 * can drive a Renderer's onSurfaceCreated, onSurfaceChanged and onDrawFrame through the real render code and read what
 * it asked of GL. As GL does, glGenTextures hands out new texture names (1, 2, ...) and a null array or buffer argument
 * throws IllegalArgumentException; every other call returns 0, false or null.
 */
package net.jallanor.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public final class GL10StandIn implements InvocationHandler {
    private final GL10 mGL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, this);
    private final List<String> mCalls = new ArrayList<>();
    private int mNextTexture = 1;

    public GL10 getGL() {
        return mGL;
    }

    /** The calls so far, each as "name(arg, ...)", oldest first. */
    public synchronized List<String> getCalls() {
        return new ArrayList<>(mCalls);
    }

    public synchronized void clearCalls() {
        mCalls.clear();
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("equals") ? proxy == args[0]
                    : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "GL10StandIn";
        }
        StringBuilder call = new StringBuilder(method.getName()).append('(');
        for (int i = 0; args != null && i < args.length; i++) {
            Object a = args[i];
            if (a == null && !method.getParameterTypes()[i].isPrimitive()) {
                throw new IllegalArgumentException(method.getName() + ": argument " + i + " == null");
            }
            call.append(i > 0 ? ", " : "").append(text(a));
        }
        mCalls.add(call.append(')').toString());
        if (method.getName().equals("glGenTextures") && args[1] instanceof int[]) {
            int[] names = (int[]) args[1];
            for (int i = 0; i < (Integer) args[0]; i++) {
                names[(Integer) args[2] + i] = mNextTexture++;
            }
        }
        Class<?> r = method.getReturnType();
        return r == int.class ? 0 : r == boolean.class ? false : null;
    }

    private static String text(Object a) {
        if (a instanceof float[]) {
            return Arrays.toString((float[]) a);
        } else if (a instanceof int[]) {
            return Arrays.toString((int[]) a);
        } else if (a instanceof FloatBuffer) {
            FloatBuffer b = ((FloatBuffer) a).duplicate();
            float[] f = new float[b.remaining()];
            b.get(f);
            return Arrays.toString(f);
        } else if (a instanceof IntBuffer) {
            IntBuffer b = ((IntBuffer) a).duplicate();
            int[] n = new int[b.remaining()];
            b.get(n);
            return Arrays.toString(n);
        } else if (a instanceof Buffer) {
            return a.getClass().getSimpleName();
        }
        return String.valueOf(a);
    }
}
