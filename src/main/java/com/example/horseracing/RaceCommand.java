/*
 * Turns the /race command into actions. onCommand checks that the sender is a player with the base
 * permission, lowercases the first argument and hands off to one private handler per subcommand,
 * and most handlers then call hasAdminPermission before doing anything else. Editing sessions live
 * in per-player maps owned by the plugin (course builders, spawn selectors, gate and goal
 * selectors, grass-edit sessions), keyed by UUID. A handler opens a session by putting an entry
 * and giving the player a tool item, and save or cancel close it by stopping its particle task,
 * taking the tool back and removing the entry. Stored changes go through the course manager, race
 * actions go through the race manager and the plugin's scheduler, and horse subcommands go through
 * the horse manager, which saves after each change.
 */
package com.example.horseracing;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Holds no per-player state of its own. Every session it opens or closes lives in maps reached
 * through the plugin, so any other code that reads those maps sees the same sessions this class
 * creates.
 */
public class RaceCommand implements CommandExecutor {
    private final HorseRacingPlugin plugin;
    private final CourseManager courseManager;
    private final RaceManager raceManager;
    /**
     * Only these plant types count as grass, both for cleargrass along a course and for clearglass
     * apply in a selected box. Any other block in the scanned area is left alone. An EnumSet gives
     * constant-time contains checks inside the nested block loops.
     */
    private static final EnumSet<Material> CLEARABLE_GRASS = EnumSet.of(
            Material.SHORT_GRASS,
            Material.TALL_GRASS,
            Material.FERN,
            Material.LARGE_FERN,
            Material.DEAD_BUSH);

    public RaceCommand(HorseRacingPlugin plugin) {
        this.plugin = plugin;
        // The managers are fetched once, here, so the plugin's getters must already return the
        // live managers when this constructor runs. A manager the plugin swaps in later would not
        // be seen by this object.
        this.courseManager = plugin.getCourseManager();
        this.raceManager = plugin.getRaceManager();
    }

