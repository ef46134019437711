/*
 * Wraps android.util.Log with a per-class tag, a global minimum level and a global build type.
 * Each message gets the current thread's name in front, and the varargs overloads run
 * String.format before delegating to the plain overload. In RELEASE builds, v logs nothing, and
 * the Throwable overloads of d, w and e send only the exception to Crittercism; the other
 * overloads still log when the level allows.
 */
package com.evletra.expert.utils;

import android.content.res.Configuration;
import android.util.Log;

import com.crittercism.app.Crittercism;

/**
 * Simple wrapper class for {@link android.util.Log}.
 */
public class Logger {

	private String	  className;

    /**
     * Levels rise with severity, and a call logs only when its level is at least LOG_LEVEL.
     */
    public static final int VERBOSE = 0;
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARNING = 3;
    public static final int ERROR = 4;
    /**
     * Shared by every Logger instance; the VERBOSE default lets all levels through.
     */
    private static int LOG_LEVEL = VERBOSE;
    private static BuildType BUILD_TYPE = BuildType.DEBUG;
    private Configuration configuration = new Configuration();

    public static enum BuildType {
        DEBUG,
        RELEASE
    }

	/**
	 * getInstance makes a new Logger on each call, tagged with the class's simple name.
	 */
	Logger(Class<?> cls) {
		className = cls.getSimpleName();
	}

    public void v(String msg) {
        if (BUILD_TYPE != BuildType.RELEASE && VERBOSE >= LOG_LEVEL) {
            Log.v(className, appendThreadInfo(msg));
        }
    }

    /**
     * msg is a format string, so a literal percent sign must be written as %%.
     */
    public void v(String msg, Object... args) {
        v(String.format(configuration.locale, msg, args));
    }

	public void d(String msg) {
		if (DEBUG >= LOG_LEVEL) {
			Log.d(className, appendThreadInfo(msg));
		}
	}

    /**
     * Two String arguments select this overload over the varargs one, so d("x: %s", str) uses the
     * first string as a tag suffix and does not format it.
     */
    public void d(String tag, String msg) {
        if (DEBUG >= LOG_LEVEL) {
            Log.d(className + " " + tag, appendThreadInfo(msg));
        }
    }

    public void d(String msg, Object... args) {
        d(String.format(configuration.locale, msg, args));
    }

	public void d(String msg, Throwable th) {
        // In RELEASE, msg is dropped and th is reported regardless of LOG_LEVEL.
        if (BUILD_TYPE == BuildType.RELEASE) {
            Crittercism.logHandledException(th);
        } else if (DEBUG >= LOG_LEVEL) {
            Log.d(className, appendThreadInfo(msg), th);
		}
	}

	public void i(String msg) {
		if (INFO >= LOG_LEVEL) {
			Log.i(className, appendThreadInfo(msg));
		}
	}

    public void i(String msg, Object... args) {
        i(String.format(configuration.locale, msg, args));
    }

	public void w(String msg) {
		if (WARNING >= LOG_LEVEL) {
			Log.w(className, appendThreadInfo(msg));
		}
	}

	public void w(String msg, Throwable th) {
        if (BUILD_TYPE == BuildType.RELEASE) {
            Crittercism.logHandledException(th);
        } else if (WARNING >= LOG_LEVEL) {
            Log.w(className, appendThreadInfo(msg), th);
		}
	}

    public void w(String msg, Object... args) {
        w(String.format(configuration.locale, msg, args));
    }

	public void e(String msg) {
		if (ERROR >= LOG_LEVEL) {
			Log.e(className, appendThreadInfo(msg));
		}
	}

	public void e(String msg, Throwable th) {
        if (BUILD_TYPE == BuildType.RELEASE) {
            Crittercism.logHandledException(th);
        } else if (ERROR >= LOG_LEVEL) {
            Log.e(className, appendThreadInfo(msg), th);
        }
	}

    public void e(String msg, Object... args) {
        e(String.format(configuration.locale, msg, args));
    }

    public static int getDefaultLogLevel() {
        return LOG_LEVEL;
    }

    public static void setDefaultLogLevel(int logLevel) {
        LOG_LEVEL = logLevel;
    }

    public static void setBuildType(BuildType buildType) {
        BUILD_TYPE = buildType;
    }

	public static Logger getInstance(Class<?> cls) {
		return new Logger(cls);
	}

    private String appendThreadInfo(String message) {
        // Example: a message "done" logged on the main thread becomes "[main] done".
        return "[" + Thread.currentThread().getName() + "] " + message;
    }
}
