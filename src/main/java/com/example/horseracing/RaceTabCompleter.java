/*
 * Suggests completions for the race command by its argument position. The first argument is
 * matched against a fixed list of subcommands, and the second depends on that subcommand: live
 * active-race keys, saved course names, or fixed option words. The third and fourth arguments are
 * offered only for a few subcommands and come from fixed lists.
 */
package com.example.horseracing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.util.StringUtil;

public class RaceTabCompleter implements TabCompleter {
    private final HorseRacingPlugin plugin;

    /**
     * The completion list for the first argument.
     */
    private static final List<String> SUB_COMMANDS = Arrays.asList(
            "create", "save", "cancel", "undo", "redo", "list", "length", "setgoal", "setwidth",
            "setgate", "setspawn", "setdirection", "standby", "start", "next", "end", "debug", "reloadai",
            "horse", "tpgate", "cleargrass", "clearglass"
    );
    private static final List<String> DIRECTION_OPTIONS = Arrays.asList("cw", "ccw", "clockwise", "counterclockwise");
    /**
     * Offered as the fourth argument of standby.
     */
    private static final List<String> TRACK_CONDITION_OPTIONS = Arrays.asList("standard", "良", "稍重", "重", "不良");

    public RaceTabCompleter(HorseRacingPlugin plugin) { this.plugin = plugin; }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        final List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            // copyPartialMatches adds only the entries that start with the typed text, so an empty
            // argument lists all of them.
            StringUtil.copyPartialMatches(args[0], SUB_COMMANDS, completions);
            return completions;
        }

        // Lowercased so the later equals checks accept the subcommand in any case.
        String subCommand = args[0].toLowerCase();
        if (args.length == 2) {
            if (subCommand.equals("end") || subCommand.equals("start")) {
                // Keys are copied into a new list each time, so the suggestions show the races
                // active right now.
                List<String> activeRaces = new ArrayList<>(plugin.getRaceManager().getActiveRaces().keySet());
                StringUtil.copyPartialMatches(args[1], activeRaces, completions);
                return completions;
            }
            else if (Arrays.asList("setgoal", "setwidth", "setgate", "setspawn", "setdirection", "standby", "tpgate", "cleargrass", "length").contains(subCommand)) {
                List<String> courseNames = plugin.getCourseManager().getCourseNames();
                StringUtil.copyPartialMatches(args[1], courseNames, completions);
                return completions;
            }
            else if (subCommand.equals("next")) {
                StringUtil.copyPartialMatches(args[1], Arrays.asList("start"), completions);
                return completions;
            }
            else if (subCommand.equals("schedule")) {
                StringUtil.copyPartialMatches(args[1], Arrays.asList("start", "end", "status"), completions);
                return completions;
            } else if (subCommand.equals("debug")) {
                StringUtil.copyPartialMatches(args[1], Arrays.asList("gate", "spawns", "ai", "off"), completions);
                return completions;
            }
            else if (subCommand.equals("horse")) {
                StringUtil.copyPartialMatches(args[1], Arrays.asList("list", "info", "name", "retire", "get"), completions);
                return completions;
            } else if (subCommand.equals("clearglass")) {
                StringUtil.copyPartialMatches(args[1], Arrays.asList("edit", "apply", "undo", "cancel"), completions);
                return completions;
            }
        }

        if (args.length == 3) {
            // The horse numbers 1 to 5 are a fixed list and are not checked against real horses.
            if (subCommand.equals("horse") && Arrays.asList("info", "name", "retire").contains(args[1].toLowerCase())) {
                StringUtil.copyPartialMatches(args[2], Arrays.asList("1", "2", "3", "4", "5"), completions);
                return completions;
            }
            if (subCommand.equals("setdirection")) {
                StringUtil.copyPartialMatches(args[2], DIRECTION_OPTIONS, completions);
                return completions;
            }
            if (subCommand.equals("standby")) {
                // Fixed suggestions. The command may accept other values, but only these are
                // shown.
                StringUtil.copyPartialMatches(args[2], Arrays.asList("5", "8", "12", "16"), completions);
                return completions;
            }
            if (subCommand.equals("cleargrass")) {
                StringUtil.copyPartialMatches(args[2], Arrays.asList("1", "2", "3", "4", "5", "6"), completions);
                return completions;
            }
        }

        if (args.length == 4 && subCommand.equals("standby")) {
            StringUtil.copyPartialMatches(args[3], TRACK_CONDITION_OPTIONS, completions);
            return completions;
        }

        // Needs both the debug subcommand and "ai" as its first option, with the value given in
        // the fourth argument.
        if (args.length == 4 && subCommand.equals("debug") && args[1].equalsIgnoreCase("ai")) {
            StringUtil.copyPartialMatches(args[3], Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8"), completions);
            return completions;
        }

        // Falls through to an empty list rather than null, so the client gets no suggestions
        // instead of the default ones.
        return completions;
    }
}
