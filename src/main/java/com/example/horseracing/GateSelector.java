/*
 * Holds a gate-area selection for a named course: two corner locations set by separate calls in
 * any order, and isReady turns true only when both are non-null.
 */
package com.example.horseracing;

import org.bukkit.Location;

/**
 * ゲート範囲選択の状態を管理するクラスたぬ〜♪
 */
public class GateSelector {
    private final String courseName;
    private Location pos1;
    private Location pos2;

    public GateSelector(String courseName) {
        this.courseName = courseName;
    }

    public String getCourseName() { return courseName; }
    public Location getPos1() { return pos1; }
    public void setPos1(Location pos1) { this.pos1 = pos1; }
    public Location getPos2() { return pos2; }
    public void setPos2(Location pos2) { this.pos2 = pos2; }
    public boolean isReady() { return pos1 != null && pos2 != null; }
}
