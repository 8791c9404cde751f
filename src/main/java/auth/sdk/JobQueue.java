package auth.sdk;

import java.lang.reflect.Method;
import java.util.Vector;

/**
 * One thread that hands each submitted job, in order, to its listener.
 */
public class JobQueue implements Runnable {
    private Vector jobs = new Vector();

    public JobQueue(String name) {
        // The thread starts here and never ends; jobs run one at a time in submit order.
        new Thread(this, name).start();
    }

    /**
     * Queues a job.  A sync submitter waits until the job is done and
     * gets its result, or its exception thrown.
     */
    public Object submit(TaskListener listener, Object param, Method method,
                         Object[] args, boolean sync) throws Exception {
        JobQueueEntry entry =
            new JobQueueEntry(listener, param, method, args, sync);

        // notifyAll wakes the queue thread waiting in run.
        synchronized (jobs) {
            jobs.addElement(entry);
            jobs.notifyAll();
        }
        if (!sync)
            return null;

        // The submitter waits on the entry itself, which run notifies once the listener returns.
        synchronized (entry) {
            while (!entry.done)
                entry.wait();
        }
        if (entry.exception != null)
            throw entry.exception;
        return entry.result;
    }

    public void run() {
        for (;;) {
            JobQueueEntry entry;

            synchronized (jobs) {
                while (jobs.isEmpty()) {
                    try {
                        jobs.wait();
                    } catch (InterruptedException e) {
                        // An interrupt is only logged and the thread keeps waiting; it never stops
                        // the queue.
                        Log.unexpectedError("JobQueue.run: " + e);
                    }
                }
                entry = (JobQueueEntry) jobs.elementAt(0);
                jobs.removeElementAt(0);
            }
            // The listener runs outside the jobs lock, so jobs can be queued while it works.
            entry.listener.taskEvent(entry);

            synchronized (entry) {
                entry.notifyAll();
            }
        }
    }
}
