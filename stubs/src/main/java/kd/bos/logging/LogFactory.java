/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }
}
