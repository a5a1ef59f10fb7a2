/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Names of the performance applications' cache regions.
 */
package kd.opmc.pbs.common.utils;

public class OpmcCacheUtils {

    /** The assessment application's region of this name. */
    public static String getEPACacheKey(String region) {
        return "opmc_epa_" + region;
    }
}
