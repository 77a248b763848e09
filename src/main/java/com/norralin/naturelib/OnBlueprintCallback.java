/*
 * Receives each round's sorted set of cloned blueprints from BlueprintCollectScanner.
 */
package com.norralin.naturelib;

import java.util.SortedSet;

public interface OnBlueprintCallback {
    public void onBlueprintResult(SortedSet<Blueprint> result);
}
