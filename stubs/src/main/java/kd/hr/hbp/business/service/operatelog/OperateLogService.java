/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name.
 */
package kd.hr.hbp.business.service.operatelog;

public class OperateLogService {
}
