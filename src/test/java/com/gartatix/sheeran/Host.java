/*
 * Gives tests a single receiver for local broadcasts, plus static helpers for the Robolectric
 * application. Constructing a Host clears the LocalBroadcastManager singleton and registers the
 * new receiver, after which each matching broadcast is appended to received. Tests read the newest
 * broadcast with last, pull started services off Robolectric's queue with nextStarted, and call
 * idle to run work posted to the main looper, which is where LocalBroadcastManager delivers.
 */
package com.gartatix.sheeran;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Android's part in the tests: hands over the Intents the code starts services with, runs the
 * main looper, and records the local broadcasts of the given actions.
 */
final class Host extends BroadcastReceiver {

	/**
	 * Kept in arrival order; tests may clear it between requests.
	 */
	final List<Intent> received = new ArrayList<>();

	/**
	 * Each test runs as a new process would: with a new LocalBroadcastManager, which holds no
	 * receivers of the services of earlier tests.
	 */
	Host(String... actions) {
		try {
			final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			// mInstance is the support library's private singleton field; setting it to null makes
			// getInstance below build a fresh manager.
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		final IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		// Broadcasts that carry the DEFAULT category still match, since every category of an
		// Intent must be in the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	/**
	 * The last broadcast of the action, or null.
	 */
	Intent last(String action) {
		Intent found = null;
		for (Intent intent : received)
			if (action.equals(intent.getAction()))
				found = intent;
		return found;
	}

	/**
	 * The Intent of the next service the code started, which must be of the given class.
	 */
	static Intent nextStarted(Class<?> serviceClass) {
		// getNextStartedService removes the Intent from the queue, so each call sees the next
		// start.
		final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull("no service started", intent);
		assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

}
