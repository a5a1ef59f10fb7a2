/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/** An operation on the data of a bill or list (key, type and option as any form operation). */
public class DefaultEntityOperate extends FormOperate {
}
