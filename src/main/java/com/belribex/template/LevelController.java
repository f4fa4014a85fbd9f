/*
 * Stores a level on a FilterNode and restarts the node when the level is set.
 */
package com.belribex.template;

public final class LevelController extends FilterNode {
    float level = 0.0F;

    public LevelController() {
    }

    @Override
    public final void reset() {
        super.reset();
        level = 0.0F;
    }

    public final void setLevel(int value) {
        // Restarts when state is 0 or the value changes; in state 1 the node is stopped before
        // start().
        if (state == 0 || level != value) {
            level = value;
            if (state == 1) {
                stop();
            }

            start();
        }

    }
}
