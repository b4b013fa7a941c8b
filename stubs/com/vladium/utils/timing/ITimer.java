package com.vladium.utils.timing;

/**
 * Stand-in for the vladium timing library's timer type: no member of it is called.
 */
public interface ITimer {
}
