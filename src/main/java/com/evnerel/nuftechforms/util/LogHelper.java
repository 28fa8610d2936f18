/*
 * Sends log messages to Android logcat and, when enabled, to Bugfender, funnelling every info,
 * warning and severe overload into one private log method. Overloads fill in missing arguments
 * with null. Each level then picks its own default for Bugfender: info stays local, while warning
 * and severe are sent. A null tag is replaced by the simple class name of the caller, found by
 * walking the current stack trace.
 */
package com.evnerel.nuftechforms.util;

import android.util.Log;

import com.bugfender.sdk.Bugfender;
import com.bugfender.sdk.LogLevel;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class LogHelper {

    public static void debug(String TAG, String Message) {
        debug(TAG, Message, null);
    }

    public static void debug(String TAG, String Message, Exception ex) {
        debug(TAG, Message, ex, null);
    }

    public static void debug(String TAG, String Message, Exception ex, Boolean sendToBugFender) {
    }

    public static void logDebug(String message) {
    }

    public static void info(String message) {
        info(null, message, null, null);
    }

    public static void info(String TAG, String Message) {
        info(TAG, Message, null, null);
    }

    public static void info(String TAG, String Message, Throwable ex) {
        info(TAG, Message, ex, null);
    }

    public static void info(String TAG, String Message, Boolean sendToBugFender) {
        info(TAG, Message, null, sendToBugFender);
    }

    /**
     * Info messages go only to logcat unless the caller passes true.
     */
    public static void info(String TAG, String Message, Throwable ex, Boolean sendToBugFender) {

        if (sendToBugFender == null) {
            sendToBugFender = false;
        }
        log(LogLevel.Info, TAG, Message, ex, sendToBugFender);
    }

    public static void warning(String message, Throwable throwable) {
        warning(null, message, throwable, null);
    }

    public static void warning(String TAG, String Message) {
        warning(TAG, Message, null, null);
    }

    public static void warning(String TAG, String Message, Boolean sendToBugFender) {
        warning(TAG, Message, null, sendToBugFender);
    }

    public static void warning(String TAG, String Message, Throwable ex) {
        warning(TAG, Message, ex, null);
    }

    /**
     * Warnings go to Bugfender unless the caller passes false explicitly.
     */
    public static void warning(String TAG, String Message, Throwable ex, Boolean sendToBugFender) {

        if (sendToBugFender == null) {
            sendToBugFender = true;
        }
        log(LogLevel.Warning, TAG, Message, ex, sendToBugFender);
    }

    public static void severe(String TAG, String Message) {
        severe(TAG, Message, null);
    }

    public static void severe(String TAG, String Message, Throwable ex) {
        severe(TAG, Message, ex, null);
    }

    /**
     * Errors go to Bugfender unless the caller passes false explicitly.
     */
    public static void severe(String TAG, String Message, Throwable ex, Boolean sendToBugFender) {

        if (sendToBugFender == null) {
            sendToBugFender = true;
        }
        log(LogLevel.Error, TAG, Message, ex, sendToBugFender);
    }

    private static void log(LogLevel logLevel, String TAG, String Message, Throwable ex, Boolean sendToBugFender) {

        if (TAG == null) {
            TAG = findTag();
        }

        // Logcat receives the plain message with the throwable passed separately. Bugfender
        // receives one string holding the message, the exception message and the full stack trace.
        String MessageAsString = "";
        if (ex != null) {
            MessageAsString = Message + " : " + ex.getMessage() + " : " + ExceptionUtils.getStackTrace(ex);
        } else {
            MessageAsString = Message;
        }

        // Error and Fatal both map to Log.e, because logcat has no separate fatal call here.
        switch (logLevel) {
            case Error:
                Log.e(TAG, Message, ex);
                break;
            case Fatal:
                Log.e(TAG, Message, ex);
                break;
            case Warning:
                Log.w(TAG, Message, ex);
                break;
            case Info:
                Log.i(TAG, Message, ex);
                break;
            case Debug:
                Log.d(TAG, Message, ex);
                break;
            case Trace:
                Log.v(TAG, Message, ex);
                break;
        }

        // Bugfender keeps a distinct fatal level, so Fatal uses Bugfender.f.
        if (sendToBugFender) {
            switch (logLevel) {
                case Error:
                    Bugfender.e(TAG, MessageAsString);
                    break;
                case Fatal:
                    Bugfender.f(TAG, MessageAsString);
                    break;
                case Warning:
                    Bugfender.w(TAG, MessageAsString);
                    break;
                case Info:
                    Bugfender.i(TAG, MessageAsString);
                    break;
                case Debug:
                    Bugfender.d(TAG, MessageAsString);
                    break;
                case Trace:
                    Bugfender.t(TAG, MessageAsString);
                    break;
            }
        }
    }

    /**
     * Example: a call from the anonymous listener inside LocationManager finds the frame class
     * "com.evnerel.nuftechforms.util.LocationManager$1" and returns "LocationManager$1".
     */
    private static String findTag() {
        try {
            // The first frame outside this class is the caller, whichever overload it used.
            String className = null;
            for (StackTraceElement frame : new Exception().getStackTrace()) {
                if (!frame.getClassName().equals(LogHelper.class.getName())) {
                    className = frame.getClassName();
                    break;
                }
            }
            // When no outside frame is found, className stays null and split throws, which leads
            // to the fallback tag below.
            String[] array = className.split("\\.");
            return array[array.length-1];
        } catch (Exception ex) {
            // Used when no frame lies outside this class.
            return "RuggedData";
        }
    }
}
