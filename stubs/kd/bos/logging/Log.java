/*
 * Stand-in for the host platform's log, over java.util.logging; "{}" in a message takes the next
 * argument.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String message, Object... args) {
        log(Level.INFO, message, args);
    }

    public void debug(String message, Object... args) {
        log(Level.FINE, message, args);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    private void log(Level level, String message, Object... args) {
        if (logger.isLoggable(level)) {
            String text = message;
            for (Object arg : args) {
                text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
            }
            logger.log(level, text);
        }
    }
}
