/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * A column of the common filter.
 */
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }
}
