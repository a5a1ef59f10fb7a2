/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name.
 */
package kd.hr.hbp.common.util;

import kd.bos.url.UrlService;

public class HRImageUrlUtil {

    /** A stored image path made absolute on the domain's context URL; full URLs stay as they are. */
    public static String getImageFullUrl(String path) {
        if (HRStringUtils.isBlank(path) || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return UrlService.getDomainContextUrl() + (path.startsWith("/") ? "" : "/") + path;
    }
}
