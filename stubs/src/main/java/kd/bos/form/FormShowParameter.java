/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: what a
 * form is opened with (form number, page id, custom parameters, status, close callback...).
 */
package kd.bos.form;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private String appId;
    private String caption;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final Map<String, Object> customParams = new HashMap<>();
    private final Map<String, Object> clientParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private boolean hasRight;
    private boolean showTitle = true;
    private boolean showClose = true;
    private boolean sendToClient;
    private String permItem;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** The page id of the form to show, made when first asked for. */
    public String getPageId() {
        if (pageId == null) {
            pageId = java.util.UUID.randomUUID().toString().replace("-", "");
        }
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /**
     * An array, list or map is kept as the JSON list or object the shown form reads back (the parameter travels as JSON);
     * a bean in it keeps its class, as the host's serializer writes a bean's class and reads it back.
     */
    public void setCustomParam(String key, Object value) {
        customParams.put(key, value != null && (value.getClass().isArray() || value instanceof Collection || value instanceof Map)
                ? toJson(value) : value);
    }

    private static Object toJson(Object value) {
        if (value instanceof JSON) {
            return value;
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject(true);
            ((Map<?, ?>) value).forEach((k, v) -> json.put(TypeUtils.castToString(k), toJson(v)));
            return json;
        }
        if (value instanceof Collection || value instanceof Object[]) {
            JSONArray json = new JSONArray();
            for (Object element : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value)) {
                json.add(toJson(element));
            }
            return json;
        }
        // a bean keeps its class; an array of primitives, a text, number, date or enum converts as JSON does
        Object json = JSON.toJSON(value);
        return json instanceof JSONObject ? value : json;
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public void setClientParam(String key, Object value) {
        clientParams.put(key, value);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public void setSendToClient(boolean sendToClient) {
        this.sendToClient = sendToClient;
    }

    public void setPermItem(String permItem) {
        this.permItem = permItem;
    }
}
