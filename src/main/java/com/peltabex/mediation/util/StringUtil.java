package com.peltabex.mediation.util;

import java.util.Collection;

public final class StringUtil {
    private StringUtil() {
    }

    /**
     * Joins the items' string forms with the separator between them; an empty collection gives "".
     */
    public static String join(Collection<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append(item);
        }
        return sb.toString();
    }
}
