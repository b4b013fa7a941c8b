package com.vladium.utils.timing;

/**
 * Stand-in for the vladium timing library's factory: hands out timers.
 */
public class TimerFactory {
    public static ITimer newTimer() {
        // This timer has no methods, unlike the vladium library's timers, which can be started,
        // stopped and read for a duration.
        return new ITimer() { };
    }
}
