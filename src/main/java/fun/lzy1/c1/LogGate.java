/*
 * Gates development log output behind the DEV_LOGS constant and the debugLogging config entry. It
 * forwards to the mod's shared logger at info, debug, warn or error level. Each helper calls
 * devEnabled on every call, so the config value is read at log time rather than cached.
 */
package fun.lzy1.c1;

import org.slf4j.Logger;

/**
 * Centralized development-logging switch.
 * <p>
 * The helpers below only emit output while the {@code debugLogging} config option is on.
 */
public final class LogGate {

    /**
     * Compile-time master switch.
     */
    public static final boolean DEV_LOGS = true;

    private static final Logger LOGGER = Automaticrailwaygeneration.LOGGER;

    private LogGate() {
    }

    /**
     * True when development logs are switched on.
     */
    public static boolean devEnabled() {
        // Because DEV_LOGS is a compile-time constant, setting it false makes && stop before the
        // config entry is read.
        return DEV_LOGS && Config.DEBUG_LOGGING.get();
    }

    public static void devInfo(String msg) {
        if (devEnabled()) {
            LOGGER.info(msg);
        }
    }

    public static void devInfo(String format, Object... args) {
        if (devEnabled()) {
            // SPLF4J's {} placeholders do the formatting, so a disabled call still builds the
            // varargs array but never the message string.
            LOGGER.info(format, args);
        }
    }

    public static void devDebug(String msg) {
        if (devEnabled()) {
            // Output also needs the logger to allow debug level, so this can stay silent even when
            // devEnabled is true.
            LOGGER.debug(msg);
        }
    }

    public static void devDebug(String format, Object... args) {
        if (devEnabled()) {
            LOGGER.debug(format, args);
        }
    }

    public static void devWarn(String msg) {
        if (devEnabled()) {
            LOGGER.warn(msg);
        }
    }

    public static void devWarn(String format, Object... args) {
        if (devEnabled()) {
            LOGGER.warn(format, args);
        }
    }

    public static void devError(String msg) {
        if (devEnabled()) {
            LOGGER.error(msg);
        }
    }

    public static void devError(String format, Object... args) {
        if (devEnabled()) {
            LOGGER.error(format, args);
        }
    }
}
