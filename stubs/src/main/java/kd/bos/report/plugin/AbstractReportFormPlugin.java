/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * The base of report form plug-ins: the report's query hooks, on top of a form plug-in.
 */
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractReportFormPlugin extends AbstractFormPlugin {

    /** Before the report queries: the plug-in may add to the query's parameters. */
    public void beforeQuery(ReportQueryParam queryParam) {
    }

    /** After the report queried the rows of a grid, before they are shown. */
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }

    /** The columns whose equal adjacent cells are merged. */
    public void setMergeColums(List<String> columns) {
    }
}
