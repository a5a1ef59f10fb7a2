/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: turns
 * control settings into JSON text (with their class names) and back.
 */
package kd.bos.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.entity.filter.FilterParameter;

public class ControlTypes {
    private static final ParserConfig CONFIG = new ParserConfig();

    static {
        CONFIG.addAccept("kd.bos.");
    }

    public static String toJsonString(FilterParameter parameter) {
        return JSON.toJSONString(parameter, SerializerFeature.WriteClassName);
    }

    public static Object fromJsonStringToObj(String json) {
        return JSON.parse(json, CONFIG);
    }
}
