package com.melrolia.autotesting;

import android.app.ActivityManager;
import android.os.Debug;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The device's memory report for a process: Robolectric's own ActivityManager answers
 * getProcessMemoryInfo with nothing, so a test sets the private dirty kB that each later call
 * reports for a pid.
 */
@Implements(ActivityManager.class)
public class ShadowMemoryActivityManager extends ShadowActivityManager {

	static final Map<Integer, Deque<Integer>> privateDirtyKb = new HashMap<Integer, Deque<Integer>>();

	static void report(int pid, Integer... kb) {
		privateDirtyKb.put(pid, new ArrayDeque<Integer>(java.util.Arrays.asList(kb)));
	}

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++) {
			infos[i] = new Debug.MemoryInfo();
			infos[i].dalvikPrivateDirty = privateDirtyKb.get(pids[i]).poll();
		}
		return infos;
	}
}
