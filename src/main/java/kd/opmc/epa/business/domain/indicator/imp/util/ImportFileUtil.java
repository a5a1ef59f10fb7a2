/*
 * Files of the indicator import: copies of uploaded files on the local disk, and files kept in
 * the host's file service.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

public class ImportFileUtil {

    private ImportFileUtil() {
    }

    /** A local copy of a file the upload panel keeps for the moment, its path. */
    public static String downloadTempFile(String url) throws IOException {
        return downloadFile(url);
    }

    /** A local copy of a file of the file service, its path. */
    public static String downloadFile(String url) throws IOException {
        byte[] content = readFile(url);
        String name = url.substring(url.lastIndexOf('/') + 1);
        File file = File.createTempFile("epaimport", name.isEmpty() ? ".tmp" : "_" + name);
        Files.write(file.toPath(), content);
        return file.getAbsolutePath();
    }

    /** Puts the local file into the file service; its path there as serverUrl, clientUrl and uploadId. */
    public static Map<String, String> uploadFile(String fileName, String localPath) throws IOException {
        String path = saveFile(fileName, Files.readAllBytes(new File(localPath).toPath()));
        Map<String, String> result = new HashMap<>(4);
        result.put("serverUrl", path);
        result.put("clientUrl", path);
        result.put("uploadId", path);
        return result;
    }

    /** Keeps the content in the file service under a new path ending with the name, that path. */
    public static String saveFile(String fileName, byte[] content) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        return service.upload("/epa/indicatorimport/" + UUID.randomUUID() + "/" + fileName, content);
    }

    /** The content of a file of the file service. */
    public static byte[] readFile(String path) throws IOException {
        byte[] content = FileServiceFactory.getAttachmentFileService().download(path);
        if (content == null) {
            throw new IOException(ResManager.loadKDString("文件“{0}”不存在。", "ImportFileUtil_0", "opmc-epa-business", path));
        }
        return content;
    }

    public static void deleteLocalTempFile(String localPath) throws IOException {
        if (localPath != null && !localPath.isEmpty()) {
            Files.deleteIfExists(new File(localPath).toPath());
        }
    }
}
