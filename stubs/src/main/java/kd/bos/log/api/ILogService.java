/*
 * Stand-in, written from this project's calls, for the host platform's service of this name (a
 * class here, so a service factory can make it): keeps the operation log of the process and
 * writes each entry to the log.
 */
package kd.bos.log.api;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ILogService {

    private static final Log LOG = LogFactory.getLog(ILogService.class);

    private static final List<AppLogInfo> LOGS = new CopyOnWriteArrayList<>();

    public void addLog(AppLogInfo logInfo) {
        LOGS.add(logInfo);
        LOG.info("operation log: {}", logInfo);
    }

    public List<AppLogInfo> getLogs() {
        return new ArrayList<>(LOGS);
    }
}
