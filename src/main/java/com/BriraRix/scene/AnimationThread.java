/*
 * Runs timed callbacks on a polling thread. schedule may be called from any thread; it appends a
 * task to an intake list under the object lock. Each pass of run, while GameView.running holds,
 * moves that list ahead of the pending list. It then calls handleMessage on every due task,
 * passing this thread's type as the message. Passes are about 50 ms apart, and an exception ends
 * only the current pass.
 */
package com.BriraRix.scene;

public final class AnimationThread extends Thread {

	private ScheduledTask pending;

	private ScheduledTask head;

	private ScheduledTask tail;

	byte type;

	public AnimationThread(byte messageType) {
		type = messageType;
		head = tail = pending = null;
	}

	public static void cancelTask(ScheduledTask task) {
		if (task != null)
			task.active = true;
	}

	public final ScheduledTask schedule(Action action, int interval) {
		ScheduledTask task = new ScheduledTask();
		task.effect = action;
		task.time = System.currentTimeMillis();
		task.index = interval;
		task.active = false;
		synchronized (this) {
			if (head == null)
				head = task;
			else
				tail.next = task;
			tail = task;
		}
		return task;
	}

	@Override
	public final void run() {
		long currentTime;
		ScheduledTask task, last;

		while (GameView.running) {
			try {
				synchronized (this) {
					if (head != null) {
						// 合并两个链表，组成一个大链表。
						tail.next = pending;
						pending = head;
						head = null;
					}
				}
				currentTime = System.currentTimeMillis();
				last = null;
				task = pending;
				while (task != null) {
					// A task is due once index milliseconds have passed since time. Firing resets
					// time, so a task with index 1000 set at 5000 fires near 6000, then 7000.
					if (currentTime - task.time >= task.index) {
						Action scene = (Action) task.effect;
						// A cancelled task, or one whose Action has stage 1, is unlinked only when
						// it comes due, so it lingers until then.
						if (task.active || scene.stage == 1) {
							if (last == null)// 删除结点
								pending = task.next;
							else
								last.next = task.next;
							task = task.next;
							continue;
						}
						task.time = currentTime;
						scene.handleMessage(0, 0, type, 0, task);
					}
					last = task;
					task = task.next;
				}
				GameView.sleepQuietly(50);
			} catch (Exception ex) {
				if (GameView.debugLog) {
					StackTraceElement[] data = ex.getStackTrace();
					String s = "AniMovie-Run:" + ex.toString() + ":==>";
					for (int i = 0; i < data.length; i++) {
						s += data[i].getClassName() + "."
								+ data[i].getMethodName() + "()["
								+ data[i].getLineNumber() + "].";
					}
					GameScene2.mapView.gameUi.sendChatMessage(s, 0);
					System.err.println(s);
				}
			}
		}
	}
}
