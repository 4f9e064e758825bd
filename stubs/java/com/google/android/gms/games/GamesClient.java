// Stand-in for Play Games services' games client (not rebuilt here): keeps where popups would show.
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {
    private int popupGravity;
    private View popupView;

    GamesClient() { }

    public void setGravityForPopups(int gravity) { popupGravity = gravity; }

    public void setViewForPopups(View view) { popupView = view; }
}
