/*
 * Plays particle and sound effects for a race. updateHorseEffects is called per horse with race
 * progress and rank, and it layers state warnings with a running-style aura; the gate, overtake
 * and finish methods are one-shot cues for a location or a horse. Particles whose names differ
 * between server versions are looked up by name, with CRIT as the fallback, so the class loads
 * even when a name is missing. A shared Random makes some sounds play on only a fraction of calls.
 */
package com.example.horseracing;

import java.util.Random;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Horse;

/**
 * パーティクル名の違いを吸収しつつ、レースのエフェクトを再生するたぬ♪
 */
public class EffectManager {

    private final HorseRacingPlugin plugin;
    /**
     * Shared by the effect methods so that some sounds do not fire on every call.
     */
    private final Random random = new Random();

    // 候補のパーティクル名から最初に存在するものを返す安全な仕組みたぬ（無ければCRIT）
    private static Particle resolveParticle(String... names) {
        // Each name is upper-cased and tried in the given order. An unknown name makes valueOf
        // throw, the exception is swallowed, and the next candidate is tried, for example POOF and
        // then EXPLOSION_NORMAL.
        for (String name : names) {
            try {
                return Particle.valueOf(name.toUpperCase());
            } catch (IllegalArgumentException ignored) {}
        }
        return Particle.CRIT;
    }

    /**
     * These are resolved once when the class loads, so every effect reuses the same constant
     * instead of searching again.
     */
    private static final Particle P_EXPLOSION = resolveParticle("POOF", "EXPLOSION_NORMAL");
    private static final Particle P_DUST      = resolveParticle("DUST", "REDSTONE");

    public EffectManager(HorseRacingPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * 馬の状態に応じたパーティクルエフェクトを生成するたぬ〜♪
     */
    public void updateHorseEffects(RacingHorse horse, double raceProgress, int rank) {
        Horse entity = horse.getEntity();
        if (entity == null) return;

        // 1. オーバーレーシング（悪い意味のエフェクト）
        if (horse.isOverRacing()) {
            playOverRacingEffect(entity);
        }

        // 2. スタミナ切れ間近（警告）
        if (horse.getCurrentStamina() < horse.getMaxStamina() * 0.2) {
            playStaminaLowEffect(entity);
        }

        // 3. ラストスパート（終盤のカッコいい演出たぬ！）
        if (raceProgress > 0.7 && horse.getCurrentStamina() < horse.getMaxStamina() * 0.4) {
            playLastSpurtEffect(entity);
        }

        // 脚質ごとの特定オーラ演出
        playRunningStyleAura(horse, raceProgress, rank);
    }

    /**
     * ゲートオープン時の一斉エフェクトたぬ♪
     */
    public void playGateOpenEffect(Location gateLocation) {
        World world = gateLocation.getWorld();
        if (world == null) return;
        world.spawnParticle(P_EXPLOSION, gateLocation, 1);
        world.playSound(gateLocation, Sound.ENTITY_ENDER_DRAGON_GROWL, 0.5f, 0.8f);
    }

    /**
     * 追い抜き時のエフェクトたぬ〜！
     */
    public void playOvertakeEffect(Location horseLocation) {
        World world = horseLocation.getWorld();
        if (world == null) return;
        world.spawnParticle(Particle.SWEEP_ATTACK, horseLocation, 1);
        world.playSound(horseLocation, Sound.ITEM_TRIDENT_RIPTIDE_2, 0.7f, 1.5f);
    }

    /**
     * ゴール時の祝福エフェクトたぬ♪
     */
    public void playFinishEffect(RacingHorse horse, int rank) {
        Horse entity = horse.getEntity();
        if (entity == null) return;

        if (rank == 1) {
            // Only rank 1 gets hearts and the toast sound; every other rank, including 0, gets the
            // villager particles and no sound.
            entity.getWorld().spawnParticle(Particle.HEART, entity.getLocation().add(0, 1.5, 0), 15, 0.5, 0.5, 0.5);
            entity.getWorld().playSound(entity.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.2f, 1.0f);
        } else {
            entity.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, entity.getLocation().add(0, 1.0, 0), 20, 0.5, 0.5, 0.5);
        }
    }

