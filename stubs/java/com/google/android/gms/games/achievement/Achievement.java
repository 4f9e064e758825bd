// Stand-in for Play Games services' achievement (not rebuilt here): an id, a name and a state.
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_HIDDEN = 2;

    private final String id;
    private final String name;
    private final int state;

    public Achievement(String id, String name, int state) {
        this.id = id;
        this.name = name;
        this.state = state;
    }

    public String getAchievementId() { return id; }

    public String getName() { return name; }

    public int getState() { return state; }
}
