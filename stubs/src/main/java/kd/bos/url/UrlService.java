/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * Urls of this server: the domain context url is the "domain.contextUrl" system property; a file
 * of the file service is found under it by its path.
 */
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "");
    }

    public static String getAttachmentFullUrl(String path) {
        return getDomainContextUrl() + "/" + path;
    }
}
