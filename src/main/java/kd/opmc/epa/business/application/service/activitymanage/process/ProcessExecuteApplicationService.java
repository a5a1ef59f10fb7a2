/*
 * Declaration of the process execute application service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.application.service.activitymanage.process;

public class ProcessExecuteApplicationService {
}
