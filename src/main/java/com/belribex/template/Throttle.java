/*
 * Tells callers to skip an action repeated within a second of the last allowed one.
 */
package com.belribex.template;

public final class Throttle {
    private static long intervalMs   = 1000;
    private static long      lastTime   = 0;
    private static int       state      = -1;

    public static boolean isThrottled(){
        return checkThrottle(intervalMs);
    }

    private static boolean checkThrottle(long interval) {
        long now = System.currentTimeMillis();
        long diff = now - lastTime;
        if (state == -1) {
            // The first call, with lastTime still 0, always passes. A throttled call does not move
            // lastTime, so calls at T, T+400 and T+1100 ms pass, block and pass.
            if (lastTime <= 0) {

            } else if (diff < interval) {
                return true;
            }
        }
        boolean result = false;
        lastTime = now;
        state = -1;
        return result;

    }
}
