/*
 * Has no pool or queue, so a task that blocks for the whole life of a link, such as a socket
 * reader, never holds up another task.
 */
package app.network.async;

import java.util.concurrent.Executor;

/**
 * The process-wide I/O threads of the room link: each task gets its own daemon thread.
 */
public class AppConfig implements Executor {
    public static AppConfig instance = new AppConfig();

    @Override
    public void execute(Runnable task) {
        Thread thread = new Thread(task, "signaling");
        thread.setDaemon(true);
        thread.start();
    }
}
