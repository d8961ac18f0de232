/*
 * Keeps a grass-clearing selection and the block states that were last cleared, for undoing. The
 * selection is complete only when hasSelection sees both corners set.
 */
package com.example.horseracing;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.BlockState;

/**
 * 草刈り範囲の選択と、直前に消したブロックの状態（元に戻す用）を保持するたぬ〜♪
 */
public class GrassEditSession {
    private Location pos1;
    private Location pos2;
    private List<BlockState> lastClearedStates = new ArrayList<>();

    public Location getPos1() { return pos1; }
    public void setPos1(Location pos1) { this.pos1 = pos1; }
    public Location getPos2() { return pos2; }
    public void setPos2(Location pos2) { this.pos2 = pos2; }
    public boolean hasSelection() { return pos1 != null && pos2 != null; }

    public List<BlockState> getLastClearedStates() { return lastClearedStates; }
    /**
     * The given list is stored as is, and the getter hands back that same list. Before any call it
     * is an empty list, not null.
     */
    public void setLastClearedStates(List<BlockState> lastClearedStates) { this.lastClearedStates = lastClearedStates; }
}
