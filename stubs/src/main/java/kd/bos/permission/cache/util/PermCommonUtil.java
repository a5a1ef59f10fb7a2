/*
 * Stand-in, written from this project's calls, for the host platform's class of this name. This
 * stand-in keeps one org view scheme for every entity: "36", the scheme the project's own calls
 * name for their org permission lookups.
 */
package kd.bos.permission.cache.util;

public class PermCommonUtil {

    private static final String ORG_VIEW_SCHEME = "36";

    public static String getPermOrgViewScheme(String entityNumber) {
        return ORG_VIEW_SCHEME;
    }
}
