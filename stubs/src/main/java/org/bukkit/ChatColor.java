// Stand-in for the Bukkit/Spigot API (org.bukkit.ChatColor) for the HorseRacing project:
// the colours/formats the plug-in names; toString is the section sign plus the code, as in chat text.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    DARK_BLUE('1'),
    DARK_GREEN('2'),
    DARK_AQUA('3'),
    DARK_RED('4'),
    DARK_PURPLE('5'),
    GOLD('6'),
    GRAY('7'),
    DARK_GRAY('8'),
    GREEN('a'),
    AQUA('b'),
    RED('c'),
    YELLOW('e'),
    WHITE('f'),
    BOLD('l');

    public static final char COLOR_CHAR = '\u00A7';
    private static final Pattern STRIP_COLOR_PATTERN = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");

    private final char code;
    private final String text;

    ChatColor(char code) {
        this.code = code;
        this.text = new String(new char[] {COLOR_CHAR, code});
    }

    @Override
    public String toString() {
        return text;
    }

    /** The text without any colour or format codes (null stays null). */
    public static String stripColor(String input) {
        if (input == null) return null;
        return STRIP_COLOR_PATTERN.matcher(input).replaceAll("");
    }
}
