// Stand-in for the TIM API, which no registry serves: only what WorldlineTimModule uses.
package com.six.timapi;

/** What a listener is told when a request completes; the exception is null on success. */
public class TimEvent {
    private final TimException exception;

    TimEvent(TimException exception) {
        this.exception = exception;
    }

    public TimException getException() {
        return exception;
    }
}
