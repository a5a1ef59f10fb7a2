/*
 * Declaration of the start formulate task; its members come with the part that writes it.
 */
package kd.opmc.epa.business.task;

public class StartFormulateTask {
}
