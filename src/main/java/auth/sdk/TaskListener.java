package auth.sdk;

/**
 * Receives the tasks handed to it by a Worker or a JobQueue.
 */
public interface TaskListener {
    /**
     * task is the Task or JobQueueEntry handed over; each listener casts it itself.
     */
    void taskEvent(Object task);
}
