// Stand-in for Play services' task listener (not on the registries here).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
