/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.orm.query;

/** A filter value that stands for "empty": it matches null and blank values. */
public class QEmptyValue {
}
