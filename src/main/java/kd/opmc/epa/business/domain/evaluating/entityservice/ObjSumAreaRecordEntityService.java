/*
 * Declaration of the obj sum area record entity service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ObjSumAreaRecordEntityService extends OpmcEntityService {
}
