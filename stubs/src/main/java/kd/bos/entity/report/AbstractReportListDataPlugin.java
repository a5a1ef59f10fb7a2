/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * The base of a report's query plug-in, which the report's form file names: it gives the rows of
 * the report list for the query's parameters.
 */
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    /** The rows of the report for the query's parameters. */
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
