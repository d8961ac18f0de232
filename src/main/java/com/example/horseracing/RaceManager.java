/*
 * Runs the lifecycle of races, with at most one race per course name. prepareRace checks the
 * course, orders the spawn points and force-loads chunks. It then spawns frozen, saddled horses
 * for the chosen competitors, snapshots the gate blocks and sets the race to STANDBY.
 * startRaceCountdown schedules a once-per-second countdown that opens the gate doors, later clears
 * the frame, starts the per-tick RaceTask and releases each horse after a delay based on its start
 * dash. endRace settles payouts, records results, removes the entities, restores the gate snapshot
 * and releases the forced chunks; three maps keyed by course name hold this shared state.
 */
package com.example.horseracing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Horse;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class RaceManager {

	private final HorseRacingPlugin plugin;
	/**
	 * An entry exists from a successful prepareRace until endRace, and its presence makes
	 * prepareRace skip that course.
	 */
	private final Map<String, Race> activeRaces = new HashMap<>();
	/**
	 * Gate door and frame block states captured during preparation; restoreGate removes an entry
	 * and writes it back.
	 */
	private final Map<String, Map<Location, BlockData>> courseGateSnapshots = new HashMap<>();
	/**
	 * Chunk keys in "cx:cz" form that this manager force-loaded for each course, so
	 * unloadRaceChunks releases exactly those chunks.
	 */
	private final Map<String, Set<String>> forcedRaceChunks = new HashMap<>();

	public RaceManager(HorseRacingPlugin plugin) {
		this.plugin = plugin;
	}

	public Race getRace(String courseName) {
		return activeRaces.get(courseName);
	}

	/**
	 * Same as the full overload with TrackCondition.STANDARD.
	 */
	public void prepareRace(Course course, String raceName, RaceGrade grade, int horseCount) {
		prepareRace(course, raceName, grade, horseCount, TrackCondition.STANDARD);
	}

	public void prepareRace(Course course, String raceName, RaceGrade grade, int horseCount,
			TrackCondition trackCondition) {
		if (course == null) {
			plugin.getLogger().warning("prepareRaceにnullのコースが渡されました。");
			return;
		}
		String courseNameKey = course.getCourseName();
		if (activeRaces.containsKey(courseNameKey)) {
			Bukkit.broadcastMessage(ChatColor.YELLOW + "コース「" + courseNameKey + "」では既にレースが進行中のため、次のレースはスキップされます。");
			return;
		}
		if (!course.isGateSet() || !course.isGoalLineSet() || course.getSpawnPoints().isEmpty()) {
			plugin.getLogger().warning("コース「" + courseNameKey + "」の設定が不十分なため、レースを開始できません。");
			return;
		}
		// Asking for more horses than there are spawn points aborts the race rather than running a
		// smaller field.
		if (course.getSpawnPoints().size() < horseCount) {
			plugin.getLogger()
					.warning("コース「" + courseNameKey + "」のスポーン地点が不足しています。(" + course.getSpawnPoints().size() + "/"
							+ horseCount + ")");
			return;
		}

		List<Location> spawnLocations = new ArrayList<>(course.getSpawnPoints());
		List<Location> path = course.getSplinePath();
		// Orders spawn points by their signed distance from the first path point along the
		// horizontal perpendicular to the first segment, pointing to the outside of the turn. The
		// smallest projection sorts first. Example: a clockwise course heading +X gives
		// outsideVector (0,0,-1), so a spawn at z=+2 (d=-2) comes before one at z=-2 (d=+2).
		if (path.size() >= 2) {
			Location cp0 = path.get(0);
			Vector startDir = path.get(1).toVector().subtract(cp0.toVector()).normalize();
			Vector outsideVector = course.isClockwise() ? new Vector(startDir.getZ(), 0, -startDir.getX()).normalize()
					: new Vector(-startDir.getZ(), 0, startDir.getX()).normalize();
			spawnLocations.sort((loc1, loc2) -> {
				double d1 = loc1.toVector().subtract(cp0.toVector()).dot(outsideVector);
				double d2 = loc2.toVector().subtract(cp0.toVector()).dot(outsideVector);
				return Double.compare(d1, d2);
			});
		}
		// Takes the first horseCount points of the sorted copy, so the innermost point becomes
		// gate 1.
		List<Location> finalSpawnPoints = spawnLocations.subList(0, horseCount);

		// Forces the gate, spawn and path chunks before any horse is spawned into them.
		loadRaceChunks(course);
		Race race = new Race(course, raceName, grade, trackCondition);
		activeRaces.put(courseNameKey, race);

		List<RacingHorse> selectedHorses = plugin.getHorseManager().pickRandomCpuHorses(horseCount);

		// Tops up the field with newly created horses when there are too few CPU horses. A null
		// from createHorse stops the loop, and the spawn loop below then stops at the shorter of
		// the two lists.
		while (selectedHorses.size() < horseCount) {
			RacingHorse createdHorse = plugin.getHorseManager().createHorse(null, null);
			if (createdHorse == null) {
				break;
			}
			selectedHorses.add(createdHorse);
		}

		for (int i = 0; i < finalSpawnPoints.size() && i < selectedHorses.size(); i++) {
			Location spawnLoc = finalSpawnPoints.get(i);
			Horse horse = (Horse) spawnLoc.getWorld().spawnEntity(spawnLoc, EntityType.HORSE);
			horse.setTamed(true);
			horse.getInventory().setSaddle(new ItemStack(Material.SADDLE));
			horse.setOwner(null);
			// A base speed of 0 keeps the horse standing at its gate.
			horse.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).setBaseValue(0.0);
			// Scale is set only when the horse reports the attribute; generateHorseScale returns
			// 1.0.
			if (horse.getAttribute(Attribute.GENERIC_SCALE) != null) {
				horse.getAttribute(Attribute.GENERIC_SCALE).setBaseValue(generateHorseScale());
			}

			RacingHorse competitor = selectedHorses.get(i);
			// Index i becomes gate and number i+1, so the first horse is shown as "1番 name".
			competitor.prepareForRace(horse.getUniqueId(), i + 1, i + 1);
			horse.setCustomName(ChatColor.WHITE + "" + (i + 1) + "番 " + competitor.getName());
			horse.setCustomNameVisible(true);
			race.addCompetitor(competitor);
		}

		// If no competitor could be added, this undoes the registration and chunk forcing so that
		// a later prepareRace on this course is not blocked.
		if (race.getCompetitors().isEmpty()) {
			activeRaces.remove(courseNameKey);
			unloadRaceChunks(course);
			plugin.getLogger().warning("出走可能な馬データが不足しているため、レース準備を中止しました: " + courseNameKey);
			return;
		}

		// Taken after spawning and before any door opens, so restoreGate can rebuild the closed
		// gate.
		saveGateSnapshot(course);
		race.initializeOddsManager(plugin);
		race.setState(Race.RaceState.STANDBY);

		Bukkit.broadcastMessage(ChatColor.AQUA + "レース「" + raceName + "」馬場状態: " + race.getTrackCondition().getDisplayName());
	}

	private double generateHorseScale() {
		return 1.0;
	}

	public void startRaceCountdown(String courseName) {
		Race race = activeRaces.get(courseName);
		if (race == null) {
			plugin.getLogger().warning("カウントダウンを開始しようとしましたが、レース「" + courseName + "」が見つかりません。");
			return;
		}
		// Only a STANDBY race can begin. The task runs immediately and then every 20 ticks.
		if (race.getState() != Race.RaceState.STANDBY) {
			Bukkit.broadcastMessage(ChatColor.YELLOW + "レース「" + courseName + "」はベット受付中でないため、開始できませんでした。");
			return;
		}
		new RaceCountdownTask(race).runTaskTimer(plugin, 0L, 20L);
	}

	/**
	 * Door entries are "x,y,z" strings parsed directly, so a malformed entry throws here instead
	 * of being skipped. Calling loadRaceChunks again forces only chunks not already recorded.
	 */
	public void openGate(Course course) {
		World world = Bukkit.getWorld(course.getGateWorldName());
		if (world == null)
			return;
		loadRaceChunks(course);
		boolean firstDoor = true;
		for (String doorStr : course.getGateDoors()) {
			String[] parts = doorStr.split(",");
			int x = Integer.parseInt(parts[0]);
			int y = Integer.parseInt(parts[1]);
			int z = Integer.parseInt(parts[2]);
			Location doorLocation = new Location(world, x, y, z);
			world.getBlockAt(doorLocation).setType(Material.AIR);
			// Only the first door plays the effect, centred on that block.
			if (firstDoor) {
				plugin.getEffectManager().playGateOpenEffect(doorLocation.add(0.5, 0.5, 0.5));
				firstDoor = false;
			}
		}
	}

	/**
	 * Door and frame blocks that are air are left out, so restoring never writes air. Each stored
	 * value is a clone of the block data.
	 */
	private void saveGateSnapshot(Course course) {
		World world = Bukkit.getWorld(course.getGateWorldName());
		if (world == null)
			return;
		Map<Location, BlockData> snapshot = new HashMap<>();
		List<String> allGateBlocks = new ArrayList<>();
		allGateBlocks.addAll(course.getGateDoors());
		allGateBlocks.addAll(course.getGateFrame());
		for (String coord : allGateBlocks) {
			Location loc = parseCourseBlock(world, coord);
			if (loc == null || loc.getBlock().getType().isAir())
				continue;
			snapshot.put(loc, loc.getBlock().getBlockData().clone());
		}
		courseGateSnapshots.put(course.getCourseName(), snapshot);
	}

	/**
	 * Turns each non-air frame block into air with a small cloud puff. Entries that fail to parse
	 * are skipped.
	 */
	public void removeGateFrame(Course course) {
		World world = Bukkit.getWorld(course.getGateWorldName());
		if (world == null)
			return;
		for (String coord : course.getGateFrame()) {
			Location loc = parseCourseBlock(world, coord);
			if (loc == null || loc.getBlock().getType().isAir())
				continue;
			loc.getBlock().setType(Material.AIR);
			world.spawnParticle(Particle.CLOUD, loc.clone().add(0.5, 0.5, 0.5), 3, 0.2, 0.2, 0.2, 0.05);
		}
	}

	public void restoreGate(String courseName) {
		// remove makes restoring one-shot, so a second call finds nothing and returns.
		Map<Location, BlockData> snapshot = courseGateSnapshots.remove(courseName);
		if (snapshot == null)
			return;
		for (Map.Entry<Location, BlockData> entry : snapshot.entrySet()) {
			entry.getKey().getBlock().setBlockData(entry.getValue());
		}
	}

	/**
	 * Returns null on any parse failure and logs the offending coordinate string.
	 */
	private Location parseCourseBlock(World world, String coord) {
		try {
			String[] parts = coord.split(",");
			int x = Integer.parseInt(parts[0]);
			int y = Integer.parseInt(parts[1]);
			int z = Integer.parseInt(parts[2]);
			return new Location(world, x, y, z);
		} catch (Exception e) {
			plugin.getLogger().warning("ゲート座標のパースに失敗: " + coord);
			return null;
		}
	}

	/**
	 * Returns the live map, so changes made by callers affect this manager.
	 */
	public Map<String, Race> getActiveRaces() {
		return activeRaces;
	}

	/**
	 * Returns false when no race is registered for the course. A race that is not yet FINISHED is
	 * forced to that state, which also makes a pending countdown task cancel on its next run.
	 */
	public boolean endRace(String courseName) {
		Race race = activeRaces.get(courseName);
		if (race == null)
			return false;
		if (race.getState() != Race.RaceState.FINISHED) {
			race.setState(Race.RaceState.FINISHED);
			Bukkit.broadcastMessage(ChatColor.AQUA + "レース「" + courseName + "」が管理者によって終了されました。");
		}
		plugin.getBettingManager().processPayouts(race, plugin.getEconomyManager());

		List<RaceResult> results = race.getResults();
		if (!results.isEmpty()) {
			// Each result whose horse is still a competitor updates its record, with rank 1
			// counted as a win; the horses are saved afterwards.
			for (RaceResult result : results) {
				RacingHorse horse = race.getHorseByUUID(result.getHorseUUID());
				if (horse != null) {
					horse.recordRaceResult(result.getRank() == 1);
				}
			}
		}
		plugin.getHorseManager().saveHorses();

		// Entities are looked up by UUID, and ones that are already gone are skipped.
		for (RacingHorse competitor : race.getCompetitors()) {
			Entity horse = Bukkit.getEntity(competitor.getHorseUUID());
			if (horse != null) {
				horse.remove();
			}
		}

		// 念のためゲートを復元し、居残りブロックを残さない。
		restoreGate(courseName);
		activeRaces.remove(courseName);
		unloadRaceChunks(race.getCourse());
		plugin.debugLog("コース「" + courseName + "」のレースが終了処理されました。");
		return true;
	}

	/**
	 * Block coordinates shifted right by 4 give chunk coordinates, flooring negatives too (-1 >> 4
	 * = -1). Example: gate x from 30 to 40 covers chunks 1 to 2. This forces the whole gate box
	 * plus the chunk of every spawn point and path point in the gate's world.
	 */
	private void loadRaceChunks(Course course) {
		World world = Bukkit.getWorld(course.getGateWorldName());
		if (world == null)
			return;
		Set<String> chunkKeys = forcedRaceChunks.computeIfAbsent(course.getCourseName(), k -> new HashSet<>());
		int minChunkX = Math.min(course.getGateMinX(), course.getGateMaxX()) >> 4;
		int maxChunkX = Math.max(course.getGateMinX(), course.getGateMaxX()) >> 4;
		int minChunkZ = Math.min(course.getGateMinZ(), course.getGateMaxZ()) >> 4;
		int maxChunkZ = Math.max(course.getGateMinZ(), course.getGateMaxZ()) >> 4;
		for (int cx = minChunkX; cx <= maxChunkX; cx++) {
			for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
				forceChunk(world, cx, cz, chunkKeys);
			}
		}
		if (course.getSpawnPoints() != null) {
			for (Location spawn : course.getSpawnPoints()) {
				if (spawn == null || spawn.getWorld() == null || !spawn.getWorld().getName().equals(world.getName())) {
					continue;
				}
				forceChunk(world, spawn.getBlockX() >> 4, spawn.getBlockZ() >> 4, chunkKeys);
			}
		}
		List<Location> path = course.getSplinePath();
		if (path != null) {
			for (Location loc : path) {
				if (loc == null || loc.getWorld() == null || !loc.getWorld().getName().equals(world.getName())) {
					continue;
				}
				forceChunk(world, loc.getBlockX() >> 4, loc.getBlockZ() >> 4, chunkKeys);
			}
		}
	}

	private void forceChunk(World world, int cx, int cz, Set<String> chunkKeys) {
		String key = cx + ":" + cz;
		// Set.add returns false for a known key, so each chunk is force-loaded at most once per
		// course and recorded for release.
		if (chunkKeys.add(key)) {
			world.setChunkForceLoaded(cx, cz, true);
		}
	}

	private void unloadRaceChunks(Course course) {
		World world = Bukkit.getWorld(course.getGateWorldName());
		if (world == null)
			return;
		// Removing the entry means a repeated call releases nothing.
		Set<String> chunkKeys = forcedRaceChunks.remove(course.getCourseName());
		if (chunkKeys == null)
			return;
		for (String key : chunkKeys) {
			String[] parts = key.split(":");
			int cx = Integer.parseInt(parts[0]);
			int cz = Integer.parseInt(parts[1]);
			world.setChunkForceLoaded(cx, cz, false);
		}
	}

	/**
	 * The constructor switches the race to COUNTDOWN and finalizes the odds before the first run.
	 */
	private class RaceCountdownTask extends BukkitRunnable {
		private final Race race;
		/**
		 * The task announces 5 down to 1 on its first five runs and starts the race on the sixth,
		 * about 100 ticks after it is scheduled.
		 */
		private int countdown = 5;

		public RaceCountdownTask(Race race) {
			this.race = race;
			race.setState(Race.RaceState.COUNTDOWN);
			race.getOddsManager().finalizeOdds();
		}

		@Override
		public void run() {
			if (race.getState() == Race.RaceState.FINISHED) {
				this.cancel();
			} else if (countdown > 0) {
				Bukkit.broadcastMessage(ChatColor.GOLD + race.getCourse().getCourseName() + " " + countdown + "秒前！");
				countdown--;
			} else {
				this.cancel();
				Bukkit.broadcastMessage(ChatColor.GREEN + race.getCourse().getCourseName() + " スタート！");
				race.setState(Race.RaceState.RUNNING);
				race.setStartTime(System.currentTimeMillis());
				openGate(race.getCourse());

				// Clears the frame 100 ticks after the start, but only if the race is still
				// running then.
				new BukkitRunnable() {
					@Override
					public void run() {
						if (race.getState() == Race.RaceState.RUNNING) {
							removeGateFrame(race.getCourse());
						}
					}
				}.runTaskLater(plugin, 100L);

				new RaceTask(plugin, race, plugin.getBettingManager(), plugin.getEffectManager()).runTaskTimer(plugin,
						0L, 1L);

				for (RacingHorse competitor : race.getCompetitors()) {
					// Maps a startDash of 0.9 to 1.1 onto 0 to 1, and the delay is 18 minus that
					// value times 16, truncated. Example: 1.0 gives 0.5 and 10 ticks; 1.1 gives 2
					// ticks; 0.9 gives 18 ticks. Values outside the range extend the line, and the
					// horse switches to APPROACHING only if its entity is still alive.
					double startAbility = (competitor.getStartDash() - 0.9) / 0.2;
					long delayTicks = 18L - (long) (startAbility * 16.0);
					Bukkit.getScheduler().runTaskLater(plugin, () -> {
						if (competitor.getEntity() != null && !competitor.getEntity().isDead()) {
							competitor.setState(HorseState.APPROACHING);
						}
					}, delayTicks);
				}
			}
		}
	}
}
