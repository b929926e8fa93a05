/*
 * A single static setting, changeable at runtime; the class has no instances.
 */
package app.call.core;

/**
 * Settings of the call's media watch.
 */
public final class StatsConfig {
    /** One-second ticks without received bytes that a call allows before it restarts ICE. */
    public static int maxSilentTicks = 10;

    private StatsConfig() {
    }
}
