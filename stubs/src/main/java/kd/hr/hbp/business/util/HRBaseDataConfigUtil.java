/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name:
 * a base data form uses audit when its metadata (metadata/<form>.json) has an operation of type
 * audit.
 */
package kd.hr.hbp.business.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class HRBaseDataConfigUtil {

    public static boolean getAudit(String formId) {
        try (InputStream in = HRBaseDataConfigUtil.class.getResourceAsStream("/metadata/" + formId + ".json")) {
            if (in == null) {
                return false;
            }
            JSONObject ops = JSON.<JSONObject>parseObject(in, JSONObject.class).getJSONObject("ops");
            return ops != null && ops.containsValue("audit");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
