/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: takes
 * the attachment with the given uid off the attachment fields of one stored record.
 */
package kd.bos.servicehelper.attachment;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentFieldServiceHelper {

    /** attachments: "uid" of the attachment and "billPkId" of the record; every attachment field of the record is searched. */
    public static void removeAttachments(String formId, String tableName, Map<String, Object> attachments) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(attachments.get("billPkId"), formId);
        if (bill == null) {
            return;
        }
        Object uid = attachments.get("uid");
        for (IDataEntityProperty property : bill.getDataEntityType().getProperties()) {
            Object value = bill.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).removeIf(row -> {
                    DynamicObject attachment = row.getDataEntityType().getProperties().containsKey("fbasedataId")
                            ? row.getDynamicObject("fbasedataId") : null;
                    return attachment != null && String.valueOf(uid).equals(attachment.getString("uid"));
                });
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }
}
