/*
 * Declaration of the submit batch indicator result service impl; its members come with the part that writes it.
 */
package kd.opmc.epa.business.task.extpoint.impl;

public class SubmitBatchIndicatorResultServiceImpl {
}
