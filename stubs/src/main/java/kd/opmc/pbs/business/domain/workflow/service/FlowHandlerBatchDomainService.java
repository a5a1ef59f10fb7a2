/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * The handler services of FlowHandlerDomainService, for many tasks at a time.
 */
package kd.opmc.pbs.business.domain.workflow.service;

public class FlowHandlerBatchDomainService extends FlowHandlerDomainService {
}
