/*
 * Declaration of the task service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.indicator.imp;

public class TaskService {
}
