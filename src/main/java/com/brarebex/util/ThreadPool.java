/*
 * Runs tasks on one process-wide executor, optionally after a delay or with the result handed to
 * an Android Handler. By ThreadPoolExecutor's rules, once 5 core threads are busy new tasks wait
 * in the 10-slot queue. Only a full queue starts extra threads, up to 100, and beyond that execute
 * rejects the task.
 */
package com.brarebex.util;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {
	private static int CORE_POOL_SIZE = 5;
	private static int MAX_POOL_SIZE = 100;
	/**
	 * Idle threads above the core five end after 10,000 ms, that is 10 seconds.
	 */
	private static int KEEP_ALIVE_TIME = 10 * 1000;
	
	private static BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(10);
	private static ThreadFactory threadFactory = new ThreadFactory(){
		private final AtomicInteger counter = new AtomicInteger();

		public Thread newThread(final Runnable r) {
			// Threads are numbered from 0 in creation order.
			return new Thread(r, "ThreadPool thread #" + counter.getAndIncrement());
		}
	};
	
	private static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
			CORE_POOL_SIZE, // 核心线程池大小
			MAX_POOL_SIZE,// 最大线程池大小
			KEEP_ALIVE_TIME, TimeUnit.MILLISECONDS, // 线程池中超过corePoolSize数目的空闲线程最大存活时间；可以allowCoreThreadTimeOut(true)使得核心
										// 线程有效时间
			workQueue, // 用来储存等待执行任务的队列
			threadFactory);// 提供创建新线程的工厂
	
	private ThreadPool() {}
	
	public static void execute(final Runnable runnable) {
		threadPool.execute(runnable);
	}
	
	public static void execute(final Runnable runnable, final int delayMS) {
		if(delayMS > 0) {
			// The delay is spent sleeping on a pool thread, which stays occupied meanwhile; an
			// interrupted sleep still runs the task.
			threadPool.execute(new Runnable(){
				@Override
				public void run() {
					try {
						Thread.sleep(delayMS);
					} catch (Exception ex) { }
					runnable.run();
				}
			});
		} else {
			threadPool.execute(runnable);
		}
	}
	
	public static interface AsyncRunnable {
		Object run() throws Exception;
	}
	
	/**
	 * The handler gets a message whose what is msgID and whose obj is the returned value or, on
	 * failure, the Exception, so receivers tell the two apart by type.
	 */
	public static void asyncExecute(final AsyncRunnable runnable, final Handler handler, final int msgID) {
		execute(new Runnable(){
			@Override
			public void run() {
				final Message message = new Message();
				message.what = msgID;
				try {
					message.obj = runnable.run();
				} catch (Exception e) {
					message.obj = e;
					e.printStackTrace();
				}
				handler.sendMessage(message);
			}
		});
	}
}
