/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name:
 * keeps each operation log as a row of hbp_operatelog in the store.
 */
package kd.hr.hbp.business.service.operatelog;

import java.text.MessageFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OperateLogService {

    public static void commonWriteLog(String appId, String entityNumber, String operateKey,
            MultiLangEnumBridge operateName, MultiLangEnumBridge description, String... args) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbp_operatelog");
        DynamicObject log = helper.generateEmptyDynamicObject();
        log.set("appid", appId);
        log.set("entitynumber", entityNumber);
        log.set("operatekey", operateKey);
        log.set("operatename", operateName.loadKDString());
        String text = description.loadKDString();
        log.set("description", args.length == 0 ? text : MessageFormat.format(text, (Object[]) args));
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("operatetime", new Date());
        helper.saveOne(log);
    }
}
