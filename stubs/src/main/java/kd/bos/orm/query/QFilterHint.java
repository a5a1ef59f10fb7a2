/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.orm.query;

/** Extra facts a filter keeps about how its value was given. */
public class QFilterHint {
}
