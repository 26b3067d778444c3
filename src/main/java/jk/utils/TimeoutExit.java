/*
 * A watchdog that ends the whole JVM after a delay unless it is cancelled. startInstance starts a
 * thread that sleeps for timeout milliseconds, prints a timestamp and info, then calls
 * System.exit(0). stopInstance interrupts that sleep so run returns without exiting.
 */
package jk.utils;

public class TimeoutExit implements Runnable {

	final long timeout;// 超时退出时间(毫秒)
	String info = null;
	Thread thread = null; // 无需超时则为null
	
	public static TimeoutExit startInstance(long timeout,String info){
		if (timeout <= 0) {
			throw new IllegalArgumentException("超时时间必须大于0:" + timeout);
		}
		TimeoutExit instance = new TimeoutExit( timeout,info);
		instance.thread.start();
		
		return instance;
	}
	
	public static void stopInstance(TimeoutExit instance){
		if(instance==null||instance.thread==null){
			return ;
		}
		// Does nothing once the thread has finished or already has a pending interrupt.
		if(instance.thread.isAlive()&&!instance.thread.isInterrupted()){
			instance.thread.interrupt();
		}
	}
	
	private TimeoutExit(long timeout,String info) {
		this.timeout = timeout;
		this.info = info;

		if (timeout > 0) {
			thread = new Thread(this);
		}
	}

	@Override
	public void run() {
		try {
			Thread.sleep(timeout);
			// Prints the millisecond value as a date and time, with no trailing newline.
			System.out.printf("%1$tF %1$tT %2$s",System.currentTimeMillis(), info);
			System.exit(0);
		} catch (InterruptedException e) {
			// 被stopInstance中断, 不再退出
		}
	}
	
	/**
	 * The sleeps total 1800 ms, longer than the 1000 ms timeout, so the watchdog ends the process
	 * before "正常退出" prints.
	 */
	public static void main(String[] args){
		TimeoutExit.startInstance(1000, "发送超时退出");
		try {
			Thread.sleep(400);
			Thread.sleep(1400);
			System.out.println("正常退出");
		} catch (InterruptedException e) {
		}
	}

}
