/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: how and
 * where a form opens.
 */
package kd.bos.form;

import java.util.Map;

public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;
    private StyleCss inlineStyleCss;
    private FloatingDirection floatingDirection;
    private Map<String, ?> custParam;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    public void setFloatingDirection(FloatingDirection floatingDirection) {
        this.floatingDirection = floatingDirection;
    }

    public void setCustParam(Map<String, ?> custParam) {
        this.custParam = custParam;
    }
}
