/*
 * A lazily created singleton around one single-thread executor, so submitted tasks run one at a
 * time in the order execute receives them.
 */
package com.f.d;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor{
	private static TaskExecutor instance;
	private static ExecutorService executor;
	private TaskExecutor(){
		executor = Executors.newSingleThreadExecutor();
	}

	public static synchronized TaskExecutor getInstance(){
		if (instance==null){
			instance = new TaskExecutor();
		}
		return instance;
	}
	
	public synchronized void execute(Runnable runnable){
		if (executor!=null){
			executor.execute(runnable);
		}
	}
}
