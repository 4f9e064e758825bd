/*
 * Holds a View weakly, so it can be garbage collected despite this reference.
 */
package com.iab.omid.library.yoc.weakreference;

import android.view.View;

import java.lang.ref.WeakReference;

public class ViewWeakReference extends WeakReference<View> {
    public ViewWeakReference(View referent) {
        super(referent);
    }
}
