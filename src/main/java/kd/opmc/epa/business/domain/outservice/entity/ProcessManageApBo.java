/*
 * Declaration of the process manage ap bo; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.outservice.entity;

public class ProcessManageApBo {
}
