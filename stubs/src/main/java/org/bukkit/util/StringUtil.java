// Stand-in for the Bukkit/Spigot API (org.bukkit.util.StringUtil) for the HorseRacing project.
package org.bukkit.util;

import java.util.Collection;

public final class StringUtil {
    private StringUtil() {
    }

    /** Adds every original that starts with token (ignoring case) to collection, and returns it. */
    public static <T extends Collection<? super String>> T copyPartialMatches(String token, Iterable<String> originals,
            T collection) {
        if (token == null) throw new IllegalArgumentException("Search token cannot be null");
        if (collection == null) throw new IllegalArgumentException("Collection cannot be null");
        if (originals == null) throw new IllegalArgumentException("Originals cannot be null");
        for (String s : originals) {
            if (startsWithIgnoreCase(s, token)) {
                collection.add(s);
            }
        }
        return collection;
    }

    public static boolean startsWithIgnoreCase(String string, String prefix) {
        if (string.length() < prefix.length()) return false;
        return string.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
