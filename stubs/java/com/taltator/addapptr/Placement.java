// Stand-in for the AATKit ad SDK (an ad service, not rebuilt here): a named ad placement.
package com.taltator.addapptr;

public interface Placement {
    String getName();
}
