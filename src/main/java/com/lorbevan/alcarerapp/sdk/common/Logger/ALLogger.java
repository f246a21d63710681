/*
 * Static logging facade over SLF4J: each call looks up the logger named by the tag and writes at
 * the matching level, and errors also carry a marker. resetBBLoggers rebuilds the logback
 * configuration at runtime from a bundled asset and keeps the context's listeners across the
 * reset.
 */
package com.lorbevan.alcarerapp.sdk.common.Logger;

import android.content.Context;
import android.content.res.AssetManager;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.LoggerContextListener;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

public class ALLogger {

    public static void trace(String tag, String text){
        LoggerFactory.getLogger(tag).trace(text);
    }

    public static void debug(String tag, String text){
        LoggerFactory.getLogger(tag).debug(text);
    }

    public static void info(String tag, String text){
        LoggerFactory.getLogger(tag).info(text);
    }

    public static void warn(String tag, String text){
        LoggerFactory.getLogger(tag).warn(text);
    }

    /**
     * Both error overloads attach the NOTIFY_ADMIN marker, which logback configuration can match
     * to handle errors separately; the other levels log without a marker.
     */
    public static void error(String tag, String text) {
        LoggerFactory.getLogger(tag).error(MarkerFactory.getMarker("NOTIFY_ADMIN"), text);
    }

    public static void error(String tag, String text, Throwable ex) {
        LoggerFactory.getLogger(tag).error(MarkerFactory.getMarker("NOTIFY_ADMIN"), text, ex);
    }

    public static void resetBBLoggers(Context context)
    {
        // assume SLF4J is bound to logback
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Listeners are copied before reset, which can drop them from the context, so they can be
        // added back once the new configuration has loaded.
        List<LoggerContextListener> loggerContextListeners = loggerContext.getCopyOfListenerList();
        // reset the LoggerContext
        loggerContext.reset();

        // reconfigure the freshly reset LoggerContext from the bundled asset and restore its listeners
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(loggerContext);
        try {
            AssetManager assetManager = context.getAssets();
            try (InputStream in = assetManager.open("config/logger.xml")) {
                configurator.doConfigure(in);
            }

            // Runs only after doConfigure succeeds; if the asset is missing or invalid, the
            // exception skips this loop and the context stays reset without the saved listeners.
            for (LoggerContextListener listener : loggerContextListeners) {
                loggerContext.addListener(listener);
            }
        }
        catch (JoranException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
