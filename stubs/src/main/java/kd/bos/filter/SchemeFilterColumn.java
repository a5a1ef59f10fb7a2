/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * A column of the filter scheme.
 */
package kd.bos.filter;

public class SchemeFilterColumn extends FilterColumn {

    public SchemeFilterColumn(String fieldName) {
        super(fieldName);
    }
}
