/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: files
 * kept in memory by path.
 */
package kd.bos.fileservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileService {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public String upload(String path, byte[] content) {
        files.put(path, content.clone());
        return path;
    }

    public byte[] download(String path) {
        byte[] content = files.get(path);
        return content == null ? null : content.clone();
    }

    public void delete(String path) {
        files.remove(path);
    }
}
