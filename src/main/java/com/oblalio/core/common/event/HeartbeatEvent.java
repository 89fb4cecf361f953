package com.oblalio.core.common.event;

/**
 * Posted on EventBus: true starts the periodic heartbeat report, false stops it.
 */
public class HeartbeatEvent {
    private final boolean start;

    public HeartbeatEvent(boolean start) {
        this.start = start;
    }

    public boolean isStart() {
        return start;
    }
}
