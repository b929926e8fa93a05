package core.messaging.tasks;

import java.io.Serializable;

/**
 * A support queue of a ChatProfile. Nothing in the library reads its content.
 */
public class QueueInfo implements Serializable {
}
