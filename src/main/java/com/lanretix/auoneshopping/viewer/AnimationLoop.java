/*
 * Drives registered Animatable objects at a fixed rate. start spawns one scheduler thread that,
 * each period, calls doFrame on every item with the milliseconds since the previous tick. It then
 * posts each item's invalidate through a Handler bound to the Looper of the thread that built the
 * loop. stop shuts the scheduler down.
 */
package com.lanretix.auoneshopping.viewer;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AnimationLoop {
	ScheduledThreadPoolExecutor executor;

	public interface Animatable {
		public void doFrame(int delta);
		public void invalidate();
	}
	
	Handler handler = new Handler();

	List<Animatable> list = new ArrayList<Animatable>();
	
	public void start() {
		start(50);
	}
	
	public void start(int msec) {
		executor = new ScheduledThreadPoolExecutor(1);
		executor.scheduleAtFixedRate( new Runnable() {
			// The first tick runs at once with an initial delay of 0, so its delta is near 0;
			// later ticks report roughly msec, about 50 with the default.
			long pre = System.currentTimeMillis();
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				doFrame((int)(now - pre));
				pre = now;
			}
		}, 0, msec, TimeUnit.MILLISECONDS);
	}
	
	void doFrame(int delta) {
		
		for (Animatable a : list) {
			// A throwing item is logged and skipped so the remaining items still advance this
			// tick.
			try {
				a.doFrame(delta);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Invalidation is posted only after every item has advanced, so each redraw sees the state
		// of the whole tick.
		for (final Animatable a : list) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					a.invalidate();					
				}
			});
		}
	}
	
	public void add(Animatable anim) {
		list.add(anim);
	}
	
	public void stop() {
		executor.shutdown();
	}
}
