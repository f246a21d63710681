package com.lorbevan.alcarerapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs a test under Robolectric with the backend stand-in up on the ports the app's settings name.
 * The backend runs in a class loader of its own, away from the app's Android-only logging, and all
 * tests share the one server.
 */
public class BackendTestRunner extends RobolectricTestRunner {

    /** Loaded outside the sandbox, so the runner and the tests see the same server. */
    public static class Holder {
        public static Object server;
    }

    public BackendTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        synchronized (Holder.class) {
            if (Holder.server == null) {
                try {
                    List<URL> urls = new ArrayList<>();
                    String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
                    for (String entry : classPath.split(File.pathSeparator)) {
                        if (!entry.endsWith("target" + File.separator + "classes")) {
                            urls.add(new File(entry).toURI().toURL());
                        }
                    }
                    ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
                    Method start = loader.loadClass("stubs.backend.BackendServer").getMethod("start");
                    // another test run on this machine may hold the ports for a while
                    for (long end = System.currentTimeMillis() + 900000; Holder.server == null; Thread.sleep(2000)) {
                        try {
                            Holder.server = start.invoke(null);
                        } catch (InvocationTargetException e) {
                            if (System.currentTimeMillis() > end || !String.valueOf(e.getCause()).contains("BindException")) {
                                throw e;
                            }
                        }
                    }
                } catch (Exception e) {
                    throw new InitializationError(e);
                }
            }
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(Holder.class)
                .build();
    }

    /**
     * Screens of earlier tests stay registered with the process-wide LocalBroadcastManager and would
     * hear this test's MQTT broadcasts: each test starts with a fresh one.
     */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Field instance = sandbox.getRobolectricClassLoader()
                .loadClass("androidx.localbroadcastmanager.content.LocalBroadcastManager").getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /** Calls one of the backend's test methods (reset, publish, raiseAlarm, expireToken). */
    public static Object backend(String name, Object... args) {
        try {
            for (Method method : Holder.server.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    return method.invoke(Holder.server, args);
                }
            }
            throw new IllegalArgumentException(name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, where the app's HTTP and MQTT answers arrive, until done holds. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
