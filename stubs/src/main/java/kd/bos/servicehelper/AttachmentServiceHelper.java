/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.servicehelper;

import kd.bos.attachment.DisposableUrlParam;

public class AttachmentServiceHelper {
    /** The link to the file of the parameter: its path (the stand-in serves files there directly). */
    public static String genCustomAttachUrl(DisposableUrlParam param) {
        return param.getPath();
    }
}
