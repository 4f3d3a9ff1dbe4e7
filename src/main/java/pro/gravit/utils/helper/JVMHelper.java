/*
 * Classifies the running OS once, at class load: LINUX when os.name contains linux in any case,
 * else OTHER, including when the property is absent.
 */
package pro.gravit.utils.helper;

import java.util.Locale;

public final class JVMHelper {
    public static final OS OS_TYPE = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux")
            ? OS.LINUX : OS.OTHER;

    private JVMHelper() {
    }

    public enum OS {
        LINUX, OTHER
    }
}
