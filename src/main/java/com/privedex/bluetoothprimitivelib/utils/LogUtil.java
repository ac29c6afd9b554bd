/*
 * A thin level filter over android.util.Log: each level has one overload that takes a caller tag
 * and one that builds a tag from the calling class, method and line, read off the stack trace. A
 * call is written only when LogLevel is at or below that call's level, and empty messages are
 * replaced with a fixed placeholder.
 */
package com.privedex.bluetoothprimitivelib.utils;

import android.text.TextUtils;
import android.util.Log;

public class LogUtil {

    /**
     * Levels rise from VERBOSE to ERROR; NOLOG sits above ERROR, so setting LogLevel to it lets no
     * call through.
     */
    public static final int LOG_LEVEL_VERBOSE = 1;
    public static final int LOG_LEVEL_DEBUG = 2;
    public static final int LOG_LEVEL_INFO = 3;
    public static final int LOG_LEVEL_WARN = 4;
    public static final int LOG_LEVEL_ERROR = 5;
    public static final int LOG_LEVEL_NOLOG = 6;

    private static final String TAG = "wade";
    /**
     * Starts at VERBOSE, so every level is written.
     */
    private static int LogLevel = LOG_LEVEL_VERBOSE;

    public static void v(String tag, String msg) {
        if (LogLevel <= LOG_LEVEL_VERBOSE) {
            // StringUtil.isEmpty treats null, "" and a single space alike, so each of them logs
            // the placeholder text instead.
            Log.v(tag, StringUtil.isEmpty(msg) ? "msg is null!!!" : msg);
        }
    }

    public static void v(String msg) {
        if (LogLevel <= LOG_LEVEL_VERBOSE) {
            Log.v(generateTag(), StringUtil.isEmpty(msg) ? "msg is null!!!" : msg);
        }
    }

    public static void d(String tag, String msg) {
        if (LogLevel <= LOG_LEVEL_DEBUG) {
            Log.d(tag, StringUtil.isEmpty(msg) ? "msg is null!!!" : msg);
        }
    }

    public static void d(String msg) {
        if (LogLevel <= LOG_LEVEL_DEBUG) {
            Log.d(generateTag(), StringUtil.isEmpty(msg) ? "msg is null!!!" : msg);
        }
    }

    public static void i(String tag, String msg) {
        if (LogLevel <= LOG_LEVEL_INFO) {
            Log.i(tag, StringUtil.isEmpty(msg) ? "msg is null!!!" : msg);
        }
    }

    public static void i(String msg) {
        if (LogLevel <= LOG_LEVEL_INFO) {
            Log.i(generateTag(), StringUtil.isEmpty(msg) ? "msg is null!!!" : msg);
        }
    }

    public static void w(String tag, String msg) {
        if (LogLevel <= LOG_LEVEL_WARN) {
            Log.w(tag, StringUtil.isEmpty(msg) ? "msg is null!!!" : msg);
        }
    }

    public static void w(String msg) {
        if (LogLevel <= LOG_LEVEL_WARN) {
            Log.w(generateTag(), StringUtil.isEmpty(msg) ? "msg is null!!!" : msg);
        }
    }

    public static void e(String tag, String msg) {
        if (LogLevel <= LOG_LEVEL_ERROR) {
            Log.e(tag, StringUtil.isEmpty(msg) ? "msg is null!!!" : msg);
        }
    }

    public static void e(String msg) {
        if (LogLevel <= LOG_LEVEL_ERROR) {
            Log.e(generateTag(), StringUtil.isEmpty(msg) ? "msg is null!!!" : msg);
        }
    }

    private static String generateTag() {
        // The caller is the first frame after the LogUtil frames; how many frames come before
        // them (getStackTrace and the runtime's own) differs between Android and the JVM.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int index = 0;
        // Only frames of this exact class are skipped, so a wrapper class between the caller and
        // LogUtil would itself be tagged as the caller.
        while (!stack[index].getClassName().equals(LogUtil.class.getName())) {
            index++;
        }
        while (stack[index].getClassName().equals(LogUtil.class.getName())) {
            index++;
        }
        StackTraceElement caller = stack[index];
        String callerClazzName = caller.getClassName();
        // Keeps the simple name after the last dot: com.example.MainActivity becomes MainActivity,
        // and a nested class keeps its $ suffix.
        callerClazzName = callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1);

        String tag = "%s.%s(Line:%d)";   // 占位符
        if (!TextUtils.isEmpty(TAG)) {
            tag = TAG + "__" + tag;
        }
        // With TAG non-empty, the result is TAG, two underscores, then for example
        // MainActivity.onCreate(Line:42).
        tag = String.format(tag, callerClazzName, caller.getMethodName(), caller.getLineNumber()); // 替换
        return tag;
    }
}
