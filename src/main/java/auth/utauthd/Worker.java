package auth.utauthd;

import auth.sdk.Task;

/**
 * Runs one task's listener on a thread of its own.
 */
class Worker extends Thread {
    private Task task;

    private Worker(Task task) {
        super("Worker");
        this.task = task;
    }

    public static void begin(Task task) {
        // A new thread for each task; nothing limits how many run at once.
        new Worker(task).start();
    }

    public void run() {
        task.listener.taskEvent(task);
    }
}
