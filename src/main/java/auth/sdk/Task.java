package auth.sdk;

/**
 * A unit of work: the listener that runs it, its parameter and whether
 * its submitter waits for it.
 */
public class Task {
    public TaskListener listener;
    /**
     * param goes to the listener as is; its type is what that listener expects.
     */
    public Object param;
    public boolean sync;

    public Task(TaskListener listener, Object param, boolean sync) {
        this.listener = listener;
        this.param = param;
        this.sync = sync;
    }
}
