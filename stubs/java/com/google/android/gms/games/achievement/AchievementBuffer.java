// Stand-in for Play Games services' achievement buffer (not rebuilt here): a list that is emptied
// on release.
package com.google.android.gms.games.achievement;

import java.util.Iterator;
import java.util.List;

public class AchievementBuffer implements Iterable<Achievement> {
    private final List<Achievement> achievements;

    public AchievementBuffer(List<Achievement> achievements) { this.achievements = achievements; }

    @Override
    public Iterator<Achievement> iterator() { return achievements.iterator(); }

    public void release() { achievements.clear(); }
}
