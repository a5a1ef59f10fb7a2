/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: what a
 * one-time download link is made for (file path, entity, record, permission item).
 */
package kd.bos.attachment;

public class DisposableUrlParam {

    private String entityNum;
    private String path;
    private String permItem;
    private long pkId;

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPermItem() {
        return permItem;
    }

    public void setPermItem(String permItem) {
        this.permItem = permItem;
    }

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }
}
