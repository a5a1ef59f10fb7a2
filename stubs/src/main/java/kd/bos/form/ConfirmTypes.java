/*
 * Stand-in, written from this project's calls, for the host platform's enum of this name.
 */
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete
}
