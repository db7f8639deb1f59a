/*
 * Stand-in for the host platform's text resources: the text given, formatted with its args.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
