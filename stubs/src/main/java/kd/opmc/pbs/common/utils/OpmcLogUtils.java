/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Logging of the performance applications, each line tagged with where it comes from.
 */
package kd.opmc.pbs.common.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OpmcLogUtils {

    private static final Log LOG = LogFactory.getLog(OpmcLogUtils.class);

    public static void info(String tag, String message) {
        LOG.info(tag + ": " + message);
    }

    public static void error(String tag, Exception e) {
        LOG.error(tag + ": " + e.getMessage(), e);
    }
}
