/*
 * Holds the course a goal line is being picked for and its first clicked point; hasPos1 tells the
 * listener whether the next click finishes the line.
 */
package com.example.horseracing;

import org.bukkit.Location;

/**
 * ゴールライン選択の状態を管理するクラスたぬ〜♪
 */
public class GoalSelector {
    private final String courseName;
    private Location pos1;

    public GoalSelector(String courseName) {
        this.courseName = courseName;
    }

    public String getCourseName() { return courseName; }
    public Location getPos1() { return pos1; }
    public void setPos1(Location pos1) { this.pos1 = pos1; }
    public boolean hasPos1() { return pos1 != null; }
}
