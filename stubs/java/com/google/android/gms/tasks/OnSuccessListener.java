// Stand-in for Play services' task listener (not on the registries here).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
