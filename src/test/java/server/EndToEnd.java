/*
 * Base for end-to-end test classes. Each class gets its own Fixture, and so its own server, kept
 * in a static field that the subclasses read. The server is closed once that class's tests are
 * done.
 */
package server;

import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** What the end-to-end test classes share: the server replacement for the class, and waiting. */
public abstract class EndToEnd {
    protected static Fixture fixture;

    @BeforeClass
    public static void startServer() throws Exception {
        fixture = new Fixture();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        fixture.server.close();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Waits up to 10 s for the condition; fails with what was awaited. */
    protected static void eventually(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before every 20 ms sleep, so a condition that already holds
        // returns at once; the deadline is checked only after a false result.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail(what);
            }
        }
    }
}
