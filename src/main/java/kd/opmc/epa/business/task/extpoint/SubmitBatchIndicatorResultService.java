/*
 * Declaration of the submit batch indicator result service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.task.extpoint;

public interface SubmitBatchIndicatorResultService {
}
