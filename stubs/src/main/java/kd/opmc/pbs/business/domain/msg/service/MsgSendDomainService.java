/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Message sending, a plain stand-in for the message centre: each message is recorded as a row of
 * pbs_msgsendrecord (template, receiver, business object, link, tag, send time), one per receiver.
 */
package kd.opmc.pbs.business.domain.msg.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class MsgSendDomainService {

    /** The link is the url parameters as "key=value" pairs joined by "&". */
    public void sendMessageWithUrl(Long templateId, List<Long> userIds, DynamicObject bizObj, Map<String, String> urlParams, String tag) {
        OpmcEntityService recordService = new OpmcEntityService("pbs_msgsendrecord");
        String url = urlParams.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        List<DynamicObject> records = new ArrayList<>(userIds.size());
        for (Long userId : userIds) {
            DynamicObject record = recordService.generateEmptyDynamicObject();
            record.set("template", templateId);
            record.set("receiver", userId);
            record.set("bizobject", bizObj.getPkValue());
            record.set("url", url);
            record.set("tag", tag);
            record.set("sendtime", new Date());
            records.add(record);
        }
        recordService.save(records.toArray(new DynamicObject[0]));
    }
}
