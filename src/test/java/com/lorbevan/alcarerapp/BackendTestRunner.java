package com.lorbevan.alcarerapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;
import com.lorbevan.alcarerapp.sdk.connection.RestClient;
import com.somsakelect.android.mqtt.MqttAndroidClient;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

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
                    ClassLoader loader = BackendServer.withoutAppClasses(BackendTestRunner.class.getClassLoader());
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

    /** Ends what the test left running before the next one is set up (see {@link #endLeftovers}). */
    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(BackendTestRunner.class.getName())
                    .getMethod("endLeftovers").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        } finally {
            super.afterTest(method, bootstrappedMethod);
        }
    }

    /** MQTT services of the running test, made bindable by {@link #bindable}. */
    private static final List<MQTTService> services = new ArrayList<>();

    /** Lets the app's screens bind to the service, as the system would, until the test ends. */
    public static void bindable(MQTTService service) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MQTTService.class), new MQTTService.LocalBinder<>(service));
        services.add(service);
    }

    /**
     * No answer or message of a test reaches the next: its REST requests still out are cancelled (Volley
     * delivers no cancelled request) and its MQTT clients are taken off the broker before the main
     * looper is cleared.
     */
    public static void endLeftovers() throws Exception {
        RestClient.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().cancelAll(request -> true);
        Field field = MQTTService.class.getDeclaredField("mqttClient");
        field.setAccessible(true);
        for (MQTTService service : services) {
            MqttAndroidClient client = (MqttAndroidClient) field.get(service);
            if (client != null && client.isConnected()) {
                client.disconnect().waitForCompletion(5000);
            }
        }
        services.clear();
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