    private void playOverRacingEffect(Horse entity) {
        World world = entity.getWorld();
        // The eye location is used only for the sound; the dust is placed one block above the
        // feet.
        Location loc = entity.getEyeLocation();
        world.spawnParticle(P_DUST, entity.getLocation().add(0, 1, 0), 5, new Particle.DustOptions(Color.RED, 1.2f));
        // nextInt(10) == 0 holds on about one call in ten, so the angry sound does not play on
        // every update.
        if (random.nextInt(10) == 0) {
            world.playSound(loc, Sound.ENTITY_HORSE_ANGRY, 0.5f, 1.2f);
        }
    }

    private void playStaminaLowEffect(Horse entity) {
        World world = entity.getWorld();
        world.spawnParticle(Particle.SOUL, entity.getLocation().add(0, 1.5, 0), 1, 0.2, 0.2, 0.2, 0.01);
        // About one call in fifteen plays the step sound.
        if (random.nextInt(15) == 0) {
            world.playSound(entity.getLocation(), Sound.BLOCK_NETHERITE_BLOCK_STEP, 0.3f, 0.8f);
        }
    }

    private void playLastSpurtEffect(Horse entity) {
        World world = entity.getWorld();
        world.spawnParticle(P_DUST, entity.getLocation().add(0, 1, 0), 3, 
                new Particle.DustOptions(Color.YELLOW, 1.5f));
        // getDirection gives a unit vector along the horse's facing, so multiplying it by 1.5 puts
        // the sweep 1.5 blocks ahead of the horse.
        world.spawnParticle(Particle.SWEEP_ATTACK, entity.getLocation().add(entity.getLocation().getDirection().multiply(1.5)), 1);
    }

    private void playRunningStyleAura(RacingHorse horse, double raceProgress, int rank) {
        Horse entity = horse.getEntity();
        // Rank 0 gets no aura at all.
        if (entity == null || rank == 0) return;

        // Each style shows its aura in its own window. NIGE shows it only while in first place
        // before 25% of the race, and SENKO while in the top three strictly between 25% and 70%.
        // SASHI shows it after 70% and OIKOMI after 80%, whatever their rank.
        switch (horse.getRunningStyle()) {
            case NIGE:
                if (rank == 1 && raceProgress < 0.25) playNigeAura(entity);
                break;
            case SENKO:
                if (rank <= 3 && raceProgress > 0.25 && raceProgress < 0.7) playSenkoAura(entity);
                break;
            case SASHI:
                if (raceProgress > 0.7) playSashiAura(entity);
                break;
            case OIKOMI:
                if (raceProgress > 0.8) playOikomiAura(entity);
                break;
        }
    }

    private void playNigeAura(Horse entity) {
        Location loc = entity.getLocation().add(0, 1.2, 0);
        entity.getWorld().spawnParticle(Particle.SNOWFLAKE, loc, 3, 0.4, 0.4, 0.4, 0.0);
    }

    private void playSenkoAura(Horse entity) {
        Location loc = entity.getLocation().add(0, 1.2, 0);
        entity.getWorld().spawnParticle(P_DUST, loc, 5, 0.5, 0.5, 0.5, new Particle.DustOptions(Color.YELLOW, 1.0f));
    }

    private void playSashiAura(Horse entity) {
        Location loc = entity.getLocation().add(0, 1.2, 0);
        entity.getWorld().spawnParticle(Particle.SOUL, loc, 2, 0.4, 0.4, 0.4, 0.01);
    }

    private void playOikomiAura(Horse entity) {
        Location loc = entity.getLocation().add(0, 1.2, 0);
        // Unlike the static constants, this is resolved on every call, so the name search repeats
        // each time this aura plays.
        Particle p = resolveParticle("WITCH", "SPELL_WITCH", "SPELL", "SPELL_MOB", "VILLAGER_HAPPY");
        entity.getWorld().spawnParticle(p, loc, 10, 0.6, 0.5, 0.6, 0.02);
    }
}
