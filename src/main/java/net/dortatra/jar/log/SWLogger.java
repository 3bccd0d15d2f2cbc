/*
 * Wraps android.util.Log so each logger writes under the simple name of the class it was made for;
 * for example, getLogger(Foo.class) logs with tag "Foo".
 */
package net.dortatra.jar.log;

import android.util.Log;

/**
 * 日志输出, 以类的简单名称作为android.util.Log的tag
 */
public final class SWLogger {

    /** 不属于某个类的日志 */
    public static final SWLogger SWLogger = getLogger(SWLogger.class);

    private final String mTag;

    private SWLogger(String tag) {
        mTag = tag;
    }

    public static SWLogger getLogger(Class<?> clz) {
        return new SWLogger(clz.getSimpleName());
    }

    public void i(String msg) {
        Log.i(mTag, msg);
    }

    public void e(String msg) {
        Log.e(mTag, msg);
    }
}
