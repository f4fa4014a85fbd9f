package com.belribex.template;

/**
 * A processing node that is started and stopped; state 0 is stopped, 1 is running.
 */
public class FilterNode {
    int state;

    public void reset() {
        stop();
    }

    public void start() {
        state = 1;
    }

    public void stop() {
        state = 0;
    }
}
