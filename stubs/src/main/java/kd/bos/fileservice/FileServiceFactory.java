/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.fileservice;

public class FileServiceFactory {

    private static final FileService ATTACHMENT_FILE_SERVICE = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT_FILE_SERVICE;
    }
}
