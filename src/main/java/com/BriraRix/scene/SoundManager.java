/*
 * Plays background music and short sounds on its own polling thread. Callers only store requested
 * ids through the static setters. run wakes every 100 ms and, holding the instance monitor, starts
 * a requested track on a looping MediaPlayer and plays a requested sound through playSound,
 * clearing each id once handled. The mute setters release the player or pool under the same
 * monitor, and pauseAll and resumeAll act on the player directly.
 */
package com.BriraRix.scene;

import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class SoundManager extends Thread
{
	SoundPool soundPool;
	Stat[] soundSlots;
	MediaPlayer musicPlayer;
	short musicId;
	short soundId;
	/**
	 * Last track requested; it survives the clearing of musicId so unmuting can restart it.
	 */
	short lastMusicId;
	boolean running;
	boolean musicMuted;
	boolean soundMuted;
	boolean paused;
	static SoundManager instance;

	public SoundManager()
	{
		this.running = true;
		this.musicPlayer = null;
		this.musicMuted = false;
		this.soundMuted = false;
		this.paused = false;
		// The worker thread starts at once; the static methods reach it through instance, which
		// setMusic, setSound and both mute setters use without a null check.
		this.start();
	}

	public static void pauseAll()
	{
		if(instance != null)
		{
			if(instance.musicPlayer != null && instance.musicPlayer.isPlaying())
			{
				instance.musicPlayer.pause();
			}

			instance.paused = true;
		}
	}

	static void setMusic(short musicId)
	{
		// Repeating the current id is ignored, so the same track is not restarted.
		if(instance.lastMusicId != musicId)
		{
			instance.lastMusicId = musicId;
			instance.musicId = musicId;
		}
	}

	static void setMusicMuted(boolean muted)
	{
		if(instance.musicMuted != muted)
		{
			instance.musicMuted = muted;
			if(muted)
			{
				synchronized(instance)
				{
					if(instance.musicPlayer != null)
					{
						if(instance.musicPlayer.isPlaying())
						{
							instance.musicPlayer.stop();
						}
						instance.musicPlayer.release();
						instance.musicPlayer = null;
					}
				}

				// Clearing musicId drops any pending start; unmuting restores lastMusicId so run
				// starts it again.
				instance.musicId = 0;
			}
			else
			{
				instance.musicId = instance.lastMusicId;
			}
		}

	}

	public static void resumeAll()
	{
		if(instance != null)
		{
			if(instance.musicPlayer != null && !instance.musicPlayer.isPlaying())
			{
				instance.musicPlayer.start();
			}

			instance.paused = false;
		}
	}

	static void setSound(short soundId)
	{
		// Requests made while muted or paused are dropped, and only the newest id survives until
		// the next poll.
		if(!instance.soundMuted && !instance.paused)
		{
			instance.soundId = soundId;
		}
	}

	static void setSoundMuted(boolean muted)
	{
		if(instance.soundMuted != muted)
		{
			instance.soundMuted = muted;
			if(muted)
			{
				synchronized(instance)
				{
					if(instance.soundPool != null)
					{
						instance.soundPool.release();
						instance.soundPool = null;
					}
				}

				instance.soundId = 0;
			}
		}

	}

	public static void stopAll()
	{
		if(instance != null)
		{
			// The loop ends after its current sleep.
			instance.running = false;
			if(instance.musicPlayer != null)
			{
				instance.musicPlayer.release();
			}

			if(instance.soundPool != null)
			{
				instance.soundPool.release();
			}
		}
	}

	// keeps up to six loaded sounds and evicts the least recently played one
	private void playSound()
	{
		int slot;
		if(this.soundPool == null)
		{
			// Created lazily on the first sound, with at most two streams playing at once.
			this.soundPool = new SoundPool(2, 3, 100);
			this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
			{
				@Override
				public void onLoadComplete(SoundPool pool, int sampleId, int status)
				{
					// A newly loaded sound is played as soon as its load completes.
					if(status == 0)
					{
						pool.play(sampleId, 1.0F, 1.0F, 1, 0, 1.0F);
					}
				}
			});
			this.soundSlots = new Stat[6];
			for(slot = 0; slot < 6; ++slot)
			{
				this.soundSlots[slot] = new Stat();
			}

			// The first sound goes into slot 0 and is played by the load listener once loading
			// finishes.
			this.soundSlots[0].total = System.currentTimeMillis();
			this.soundSlots[0].count = this.soundId;
			this.soundSlots[0].value = 0;

			try
			{
				this.soundSlots[0].value = this.soundPool.load(new StringBuilder(String.valueOf(GameView.basePath)).append(GameView.dirNames[12]).append(this.soundId).append(GameView.fileExtensions[12]).toString(), 1);
				slot = 0;
				this.soundId = 0;
				return;
			}
			catch(Exception exc)
			{
				if(GameView.debugLog)
				{
					StackTraceElement[] traces = exc.getStackTrace();
					String message = "PlaySound1:".concat(exc.toString()).concat(":==>");

					for(int index = 0; index < traces.length; ++index)
					{
						message = (new StringBuilder(String.valueOf(message))).append(traces[index].getClassName()).append(".").append(traces[index].getMethodName()).append("()[").append(traces[index].getLineNumber()).append("].").toString();
					}

					GameScene2.mapView.hud.sendChatMessage(message, 0);
					System.err.println(message);
				}

				// A failed load leaves the slot with total 0, so it is the first one chosen for
				// eviction.
				this.soundSlots[0].count = 0;
				this.soundSlots[0].total = 0L;
				this.soundId = 0;
				return;
			}
		}
		else
		{
			slot = 0;

			while(true)
			{
				if(slot < 6)
				{
					// A sound already loaded only refreshes its timestamp and is played directly
					// after the loop.
					if(this.soundSlots[slot].count == this.soundId)
					{
						this.soundSlots[slot].total = System.currentTimeMillis();
					}
					else
					{
						++slot;
						continue;
					}
				}
				else
				{
					slot = -1;
				}

				if(slot == -1)
				{
					// Picks the smallest timestamp: totals 500, 200 and 900 choose the slot
					// holding 200, whose sample is unloaded before reuse.
					long oldestTime = Long.MAX_VALUE;

					for(int index = 0; index < 6; ++index)
					{
						if(this.soundSlots[index].total < oldestTime)
						{
							oldestTime = this.soundSlots[index].total;
							slot = index;
						}
					}

					// A count of 0 means no sample is loaded in that slot, so there is nothing to
					// unload.
					if(this.soundSlots[slot].count != 0)
					{
						this.soundPool.unload(this.soundSlots[slot].value);
					}

					this.soundSlots[slot].total = System.currentTimeMillis();
					this.soundSlots[slot].count = this.soundId;

					try
					{
						this.soundSlots[slot].value = this.soundPool.load(new StringBuilder(String.valueOf(GameView.basePath)).append(GameView.dirNames[12]).append(this.soundId).append(GameView.fileExtensions[12]).toString(), 0);
						this.soundId = 0;
						return;
					}
					catch(Exception exc)
					{
						if(GameView.debugLog)
						{
							StackTraceElement[] traces = exc.getStackTrace();
							String message = "PlaySound2:".concat(exc.toString()).concat(":==>");

							for(int index = 0; index < traces.length; ++index)
							{
								message = (new StringBuilder(String.valueOf(message))).append(traces[index].getClassName()).append(".").append(traces[index].getMethodName()).append("()[").append(traces[index].getLineNumber()).append("].").toString();
							}

							GameScene2.mapView.hud.sendChatMessage(message, 0);
							System.err.println(message);
						}

						this.soundSlots[slot].count = 0;
						this.soundSlots[slot].total = 0L;
						this.soundId = 0;
						return;
					}
				}
				break;
			}
		}

		this.soundId = 0;
		// Reached only for a cached sound; new loads return earlier and are played by the
		// listener.
		this.soundPool.play(this.soundSlots[slot].value, 1.0F, 1.0F, 1, 0, 1.0F);
	}

	@Override
	public final void run()
	{
		while(this.running)
		{
			synchronized(this)
			{
			// Holding the monitor keeps the mute setters from releasing the player or pool while
			// they are used here.
			if(!this.musicMuted && musicId != 0)
			{
				if(this.musicPlayer == null)
				{
					this.musicPlayer = new MediaPlayer();
					this.musicPlayer.setLooping(true);
				}
				else
				{
					// A reused player must be reset before a new data source can be set.
					this.musicPlayer.reset();
					this.musicPlayer.setLooping(true);
				}

				try
				{
					// Track path is basePath, dirNames[11], the id and fileExtensions[11].
					File file = new File(new StringBuilder(String.valueOf(GameView.basePath)).append(GameView.dirNames[11]).append(musicId).append(GameView.fileExtensions[11]).toString());
					FileInputStream stream = new FileInputStream(file);
					try
					{
						this.musicPlayer.setDataSource(stream.getFD());
					}
					finally
					{
						// The descriptor is needed only during setDataSource, so the stream is
						// closed right after.
						stream.close();
					}
					this.musicPlayer.prepare();
					this.musicPlayer.start();
				}
				catch(IllegalArgumentException exc)
				{
					// Failures are reported only when debugLog is set, and to the HUD chat only if
					// its packetWriter exists.
					if(GameView.debugLog)
					{
						StackTraceElement[] stackTrace = exc.getStackTrace();
						String msg = "PlayMusic1:".concat(exc.toString()).concat(":==>");

						for(int index = 0; index < stackTrace.length; ++index)
						{
							msg = (new StringBuilder(String.valueOf(msg))).append(stackTrace[index].getClassName()).append(".").append(stackTrace[index].getMethodName()).append("()[").append(stackTrace[index].getLineNumber()).append("].").toString();
						}

						if(GameScene2.mapView.hud.packetWriter != null)
						{
							GameScene2.mapView.hud.sendChatMessage(msg, 0);
						}

						System.err.println(msg);
					}
				}
				catch(IllegalStateException exc)
				{
					if(GameView.debugLog)
					{
						StackTraceElement[] stackTrace = exc.getStackTrace();
						String msg = "PlayMusic2:".concat(exc.toString()).concat(":==>");

						for(int index = 0; index < stackTrace.length; ++index)
						{
							msg = (new StringBuilder(String.valueOf(msg))).append(stackTrace[index].getClassName()).append(".").append(stackTrace[index].getMethodName()).append("()[").append(stackTrace[index].getLineNumber()).append("].").toString();
						}

						if(GameScene2.mapView.hud.packetWriter != null)
						{
							GameScene2.mapView.hud.sendChatMessage(msg, 0);
						}

						System.err.println(msg);
					}
				}
				catch(IOException exc)
				{
					if(GameView.debugLog)
					{
						StackTraceElement[] stackTrace = exc.getStackTrace();
						String msg = "PlayMusic3:".concat(exc.toString()).concat(":==>");

						for(int index = 0; index < stackTrace.length; ++index)
						{
							msg = (new StringBuilder(String.valueOf(msg))).append(stackTrace[index].getClassName()).append(".").append(stackTrace[index].getMethodName()).append("()[").append(stackTrace[index].getLineNumber()).append("].").toString();
						}

						if(GameScene2.mapView.hud.packetWriter != null)
						{
							GameScene2.mapView.hud.sendChatMessage(msg, 0);
						}

						System.err.println(msg);
					}
				}

				// The id is cleared even after a failure, so a broken track is not retried on
				// every poll.
				this.lastMusicId = this.musicId;
				this.musicId = 0;
			}

			if(!this.soundMuted && this.soundId != 0)
			{
				this.playSound();
			}
			}

			// Polling interval, so a request waits up to about 100 ms.
			GameView.sleepQuietly(100);
		}

	}
}
