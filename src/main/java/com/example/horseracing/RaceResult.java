/*
 * Immutable record of one finisher (horse UUID, rank and finish time in milliseconds) that endRace
 * reads to credit wins.
 */
package com.example.horseracing;

import java.util.UUID;

public class RaceResult {
	private final UUID horseUUID;
	private final int rank;
	private final long finishTimeMillis;

	public RaceResult(UUID horseUUID, int rank, long finishTimeMillis) {
		this.horseUUID = horseUUID;
		this.rank = rank;
		this.finishTimeMillis = finishTimeMillis;
	}

	public UUID getHorseUUID() {
		return horseUUID;
	}

	public int getRank() {
		return rank;
	}

	public long getFinishTimeMillis() {
		return finishTimeMillis;
	}
}
