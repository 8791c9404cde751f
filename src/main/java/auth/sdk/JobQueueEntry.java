package auth.sdk;

import java.lang.reflect.Method;

/**
 * A job on a JobQueue: the method its listener invokes on the
 * parameter, and what came of it.
 */
public class JobQueueEntry extends Task {
    public Method method;
    public Object[] args;
    /**
     * result, exception and done are for the submitter, which reads them after done is true.
     */
    public Object result = null;
    public Exception exception = null;
    public boolean done = false;

    public JobQueueEntry(TaskListener listener, Object param, Method method,
                         Object[] args, boolean sync) {
        super(listener, param, sync);
        this.method = method;
        this.args = args;
    }
}