    /**
     * As a CommandExecutor, the returned boolean tells Bukkit whether to print the command's usage
     * text from its definition. Only a missing or unknown subcommand returns false. Every other
     * path returns true, even when a handler rejected its arguments, because the handlers send
     * their own usage messages.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders are refused before any permission check, because every handler needs
        // a Player for its UUID, inventory, location or teleport.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.tr("command.player_only"));
            return true;
        }

        // 基本権限チェック
        if (!hasBasePermission(player)) {
            player.sendMessage(ChatColor.RED + plugin.tr("command.no_permission"));
            return true;
        }

        if (args.length == 0) {
            player.sendMessage(ChatColor.RED + plugin.tr("command.no_subcommand"));
            return false;
        }

        // Lowercasing only args[0] makes subcommands case-insensitive, so "CREATE" and "Create"
        // both reach handleCreate, while course names in later arguments keep their case.
        String subCommand = args[0].toLowerCase();

        // Arrow cases never fall through. Each case runs one handler, and control then reaches the
        // final return true, except in the default branch.
        switch (subCommand) {
            case "create" -> handleCreate(player, args);
            case "save" -> handleSave(player);
            case "cancel" -> handleCancel(player);
            case "undo" -> handleUndo(player);
            case "redo" -> handleRedo(player);
            case "setspawn" -> handleSetSpawn(player, args);
            case "setgoal" -> handleSetGoal(player, args);
            case "setgate" -> handleSetGate(player, args);
            case "tpgate" -> handleTpGate(player, args);
            case "cleargrass" -> handleClearGrass(player, args);
            case "clearglass" -> handleClearGlassEdit(player, args);
            case "list" -> handleList(player);
            case "view" -> handleView(player, args);
            case "length" -> handleLength(player, args);
            case "setwidth" -> handleSetWidth(player, args);
            case "setdirection" -> handleSetDirection(player, args);
            case "standby" -> handleStandby(player, args);
            case "start" -> handleStart(player, args);
            case "next" -> handleNext(player, args);
            case "schedule" -> handleSchedule(player, args);
            case "end" -> handleEnd(player, args);
            case "debug" -> handleDebug(player, args);
            case "reloadai" -> handleReloadAi(player);
            case "horse" -> handleHorse(player, args);
            default -> {
                player.sendMessage(ChatColor.RED + plugin.tr("command.invalid_subcommand"));
                return false;
            }
        }
        return true;
    }

    /**
     * Opens a course-building session. The session check runs before the argument check, so a
     * player who is already building gets the already-in-mode reply even with no name given. A new
     * CourseBuilder is stored under the player's UUID and its particle preview starts. The session
     * stays open until save or cancel removes it.
     */
    private void handleCreate(Player player, String[] args) {
        if (!hasAdminPermission(player)) {
            return;
        }

        UUID uuid = player.getUniqueId();
        if (plugin.getCourseBuilders().containsKey(uuid)) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.already_create_mode"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.usage.create"));
            return;
        }

        String courseName = args[1];
        CourseBuilder builder = new CourseBuilder(courseName, player);
        plugin.getCourseBuilders().put(uuid, builder);
        builder.startParticleTask(plugin); // パーティクル表示を開始

        // マーカー用のブレイズロッドを付与
        player.getInventory().addItem(plugin.getCourseWand());

        player.sendMessage(ChatColor.GREEN + plugin.tr("race.create_started", "course", courseName));
        player.sendMessage(ChatColor.AQUA + plugin.tr("race.create_add_checkpoint"));
        player.sendMessage(ChatColor.AQUA + plugin.tr("race.create_undo_hint"));
    }

    /**
     * Closes whichever session the player has, checking the spawn selector first and returning
     * after each branch. So a player holding both a spawn selector and a course builder saves only
     * the spawns on this call and needs a second save for the course.
     */
    private void handleSave(Player player) {
        if (!hasAdminPermission(player)) {
            return;
        }

        UUID uuid = player.getUniqueId();
        // スポーン設定モードかチェック
        if (plugin.getSpawnPointSelectors().containsKey(uuid)) {
            // The spawn tool is taken back before anything is written. Inventory.remove takes out
            // every stack that matches the tool item.
            player.getInventory().remove(plugin.getSpawnPointTool());
            // データを変更する前に、参照だけ取得します
            SpawnPointSelector selector = plugin.getSpawnPointSelectors().get(uuid);
            selector.stopParticleTask();

            // Spawn points are saved under the course name the selector was opened with. The count
            // in the reply is the size of the same temporary list that was just saved.
            courseManager.saveSpawnPoints(selector.getCourseName(), selector.getTempSpawnPoints());
            player.sendMessage(ChatColor.GOLD + plugin.tr("race.spawn_saved", "course", selector.getCourseName(), "count",
                    selector.getTempSpawnPoints().size()));

            // セッションを終了します
            plugin.getSpawnPointSelectors().remove(uuid);
            return;
        }

        // コース作成モードかチェック
        if (plugin.getCourseBuilders().containsKey(uuid)) {
            CourseBuilder builder = plugin.getCourseBuilders().get(uuid);
            // A course needs at least two checkpoints. With fewer, this returns before anything is
            // stopped, so the session stays open, the particles keep running and the wand stays in
            // the inventory for further editing.
            if (builder.getCheckpoints().size() < 2) {
                player.sendMessage(ChatColor.RED + plugin.tr("race.save_min_checkpoint"));
                return;
            }
            builder.stopParticleTask(); // パーティクル表示を停止

            courseManager.saveCourse(builder); // builderを渡す
            player.sendMessage(ChatColor.GOLD + plugin.tr("race.course_saved", "course", builder.getCourseName()));

            // マーカーアイテムを削除し、セッションを終了
            player.getInventory().remove(plugin.getCourseWand());
            // The builder entry is removed only after saveCourse returns. If saving throws, the
            // session stays registered, although its particle task has already been stopped.
            plugin.getCourseBuilders().remove(uuid);
            return;
        }

        player.sendMessage(ChatColor.RED + plugin.tr("race.save_not_in_mode"));
    }

    /**
     * Cancels at most one session per call, in this order: spawn selector, course builder, gate
     * selector, goal selector. A player holding several sessions needs repeated cancels. Nothing
     * is saved; the entry is dropped and its tool removed. Grass-edit sessions are not handled
     * here and end through clearglass cancel instead.
     */
    private void handleCancel(Player player) {
        if (!hasAdminPermission(player)) {
            return;
        }

        UUID uuid = player.getUniqueId();
        // スポーン設定モードかチェック
        if (plugin.getSpawnPointSelectors().containsKey(uuid)) {
            player.getInventory().remove(plugin.getSpawnPointTool());
            // Only the spawn and course branches stop a particle task. The gate and goal branches
            // just drop the map entry and take back the tool.
            plugin.getSpawnPointSelectors().get(uuid).stopParticleTask();
            plugin.getSpawnPointSelectors().remove(uuid);
            player.sendMessage(ChatColor.GRAY + plugin.tr("race.cancel_spawn"));
            return;
        }

        // コース作成モードかチェック
        if (plugin.getCourseBuilders().containsKey(uuid)) {
            CourseBuilder cancelBuilder = plugin.getCourseBuilders().get(uuid);
            cancelBuilder.stopParticleTask(); // パーティクル表示を停止

            plugin.getCourseBuilders().remove(uuid);
            player.getInventory().remove(plugin.getCourseWand());
            player.sendMessage(ChatColor.GRAY + plugin.tr("race.cancel_course"));
            return;
        }

        if (plugin.getGateSelectors().containsKey(uuid)) {
            plugin.getGateSelectors().remove(uuid);
            player.getInventory().remove(plugin.getGateTool());
            player.sendMessage(ChatColor.GRAY + plugin.tr("race.cancel_gate"));
            return;
        }

        if (plugin.getGoalSelectors().containsKey(uuid)) {
            plugin.getGoalSelectors().remove(uuid);
            player.getInventory().remove(plugin.getGoalTool());
            player.sendMessage(ChatColor.GRAY + plugin.tr("race.cancel_goal"));
            return;
        }

        player.sendMessage(ChatColor.RED + plugin.tr("race.cancel_none"));
    }

    /**
     * Undo looks at the course builder first and falls back to the spawn selector. For
     * checkpoints, removeLastCheckpoint itself reports whether anything was removed; for spawns,
     * emptiness is checked here before removeLastPoint is called. Example: with three checkpoints,
     * undo removes one and the reply shows a count of 2.
     */
    private void handleUndo(Player player) {
        if (!hasAdminPermission(player)) {
            return;
        }

        UUID uuid = player.getUniqueId();

        if (plugin.getCourseBuilders().containsKey(uuid)) {
            CourseBuilder builder = plugin.getCourseBuilders().get(uuid);
            if (builder.removeLastCheckpoint()) {
                player.sendMessage(ChatColor.YELLOW + plugin.tr("race.undo_checkpoint", "count",
                        builder.getCheckpoints().size()));
                // Called again after each change so the preview is drawn from the points as they
                // now are.
                builder.startParticleTask(plugin); // パーティクルを再描画
            } else {
                player.sendMessage(ChatColor.RED + plugin.tr("race.undo_no_checkpoint"));
            }
        } else if (plugin.getSpawnPointSelectors().containsKey(uuid)) {
            SpawnPointSelector selector = plugin.getSpawnPointSelectors().get(uuid);
            if (!selector.getTempSpawnPoints().isEmpty()) {
                selector.removeLastPoint();
                player.sendMessage(ChatColor.YELLOW + plugin.tr("race.undo_spawn", "count",
                        selector.getTempSpawnPoints().size()));
                selector.startParticleTask(plugin); // パーティクルを再描画
            } else {
                player.sendMessage(ChatColor.RED + plugin.tr("race.undo_no_spawn"));
            }
        } else {
            player.sendMessage(ChatColor.RED + plugin.tr("race.undo_not_available"));
        }
    }

    /**
     * Redo exists only for course checkpoints, so a player in a spawn session gets the
     * not-available reply. Because of the short-circuit null check, a missing builder and a failed
     * restore produce the same message.
     */
    private void handleRedo(Player player) {
        if (!hasAdminPermission(player)) {
            return;
        }

        CourseBuilder builder = plugin.getCourseBuilders().get(player.getUniqueId());
        if (builder != null && builder.restoreLastCheckpoint()) {
            player.sendMessage(ChatColor.GREEN + plugin.tr("race.redo_checkpoint", "count",
                    builder.getCheckpoints().size()));
            builder.startParticleTask(plugin); // パーティクルを再描画
        } else {
            player.sendMessage(ChatColor.RED + plugin.tr("race.redo_not_available"));
        }
    }

    /**
     * Works as a toggle. If a spawn session is already open, running setspawn again saves it
     * instead of opening a new one, and the course name argument is then ignored. The argument
     * count is checked first, so even that second call needs a name.
     */
    private void handleSetSpawn(Player player, String[] args) {
        if (!hasAdminPermission(player)) {
            return;
        }
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.usage.setspawn"));
            return;
        }

        // すでにスポーン設定モードかチェック
        if (plugin.getSpawnPointSelectors().containsKey(player.getUniqueId())) {
            // 既にモード中であれば、保存処理を呼び出す
            player.performCommand("race save");
            return;
        }

        String courseToSetSpawn = args[1];
        // No course lookup happens before the session opens. Whatever name was typed is passed to
        // saveSpawnPoints when the session is saved.
        SpawnPointSelector selector = new SpawnPointSelector(courseToSetSpawn);
        plugin.getSpawnPointSelectors().put(player.getUniqueId(), selector);
        selector.startParticleTask(plugin); // パーティクル表示を開始

        // スポーン地点設定ツールを付与
        player.getInventory().addItem(plugin.getSpawnPointTool());
        player.sendMessage(ChatColor.GREEN + plugin.tr("race.setspawn_started"));
        player.sendMessage(ChatColor.AQUA + plugin.tr("race.setspawn_hint"));
    }

    /**
     * Also a toggle, but the second call does not save. While a goal session is open, setgoal goes
     * to handleCancel instead of opening another session.
     */
    private void handleSetGoal(Player player, String[] args) {
        if (!hasAdminPermission(player)) {
            return;
        }
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.usage.setgoal"));
            return;
        }
        String goalCourseName = args[1];

        if (plugin.getGoalSelectors().containsKey(player.getUniqueId())) {
            handleCancel(player); // 既にモード中であればキャンセルする
            return;
        }

        // The course must already exist before a goal session opens. The loaded Course is used
        // only for this check; the selector keeps just the name.
        Course goalCourse = courseManager.loadCourse(goalCourseName);
        if (goalCourse == null) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.course_not_found", "course", goalCourseName));
            return;
        }

        plugin.getGoalSelectors().put(player.getUniqueId(), new GoalSelector(goalCourseName));
        player.getInventory().addItem(plugin.getGoalTool());
        player.sendMessage(ChatColor.GREEN + plugin.tr("race.setgoal_started"));
    }

    /**
     * Each call replaces any gate session the player already has with a new one for the named
     * course. The course is not loaded or checked here.
     */
    private void handleSetGate(Player player, String[] args) {
        if (!hasAdminPermission(player)) {
            return;
        }
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.usage.setgate"));
            return;
        }
        String gateCourseName = args[1];

        // GateSelectorセッションを開始
        plugin.getGateSelectors().put(player.getUniqueId(), new GateSelector(gateCourseName));

        // ゲート設定ツールをインベントリに追加
        player.getInventory().addItem(plugin.getGateTool());

        player.sendMessage(ChatColor.GREEN + plugin.tr("race.setgate_tool_added"));
        player.sendMessage(ChatColor.AQUA + plugin.tr("race.setgate_hint"));
    }

    private void handleTpGate(Player player, String[] args) {
        if (!hasAdminPermission(player)) {
            return;
        }
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.usage.tpgate"));
            return;
        }
        Course course = courseManager.loadCourse(args[1]);
        if (course == null) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.course_not_found", "course", args[1]));
            return;
        }
        if (!course.isGateSet()) {
            player.sendMessage(
                    ChatColor.RED + plugin.tr("race.tpgate_gate_not_set", "course", args[1]));
            return;
        }

        // Gate coordinates are stored together with a world name. That world must be loaded for
        // getWorld to return it; otherwise the handler only sends a message.
        World world = plugin.getServer().getWorld(course.getGateWorldName());
        if (world == null) {
            player.sendMessage(
                    ChatColor.RED + plugin.tr("race.tpgate_world_not_loaded", "world", course.getGateWorldName()));
            return;
        }

        // Averaging the min and max gives the middle of the gate span, and adding 0.5 moves from a
        // block corner to a block centre. Example: gate X from 10 to 13 gives (10+13)/2.0 = 11.5,
        // plus 0.5 = 12.0, which is the middle of the four-block run from x 10 to x 14.
        double centerX = (course.getGateMinX() + course.getGateMaxX()) / 2.0 + 0.5;
        double centerY = course.getGateMaxY() + 1.0; // ゲート天板の上に着地
        double centerZ = (course.getGateMinZ() + course.getGateMaxZ()) / 2.0 + 0.5;

        // Yaw and pitch are copied from the player's current location, so the player keeps facing
        // the same way after the teleport.
        Location target = new Location(world, centerX, centerY, centerZ,
                player.getLocation().getYaw(), player.getLocation().getPitch());
        player.teleport(target);
        player.sendMessage(ChatColor.GREEN + plugin.tr("race.tpgate_success", "course", course.getCourseName()));
    }

    /**
     * Clears grass-type plants along the course's centre line. For each spline point, it scans a
     * disc of radius lateralClearance around the point's block, at every height from that block up
     * to heightAboveGround above it, and sets matching blocks to air. Unlike clearglass apply, no
     * earlier states are kept, so this clearing cannot be undone through this class.
     */
    private void handleClearGrass(Player player, String[] args) {
        if (!hasAdminPermission(player)) {
            return;
        }
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.usage.cleargrass"));
            player.sendMessage(ChatColor.GRAY + plugin.tr("race.usage.cleargrass_example"));
            return;
        }

        Course course = courseManager.loadCourse(args[1]);
        if (course == null) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.course_not_found", "course", args[1]));
            return;
        }

        // The default scan height is 2 blocks above the path block. A given value is clamped to
        // the range 1..6, so 0 becomes 1 and 10 becomes 6. A non-number aborts the whole command
        // before any block changes.
        int heightAboveGround = 2;
        if (args.length >= 3) {
            try {
                heightAboveGround = Math.max(1, Math.min(6, Integer.parseInt(args[2])));
            } catch (NumberFormatException e) {
                player.sendMessage(ChatColor.RED + plugin.tr("race.cleargrass_offset_invalid"));
                return;
            }
        }

        List<Location> path = course.getSplinePath();
        // An empty spline means no path can be scanned, which is reported as missing checkpoints.
        if (path.isEmpty()) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.course_checkpoint_missing", "course", course.getCourseName()));
            return;
        }

        // The clearance reaches one block past half the course width. Example: width 5 gives
        // ceil(2.5) = 3 and a clearance of 4. Width 0 gives 0 + 1 = 1, and the max keeps the
        // radius at 1 or more.
        int halfWidth = (int) Math.ceil(course.getWidth() / 2.0);
        int lateralClearance = Math.max(1, halfWidth + 1);
        int clearedCount = 0;

        for (Location pathPoint : path) {
            World world = pathPoint.getWorld();
            // A point without a world is skipped, so one bad point does not stop the scan of the
            // rest.
            if (world == null) {
                continue;
            }
            int cx = pathPoint.getBlockX();
            int cy = pathPoint.getBlockY();
            int cz = pathPoint.getBlockZ();

            for (int dx = -lateralClearance; dx <= lateralClearance; dx++) {
                for (int dz = -lateralClearance; dz <= lateralClearance; dz++) {
                    // Offsets with dx² + dz² above the radius squared are skipped, which trims the
                    // square's corners into a circle. With a radius of 4, offset (3,3) gives 18 >
                    // 16 and is skipped, while (4,0) gives 16 and is kept.
                    if (dx * dx + dz * dz > lateralClearance * lateralClearance) {
                        continue;
                    }
                    // dy starts at 0, so the path block's own level is included. The scan only
                    // goes upward.
                    for (int dy = 0; dy <= heightAboveGround; dy++) {
                        Block block = world.getBlockAt(cx + dx, cy + dy, cz + dz);
                        if (CLEARABLE_GRASS.contains(block.getType())) {
                            // Passing applyPhysics false sets the block without triggering physics
                            // updates on its neighbours.
                            block.setType(Material.AIR, false);
                            // Discs of nearby path points overlap and visit the same block more
                            // than once. A cleared block is already air on later visits, so each
                            // removed plant is counted once.
                            clearedCount++;
                        }
                    }
                }
            }
        }

        player.sendMessage(ChatColor.GREEN + plugin.tr("race.cleargrass_done", "count",
                clearedCount, "course", course.getCourseName()));
        player.sendMessage(ChatColor.GRAY + plugin.tr("race.cleargrass_tip"));
    }

    /**
     * Every mode, cancel included, first creates a session through computeIfAbsent if the player
     * has none. Cancel then removes it straight away.
     */
    private void handleClearGlassEdit(Player player, String[] args) {
        if (!hasAdminPermission(player)) {
            return;
        }
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.usage.clearglass"));
            return;
        }

        String mode = args[1].toLowerCase();
        GrassEditSession session = plugin.getGrassEditSessions().computeIfAbsent(player.getUniqueId(),
                key -> new GrassEditSession());

        switch (mode) {
            // Edit only hands out the tool and does not reset the session, so any corner positions
            // and undo states already stored are kept.
            case "edit" -> {
                player.getInventory().addItem(plugin.getGrassEditTool());
                player.sendMessage(ChatColor.GREEN + plugin.tr("race.clearglass_edit_started"));
            }
            case "apply" -> applyGrassEdit(player, session);
            case "undo" -> undoGrassEdit(player, session);
            case "cancel" -> {
                // Dropping the session also discards the states recorded by the last apply, so a
                // later undo has nothing to restore.
                plugin.getGrassEditSessions().remove(player.getUniqueId());
                player.getInventory().remove(plugin.getGrassEditTool());
                player.sendMessage(ChatColor.YELLOW + plugin.tr("race.clearglass_edit_ended"));
            }
            default -> player.sendMessage(ChatColor.RED + plugin.tr("race.usage.clearglass"));
        }
    }

    /**
     * Clears every grass-type block in the axis-aligned box between the two stored corners,
     * inclusive at both ends, and records each block's state just before changing it.
     */
    private void applyGrassEdit(Player player, GrassEditSession session) {
        if (!session.hasSelection()) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.clearglass_selection_missing"));
            return;
        }

        Location pos1 = session.getPos1();
        Location pos2 = session.getPos2();
        // Both corners must be in the same world, because the loop below reads blocks only from
        // pos1's world.
        if (!pos1.getWorld().equals(pos2.getWorld())) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.clearglass_world_mismatch"));
            return;
        }

        // Taking the min and max lets the corners be given in any order. Example: pos1 x = 5 and
        // pos2 x = 2 give x from 2 to 5, which is four columns.
        int minX = Math.min(pos1.getBlockX(), pos2.getBlockX());
        int maxX = Math.max(pos1.getBlockX(), pos2.getBlockX());
        int minY = Math.min(pos1.getBlockY(), pos2.getBlockY());
        int maxY = Math.max(pos1.getBlockY(), pos2.getBlockY());
        int minZ = Math.min(pos1.getBlockZ(), pos2.getBlockZ());
        int maxZ = Math.max(pos1.getBlockZ(), pos2.getBlockZ());

        List<BlockState> previousStates = new ArrayList<>();
        int cleared = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block block = pos1.getWorld().getBlockAt(x, y, z);
                    if (CLEARABLE_GRASS.contains(block.getType())) {
                        // getState is taken before setType, so the snapshot holds the plant rather
                        // than the air that replaces it.
                        previousStates.add(block.getState());
                        block.setType(Material.AIR, false);
                        cleared++;
                    }
                }
            }
        }

        // This list replaces whatever the previous apply recorded, so undo reaches back one apply
        // only. An apply that cleared nothing stores an empty list, after which undo reports that
        // there is nothing to undo.
        session.setLastClearedStates(previousStates);
        player.sendMessage(ChatColor.GREEN + plugin.tr("race.clearglass_apply_done", "count", cleared));
        player.sendMessage(ChatColor.GRAY + plugin.tr("race.clearglass_undo_hint"));
    }

    private void undoGrassEdit(Player player, GrassEditSession session) {
        List<BlockState> states = session.getLastClearedStates();
        // A null list, as in a session that has never applied, is treated the same as an empty
        // one.
        if (states == null || states.isEmpty()) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.clearglass_no_undo"));
            return;
        }

        int restored = 0;
        for (BlockState state : states) {
            // update(true, false) forces the saved type back even though the block is now air, and
            // it keeps physics off, just as the clearing did.
            state.update(true, false);
            restored++;
        }
        // Storing an empty list afterwards makes a second undo report nothing to undo instead of
        // placing the same states again.
        session.setLastClearedStates(new ArrayList<>());
        player.sendMessage(ChatColor.GREEN + plugin.tr("race.clearglass_undo_done", "count", restored));
    }

    /**
     * Needs only the base permission. Each course name is sent as a clickable chat line, and
     * clicking it runs /race view with that name.
     */
    private void handleList(Player player) {
        List<String> courseNames = courseManager.getCourseNames();
        if (courseNames.isEmpty()) {
            player.sendMessage(ChatColor.YELLOW + plugin.tr("race.list_empty"));
            return;
        }
        player.sendMessage(ChatColor.GOLD + plugin.tr("race.list_title"));
        for (String name : courseNames) {
            TextComponent message = new TextComponent(ChatColor.AQUA + "- " + name);
            message.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/race view " + name));
            player.spigot().sendMessage(message);
        }
    }

    /**
     * Needs only the base permission. A new CourseViewer is created on every call for the loaded
     * course.
     */
    private void handleView(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.usage.view"));
            return;
        }
        Course course = courseManager.loadCourse(args[1]);
        if (course == null) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.course_not_found", "course", args[1]));
            return;
        }

        CourseViewer viewer = new CourseViewer(plugin, course);
        viewer.showForPlayer(player, 30);
        player.sendMessage(ChatColor.YELLOW + plugin.tr("race.view_show", "course", args[1]));
    }

    /**
     * Needs only the base permission. Unlike most handlers, its replies are built inline rather
     * than through tr. The length is printed with one decimal place, so 1234.56 shows as 1234.6.
     */
    private void handleLength(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "使用法: /race length <コース名>");
            return;
        }
        String courseName = args[1];
        Course course = courseManager.loadCourse(courseName);
        if (course == null) {
            player.sendMessage(ChatColor.RED + "コース「" + courseName + "」が見つかりません。");
            return;
        }
        double length = course.getCourseLength();
        player.sendMessage(
                ChatColor.GOLD + "コース「" + course.getCourseName() + "」の長さ: " + String.format("%.1f", length) + "m");
    }

    private void handleSetWidth(Player player, String[] args) {
        if (!hasAdminPermission(player)) {
            return;
        }
        if (args.length < 3) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.usage.setwidth"));
            return;
        }
        String courseName = args[1];
        int width;
        try {
            width = Integer.parseInt(args[2]);
            // Zero and negative widths are turned into a NumberFormatException so they share the
            // invalid-width reply with non-numbers. For example, "0", "-3" and "abc" all get the
            // same message.
            if (width <= 0) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.setwidth_invalid"));
            return;
        }

        // The boolean from saveCourseWidth is the only failure signal used here, and false is
        // reported as course not found.
        if (courseManager.saveCourseWidth(courseName, width)) {
            player.sendMessage(ChatColor.GOLD + plugin.tr("race.setwidth_done", "course", courseName, "width", width));
        } else {
            player.sendMessage(ChatColor.RED + plugin.tr("race.course_not_found_past", "course", courseName));
        }
    }

    private void handleSetDirection(Player player, String[] args) {
        if (!hasAdminPermission(player)) {
            return;
        }
        if (args.length < 3) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.usage.setdirection"));
            return;
        }
        String courseName = args[1];
        // Lowering the argument makes the four accepted spellings case-insensitive: clockwise or
        // cw, and counterclockwise or ccw.
        String direction = args[2].toLowerCase();

        boolean isClockwise;
        if (direction.equals("clockwise") || direction.equals("cw")) {
            isClockwise = true;
        } else if (direction.equals("counterclockwise") || direction.equals("ccw")) {
            isClockwise = false;
        } else {
            player.sendMessage(ChatColor.RED + plugin.tr("race.setdirection_invalid"));
            return;
        }

        if (courseManager.saveCourseDirection(courseName, isClockwise)) {
            // The direction word is itself looked up through tr, so it appears in the configured
            // language.
            player.sendMessage(ChatColor.GOLD + plugin.tr(
                    "race.setdirection_done",
                    "course", courseName,
                    "direction", isClockwise ? plugin.tr("race.direction_clockwise") : plugin.tr("race.direction_counterclockwise")));
        } else {
            player.sendMessage(ChatColor.RED + plugin.tr("race.course_not_found_past", "course", courseName));
        }
    }

    /**
     * Checks run in this order: argument count, numeric count, count of at least 1, course exists,
     * count not above the course's spawn points, then the optional track condition. The race is
     * prepared only if all of them pass. Example: 8 horses on a course with 6 spawn points is
     * refused with both counts shown.
     */
    private void handleStandby(Player player, String[] args) {
        if (!hasAdminPermission(player)) {
            return;
        }
        if (args.length < 3) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.usage.standby"));
            return;
        }

        String standbyCourseName = args[1];
        int horseCount;
        try {
            horseCount = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.horse_count_numeric"));
            return;
        }
        if (horseCount <= 0) {
            player.sendMessage(ChatColor.RED + "頭数は1以上で指定してください。");
            return;
        }

        Course course = courseManager.loadCourse(standbyCourseName);
        if (course == null) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.course_not_found", "course", standbyCourseName));
            return;
        }

        int spawnCount = course.getSpawnPoints().size();
        if (horseCount > spawnCount) {
            player.sendMessage(ChatColor.RED + "指定頭数(" + horseCount + "頭)がスポーン地点数(" + spawnCount + "箇所)を超えています。");
            player.sendMessage(ChatColor.YELLOW + "頭数は " + spawnCount + " 以下で指定してください。");
            return;
        }

        // Without a fourth argument the race uses STANDARD. A null from fromInput marks
        // unrecognised input and aborts the command.
        TrackCondition trackCondition = TrackCondition.STANDARD;
        if (args.length >= 4) {
            trackCondition = TrackCondition.fromInput(args[3]);
            if (trackCondition == null) {
                player.sendMessage(ChatColor.RED + plugin.tr("race.track_invalid"));
                return;
            }
        }

        // Manual races always use a fixed inline race name and the GENERAL grade. This handler's
        // own reply confirms only the track condition.
        raceManager.prepareRace(course, "手動開催", RaceGrade.GENERAL, horseCount, trackCondition);
        player.sendMessage(ChatColor.GREEN + plugin.tr("race.track_condition", "condition", trackCondition.getDisplayName()));
    }

    private void handleStart(Player player, String[] args) {
        if (!hasAdminPermission(player)) {
            return;
        }
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.usage.start"));
            return;
        }
        // Only the course name is passed on. Whether a prepared race exists for it is decided
        // inside startRaceCountdown, and this handler sends no reply of its own.
        String courseName = args[1]; // The course name to start
        raceManager.startRaceCountdown(courseName);
    }

    private void handleNext(Player player, String[] args) {
        if (!hasAdminPermission(player)) {
            return;
        }

        // サブコマンドで即座開始をサポート
        if (args.length > 1 && args[1].equalsIgnoreCase("start")) {
            player.sendMessage(ChatColor.YELLOW + plugin.tr("race.next_start_forcing"));
            boolean success = plugin.getRaceScheduler().startNextRaceNow();
            if (!success) {
                player.sendMessage(ChatColor.RED + plugin.tr("race.next_start_none"));
            }
            return;
        }

        RaceScheduler.ScheduledRace nextRace = plugin.getRaceScheduler().getNextRace();

        if (nextRace == null) {
            player.sendMessage(ChatColor.YELLOW + plugin.tr("race.next_none"));
            return;
        }

        player.sendMessage(ChatColor.GOLD + plugin.tr("race.next_title"));
        player.sendMessage(ChatColor.AQUA + plugin.tr(
                "race.next_time",
                "time", nextRace.time().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))));
        player.sendMessage(ChatColor.AQUA + plugin.tr("race.next_name", "name", nextRace.raceName()));
        player.sendMessage(ChatColor.AQUA + plugin.tr("race.next_course", "course", nextRace.courseName()));
        player.sendMessage(ChatColor.AQUA + plugin.tr("race.next_grade", "grade", nextRace.grade().getDisplayName()));
        player.sendMessage(ChatColor.AQUA + plugin.tr("race.next_count", "count", nextRace.horseCount()));
        player.sendMessage(ChatColor.GOLD + plugin.tr("race.separator"));
        player.sendMessage(ChatColor.GRAY + plugin.tr("race.next_force_hint"));
    }

    private void handleSchedule(Player player, String[] args) {
        if (!hasAdminPermission(player)) {
            return;
        }

        // No argument or "status" shows the current state. "start", "end" or "stop" switch the
        // automatic schedule. A false result from the scheduler is reported as a warning that it
        // is already running or already stopped, not as an error.
        if (args.length < 2 || args[1].equalsIgnoreCase("status")) {
            // ステータス表示
            RaceScheduler scheduler = plugin.getRaceScheduler();
            boolean enabled = scheduler.isAutoScheduleEnabled();

            player.sendMessage(ChatColor.AQUA + "自動スケジュール状態: " + (enabled ? ChatColor.GREEN + "稼働中" : ChatColor.RED + "停止中"));
            player.sendMessage(ChatColor.GRAY + "間隔: " + scheduler.getIntervalMinutes() + "分 / 受付: " + scheduler.getBettingWindowSeconds() + "秒");

            // The next race time is shown only while the schedule is enabled and the scheduler has
            // a time to report.
            if (enabled && scheduler.getNextRaceTime() != null) {
                player.sendMessage(ChatColor.GOLD + "次回自動開催: " + scheduler.getNextRaceTime().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm")));
            }

            player.sendMessage(ChatColor.GRAY + "開始: /race schedule start");
            player.sendMessage(ChatColor.GRAY + "停止: /race schedule end");
            return;
        }

        if (args[1].equalsIgnoreCase("start")) {
            boolean success = plugin.getRaceScheduler().startAutoSchedule();
            if (success) {
                player.sendMessage(ChatColor.GREEN + "自動レーススケジュールを開始しました。（" + plugin.getRaceScheduler().getIntervalMinutes() + "分間隔）");

                if (plugin.getRaceScheduler().getNextRaceTime() != null) {
                    player.sendMessage(ChatColor.GOLD + "次回開催: " + plugin.getRaceScheduler().getNextRaceTime().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm")));
                }
            } else {
                player.sendMessage(ChatColor.YELLOW + "自動レーススケジュールは既に稼働中です。");
            }
        } else if (args[1].equalsIgnoreCase("end") || args[1].equalsIgnoreCase("stop")) {
            boolean success = plugin.getRaceScheduler().stopAutoSchedule();
            if (success) {
                player.sendMessage(ChatColor.GREEN + "自動レーススケジュールを停止しました。");
            } else {
                player.sendMessage(ChatColor.YELLOW + "自動レーススケジュールは停止中です。");
            }
        } else {
            player.sendMessage(ChatColor.RED + "使用法: /race schedule <start|end|status>");
        }
    }

    private void handleEnd(Player player, String[] args) {
        if (!hasAdminPermission(player)) {
            return;
        }
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.usage.end"));
            return;
        }

        String courseToEnd = args[1];
        // The boolean from endRace alone decides between the success reply and the not-running
        // reply.
        boolean success = raceManager.endRace(courseToEnd);

        if (success) {
            player.sendMessage(ChatColor.GOLD + plugin.tr("race.end_success", "course", courseToEnd));
        } else {
            player.sendMessage(ChatColor.RED + plugin.tr("race.end_not_running", "course", courseToEnd));
        }
    }

    private void handleDebug(Player player, String[] args) {
        if (!hasAdminPermission(player)) {
            return;
        }
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.usage.debug"));
            return;
        }

        String debugType = args[1].toLowerCase();

        // "gate" and "spawns" need a course name in args[2]. "off" and "ai" manage the player's
        // entry in the plugin's AI debugger map.
        switch (debugType) {
            case "gate" -> {
                if (args.length < 3) {
                    player.sendMessage(ChatColor.RED + plugin.tr("race.usage.debug_gate"));
                    return;
                }
                Course courseToDebugGate = courseManager.loadCourse(args[2]);
                if (courseToDebugGate == null) {
                    player.sendMessage(ChatColor.RED + plugin.tr("race.course_not_found", "course", args[2]));
                    return;
                }

                CourseViewer viewer = new CourseViewer(plugin, courseToDebugGate);
                viewer.showGateBoundary(player, 30);
                player.sendMessage(ChatColor.YELLOW + plugin.tr("race.debug_gate_show", "course", args[2]));
            }

            case "spawns" -> {
                if (args.length < 3) {
                    player.sendMessage(ChatColor.RED + plugin.tr("race.usage.debug_spawns"));
                    return;
                }
                Course courseToDebugSpawns = courseManager.loadCourse(args[2]);
                if (courseToDebugSpawns == null) {
                    player.sendMessage(ChatColor.RED + plugin.tr("race.course_not_found", "course", args[2]));
                    return;
                }

                List<Location> spawnPoints = courseToDebugSpawns.getSpawnPoints();
                if (spawnPoints == null || spawnPoints.isEmpty()) {
                    player.sendMessage(ChatColor.YELLOW + plugin.tr("race.debug_spawns_none", "course", args[2]));
                    return;
                }

                player.sendMessage(ChatColor.GOLD + plugin.tr("race.debug_spawns_title", "course", args[2]));
                int i = 1;
                // Rows are numbered from 1. The values are fed into a format string taken from tr,
                // so the translated text must hold placeholders for an int and three doubles, in
                // that order.
                for (Location loc : spawnPoints) {
                    player.sendMessage(String.format(ChatColor.AQUA + plugin.tr("race.debug_spawns_row"), i++,
                            loc.getX(), loc.getY(), loc.getZ()));
                }
            }

            case "off" -> {
                // The entry is removed whether or not one existed, and the reply is the same in
                // both cases.
                plugin.getAiDebuggers().remove(player.getUniqueId());
                player.sendMessage(ChatColor.YELLOW + plugin.tr("race.debug_ai_off"));
            }

            case "ai" -> handleDebugAI(player, args);

            default -> player.sendMessage(ChatColor.RED + plugin.tr("race.debug_target_invalid"));
        }
    }

    /**
     * Horse numbers are 1-based for the player: typing 3 selects index 2, and giving no number
     * selects index 0. Results out of range, such as 0 or a number above the field size, are
     * turned away by the bounds check instead of throwing.
     */
    private void handleDebugAI(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.usage.debug_ai"));
            return;
        }

        String courseName = args[2];
        Race race = raceManager.getRace(courseName);
        if (race == null) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.debug_not_running"));
            return;
        }

        int horseIndex = 0; // デフォルトは1頭目
        if (args.length > 3) {
            try {
                horseIndex = Integer.parseInt(args[3]) - 1; // 馬番
            } catch (NumberFormatException e) {
                player.sendMessage(ChatColor.RED + plugin.tr("race.horse_number_numeric"));
                return;
            }
        }

        List<RacingHorse> competitors = race.getCompetitors();
        if (horseIndex >= 0 && horseIndex < competitors.size()) {
            RacingHorse targetHorse = competitors.get(horseIndex);
            // Stores the horse's UUID, not the RacingHorse itself, under the player. Because put
            // replaces any earlier entry, a player follows one horse at a time.
            plugin.getAiDebuggers().put(player.getUniqueId(), targetHorse.getHorseUUID());
            player.sendMessage(ChatColor.GREEN + plugin.tr("race.debug_ai_started", "horse", targetHorse.getName()));
            player.sendMessage(ChatColor.GRAY + plugin.tr("race.debug_ai_hint"));
        } else {
            player.sendMessage(ChatColor.RED + plugin.tr("race.horse_number_invalid"));
        }
    }

    // ===== 馬管理コマンド =====

    private void handleHorse(Player player, String[] args) {
        // Horse subcommands skip the admin check, so any player with the base permission can use
        // them. Each one works only on horses looked up by the caller's own UUID.
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.usage.horse"));
            return;
        }

        String sub = args[1].toLowerCase();
        switch (sub) {
            case "list" -> handleHorseList(player);
            case "info" -> handleHorseInfo(player, args);
            case "name" -> handleHorseRename(player, args);
            case "retire" -> handleHorseRetire(player, args);
            case "get" -> handleHorseGet(player);
            default -> player.sendMessage(ChatColor.RED + plugin.tr("race.usage.horse"));
        }
    }

    private void handleHorseList(Player player) {
        List<RacingHorse> horses = plugin.getHorseManager().getPlayerHorses(player.getUniqueId());
        if (horses.isEmpty()) {
            player.sendMessage(ChatColor.YELLOW + plugin.tr("race.horse_none"));
            return;
        }

        player.sendMessage(ChatColor.GOLD + plugin.tr("race.horse_list_title"));
        for (int i = 0; i < horses.size(); i++) {
            RacingHorse horse = horses.get(i);
            int races = horse.getTotalRaces();
            // The win rate is a percentage with a guard against dividing by zero. Example: 3 wins
            // in 12 races gives 25.0, and no races gives 0.0.
            double winRate = races == 0 ? 0.0 : (horse.getWins() * 100.0) / races;
            // The row pattern comes from tr and is filled by position: number, name, wins, races,
            // win rate. Printed numbers start at 1, while info, name and retire pass the typed
            // number unchanged to getPlayerHorseByIndex.
            player.sendMessage(ChatColor.AQUA + String.format(
                    plugin.tr("race.horse_list_row"),
                    i + 1,
                    horse.getName(),
                    horse.getWins(),
                    races,
                    winRate));
        }
    }

    private void handleHorseInfo(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.usage.horse_info"));
            return;
        }

        int index;
        try {
            index = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.horse_number_numeric"));
            return;
        }

        RacingHorse horse = plugin.getHorseManager().getPlayerHorseByIndex(player.getUniqueId(), index);
        if (horse == null) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.horse_not_found"));
            return;
        }

        player.sendMessage(ChatColor.GOLD + plugin.tr("race.horse_info_title"));
        player.sendMessage(ChatColor.AQUA + plugin.tr("race.horse_info_name", "name", horse.getName()));
        player.sendMessage(ChatColor.AQUA + plugin.tr("race.horse_info_generation", "generation", horse.getGeneration(), "age", horse.getAge()));
        // The stats go through String.format on a translated pattern, so that pattern decides the
        // precision and order of top speed, stamina and guts.
        player.sendMessage(ChatColor.AQUA + String.format(plugin.tr("race.horse_info_stats"), horse.getTopSpeed(), horse.getMaxStamina(), horse.getGuts()));
        player.sendMessage(ChatColor.AQUA + plugin.tr("race.horse_info_style", "style", horse.getRunningStyle(), "temperament", horse.getTemperament()));
        player.sendMessage(ChatColor.AQUA + plugin.tr("race.horse_info_aptitude", "aptitude", horse.getTrackConditionAptitudeSummary()));
        player.sendMessage(ChatColor.AQUA + plugin.tr("race.horse_info_best_track", "track", horse.getBestTrackCondition().getDisplayName()));
        player.sendMessage(ChatColor.AQUA + plugin.tr("race.horse_info_record", "wins", horse.getWins(), "races", horse.getTotalRaces()));
    }

    private void handleHorseRename(Player player, String[] args) {
        if (args.length < 4) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.usage.horse_name"));
            return;
        }

        int index;
        try {
            index = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.horse_number_numeric"));
            return;
        }

        RacingHorse horse = plugin.getHorseManager().getPlayerHorseByIndex(player.getUniqueId(), index);
        if (horse == null) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.horse_not_found"));
            return;
        }

        // Every argument from args[3] on is joined with single spaces, so names of several words
        // work. For example, "/race horse name 2 Silver Wind" gives "Silver Wind".
        String newName = String.join(" ", java.util.Arrays.copyOfRange(args, 3, args.length)).trim();
        if (newName.isEmpty()) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.horse_name_required"));
            return;
        }
        // The limit counts Java chars: a name of 24 chars is accepted and one of 25 is refused.
        if (newName.length() > 24) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.horse_name_too_long"));
            return;
        }

        // The name is changed on the in-memory horse first and then written to storage by
        // saveHorses.
        horse.setRegisteredName(newName);
        plugin.getHorseManager().saveHorses();
        player.sendMessage(ChatColor.GREEN + plugin.tr("race.horse_renamed", "name", newName));
    }

    private void handleHorseRetire(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.usage.horse_retire"));
            return;
        }

        int index;
        try {
            index = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.horse_number_numeric"));
            return;
        }

        RacingHorse horse = plugin.getHorseManager().getPlayerHorseByIndex(player.getUniqueId(), index);
        if (horse == null) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.horse_not_found"));
            return;
        }

        // retireHorse receives the player's UUID and the id of the horse found by index.
        // saveHorses runs only if it reports success.
        if (!plugin.getHorseManager().retireHorse(player.getUniqueId(), horse.getHorseId())) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.horse_retire_failed"));
            return;
        }

        plugin.getHorseManager().saveHorses();
        // The name is read from the horse object this method still holds after retiring it.
        player.sendMessage(ChatColor.YELLOW + plugin.tr("race.horse_retired", "name", horse.getName()));
    }

    private void handleHorseGet(Player player) {
        // createHorse is called with null as its second argument. A null result means no horse was
        // created, and nothing is saved.
        RacingHorse horse = plugin.getHorseManager().createHorse(player.getUniqueId(), null);
        if (horse == null) {
            player.sendMessage(ChatColor.RED + plugin.tr("race.horse_get_failed"));
            return;
        }

        plugin.getHorseManager().saveHorses();
        player.sendMessage(ChatColor.GREEN + plugin.tr("race.horse_get_success", "name", horse.getName()));
        player.sendMessage(ChatColor.GRAY + plugin.tr("race.horse_get_hint"));
    }

    private void handleReloadAi(Player player) {
        if (!hasAdminPermission(player)) {
            return;
        }
        // The plugin config is reloaded first, then the AI profile manager. The reply names the
        // profile that is current after both reloads.
        plugin.reloadConfig();
        plugin.getAiProfileManager().reload();
        player.sendMessage(ChatColor.GREEN + plugin.tr(
                "race.ai_reloaded",
                "profile", plugin.getAiProfileManager().getCurrentProfileName()));
    }

    private boolean hasBasePermission(Player player) {
        // The admin permission alone also grants base access, so admins do not need
        // horseracing.race as well.
        return player.hasPermission("horseracing.race") || player.hasPermission("horseracing.race.admin");
    }

    private boolean hasAdminPermission(Player player) {
        // Sends the refusal message itself, so callers only need to return when this gives false.
        // The list, view, length and horse handlers never call it.
        if (player.hasPermission("horseracing.race.admin")) {
            return true;
        }
        player.sendMessage(ChatColor.RED + plugin.tr("race.no_admin_permission"));
        return false;
    }
}
