/*
 * Process-wide singleton around one fixed thread pool with 20 threads per available processor (80
 * on a 4-core device), so separate submitted tasks, such as two print jobs, can run at the same
 * time.
 */
package com.h.printer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
    private static final TaskExecutor instance = new TaskExecutor();
    private ExecutorService executor;

    private TaskExecutor() {
        executor = Executors.newFixedThreadPool(Runtime.getRuntime()
                .availableProcessors() * 20);
    }

    public static TaskExecutor getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
