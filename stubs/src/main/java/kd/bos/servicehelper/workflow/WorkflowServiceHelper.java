/*
 * Stand-in, written from this project's calls, for the host platform's class of this name. The
 * workflow engine is a plain in-process stand-in that lets the calling code run: deployProcess
 * (launcher, tests) enables a linear process (start, the named nodes, end) for an entity;
 * startProcess runs it for a business object with its approvers and completeProcess ends it. The
 * queries answer from those processes and instances, with an approval record per step.
 */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFSequenceFlow;

public class WorkflowServiceHelper {

    private static final String RUNNING = "1";
    private static final String ENDED = "2";

    private static final AtomicLong IDS = new AtomicLong(1L);
    /** entity number -> enabled process definitions. */
    private static final Map<String, List<Map<String, Object>>> DEFINITIONS = new ConcurrentHashMap<>();
    /** process key -> its elements. */
    private static final Map<String, List<WFFlowElement>> ELEMENTS = new ConcurrentHashMap<>();
    /** business key -> its latest process instance. */
    private static final Map<String, Instance> INSTANCES = new ConcurrentHashMap<>();

    public static void deployProcess(String entityNumber, String processKey, String name, String... nodeNames) {
        List<WFFlowElement> elements = new ArrayList<>();
        WFFlowNode previous = new WFFlowNode(processKey + "_start", "StartSignalEvent", new LocaleString(""));
        elements.add(previous);
        for (int i = 0; i <= nodeNames.length; i++) {
            WFFlowNode node = i < nodeNames.length
                    ? new WFFlowNode(processKey + "_" + (i + 1), "UserTask", new LocaleString(nodeNames[i]))
                    : new WFFlowNode(processKey + "_end", "EndNoneEvent", new LocaleString(""));
            elements.add(node);
            elements.add(new WFSequenceFlow(processKey + "_flow" + i, previous, node));
            previous = node;
        }
        ELEMENTS.put(processKey, elements);
        JSONObject names = new JSONObject();
        names.put(Lang.get().toString(), name);
        Map<String, Object> definition = new HashMap<>();
        definition.put("key", processKey);
        definition.put("modelid", IDS.getAndIncrement());
        definition.put("name", names);
        definition.put("entitynumber", entityNumber);
        DEFINITIONS.computeIfAbsent(entityNumber, e -> new CopyOnWriteArrayList<>()).add(definition);
    }

    /** Starts the entity's process for the business object; returns the process instance id. */
    public static long startProcess(String entityNumber, String businessKey, Long... approverIds) {
        if (getEnabledProcDefByEntityNumber(entityNumber).isEmpty()) {
            throw new IllegalStateException("No process is enabled for " + entityNumber);
        }
        Instance instance = new Instance(IDS.getAndIncrement(), Arrays.asList(approverIds));
        instance.records.add(new ApprovalRecord("start", RequestContext.get().getCurrUserId(), businessKey));
        INSTANCES.put(businessKey, instance);
        return instance.id;
    }

    public static void completeProcess(String businessKey) {
        Instance instance = INSTANCES.get(businessKey);
        instance.status = ENDED;
        instance.records.add(new ApprovalRecord("complete", RequestContext.get().getCurrUserId(), businessKey));
    }

    public static boolean inProcess(String businessKey) {
        Instance instance = INSTANCES.get(businessKey);
        return instance != null && RUNNING.equals(instance.status);
    }

    public static List<Map<String, Object>> getEnabledProcDefByEntityNumber(String entityNumber) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> definition : DEFINITIONS.getOrDefault(entityNumber, Collections.emptyList())) {
            result.add(new HashMap<>(definition));
        }
        return result;
    }

    /** One version per process here, so the version asked for does not matter. */
    public static List<WFFlowElement> getProcessElements(String processKey, String version) {
        return new ArrayList<>(ELEMENTS.getOrDefault(processKey, Collections.emptyList()));
    }

    /** The approvers of the business objects whose process is running. */
    public static Map<String, List<Long>> getApproversMapByBusinessKeys(String[] businessKeys) {
        Map<String, List<Long>> result = new HashMap<>();
        for (String businessKey : businessKeys) {
            if (inProcess(businessKey)) {
                // These are the approvers given to startProcess, whatever step the process has
                // reached, unlike the platform, which gives the approvers of the current task.
                result.put(businessKey, new ArrayList<>(INSTANCES.get(businessKey).approvers));
            }
        }
        return result;
    }

    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        Map<String, List<BizProcessStatus>> result = new HashMap<>();
        for (String businessKey : businessKeys) {
            Instance instance = INSTANCES.get(businessKey);
            if (instance != null) {
                result.put(businessKey, new ArrayList<>(Collections.singletonList(new BizProcessStatus(instance.status))));
            }
        }
        return result;
    }

    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        Instance instance = INSTANCES.get(businessKey);
        return instance == null ? new ArrayList<>() : new ArrayList<>(instance.records);
    }

    /** Records a reminder on the running process instance and says whether it was sent. */
    public static Map<String, Object> taskReminders(Long processInstanceId, LocaleString message) {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Instance> entry : INSTANCES.entrySet()) {
            Instance instance = entry.getValue();
            if (instance.id == processInstanceId && RUNNING.equals(instance.status)) {
                // Nothing is sent to anyone here: the reminder only adds a record to the instance,
                // unlike the platform, which notifies the current approvers.
                instance.records.add(new ApprovalRecord("remind", RequestContext.get().getCurrUserId(),
                        message.getLocaleValue()));
                result.put("success", true);
                result.put("showMsg", ResManager.loadKDString("催办成功。", "WorkflowServiceHelper_0", "bos-wf-engine"));
                return result;
            }
        }
        result.put("success", false);
        result.put("showMsg", ResManager.loadKDString("流程实例不存在或已结束。", "WorkflowServiceHelper_1", "bos-wf-engine"));
        return result;
    }

    private static final class Instance {
        private final long id;
        private final List<Long> approvers;
        private final List<IApprovalRecordGroup> records = new CopyOnWriteArrayList<>();
        private volatile String status = RUNNING;

        private Instance(long id, List<Long> approvers) {
            this.id = id;
            this.approvers = approvers;
        }
    }

    private static final class ApprovalRecord implements IApprovalRecordGroup {
        private final String action;
        private final long userId;
        private final String message;
        private final Date time = new Date();

        private ApprovalRecord(String action, long userId, String message) {
            this.action = action;
            this.userId = userId;
            this.message = message;
        }

        @Override
        public String toString() {
            return time + " " + action + " by " + userId + ": " + message;
        }
    }
}
