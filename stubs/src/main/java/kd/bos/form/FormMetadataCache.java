/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: reads a
 * form's metadata file, src/main/resources/metadata/<number>.json (keys type, entity, caption,
 * plugins, controls, entries, refs, ops), once per number; a number without a file has empty
 * metadata.
 */
package kd.bos.form;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class FormMetadataCache {
    private static final Map<String, JSONObject> CACHE = new ConcurrentHashMap<>();

    public static FormConfig getFormConfig(String number) {
        return new FormConfig(getFormMeta(number));
    }

    public static JSONObject getFormMeta(String number) {
        return CACHE.computeIfAbsent(number, FormMetadataCache::read);
    }

    private static JSONObject read(String number) {
        try (InputStream in = FormMetadataCache.class.getResourceAsStream("/metadata/" + number + ".json")) {
            if (in == null) {
                return new JSONObject();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read metadata of " + number, e);
        }
    }
}
