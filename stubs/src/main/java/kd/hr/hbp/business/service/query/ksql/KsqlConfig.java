/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name: the
 * KSQL settings of a query list; the project only ever uses the defaults.
 */
package kd.hr.hbp.business.service.query.ksql;

public class KsqlConfig {
}
