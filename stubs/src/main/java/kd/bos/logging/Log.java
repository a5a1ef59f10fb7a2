/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: writes
 * through java.util.logging (stderr by default), "{}" placeholders filled from the arguments and a
 * trailing exception printed with its stack.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String msg, Object... args) {
        log(Level.INFO, msg, args);
    }

    public void warn(String msg, Object... args) {
        log(Level.WARNING, msg, args);
    }

    public void error(String msg, Object... args) {
        log(Level.SEVERE, msg, args);
    }

    public void error(Throwable e) {
        logger.logp(Level.SEVERE, logger.getName(), null, String.valueOf(e), e);
    }

    private void log(Level level, String msg, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder text = new StringBuilder();
        int from = 0;
        int argIndex = 0;
        int at;
        while (msg != null && (at = msg.indexOf("{}", from)) >= 0 && argIndex < args.length) {
            text.append(msg, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        if (msg != null) {
            text.append(msg.substring(from));
        }
        Object last = args.length > 0 ? args[args.length - 1] : null;
        logger.logp(level, logger.getName(), null, text.toString(), last instanceof Throwable ? (Throwable) last : null);
    }
}
