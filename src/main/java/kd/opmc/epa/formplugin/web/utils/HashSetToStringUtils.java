/*
 * Reads back a set of names that a page cached as HashSet.toString(), e.g. "[Area A, Area B]".
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.hr.hbp.common.util.HRStringUtils;

public class HashSetToStringUtils {

    public static Set<String> getHashSet(String setString) {
        Set<String> set = new HashSet<>(16);
        if (HRStringUtils.isBlank(setString)) {
            return set;
        }
        String content = setString.trim();
        if (content.startsWith("[") && content.endsWith("]")) {
            content = content.substring(1, content.length() - 1);
        }
        if (!content.isEmpty()) {
            set.addAll(Arrays.asList(content.split(", ")));
        }
        return set;
    }
}
