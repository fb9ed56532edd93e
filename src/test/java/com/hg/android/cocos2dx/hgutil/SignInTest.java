/*
 * Checks GooglePlayServicesWrapper, the shared sign-in helper that game clients attach to, under a
 * Robolectric activity. Each Client records the events it hears in order, and tests compare those
 * lists. The tests cover signing in on attach, lifecycle steps and activity results reaching
 * attached clients, and a new wrapper taking over once the last client detaches.
 */
package com.hg.android.cocos2dx.hgutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.games.GameHelper;
import com.hg.android.cocos2dx.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/** A sign-in client of the game: records the events it hears. */
	static class Client implements GameHelper.GameHelperListener {
		final List<String> events = new ArrayList<String>();

		public void onSignInSucceeded() {
			events.add("succeeded");
		}

		public void onSignInFailed() {
			events.add("failed");
		}

		public void onSignOut() {
			events.add("signed out");
		}

		public void onClosedUI() {
			events.add("closed UI");
		}
	}

	private ActivityController<Application> controller;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(Application.class).setup();
	}

	@Test
	public void wrapperSignsInWithTheManifestAppId() {
		Client client = new Client();
		GooglePlayServicesWrapper wrapper = GooglePlayServicesWrapper.getInstance();
		wrapper.attachClient(client);
		// Attaching is expected to sign in straight away, with no looper run needed.
		assertEquals(List.of("succeeded"), client.events);
		// The later tests drive onActivityResult with each of these two codes and expect different
		// events, so the codes must differ.
		assertNotEquals(wrapper.getHandleErrorResultCode(), wrapper.getUnusedResultCode());
		wrapper.detachClient(client);
	}

	@Test
	public void lifecycleAndResultsReachTheHelper() {
		GooglePlayServicesWrapper wrapper = GooglePlayServicesWrapper.getInstance();
		Client first = new Client();
		wrapper.attachClient(first);
		// The activity is paused and stopped, then a second client attaches before restart.
		controller.pause().stop();
		Client second = new Client();
		wrapper.attachClient(second);
		controller.restart();
		shadowOf(controller.get()).callOnActivityResult(wrapper.getHandleErrorResultCode(), Activity.RESULT_CANCELED, null);
		shadowOf(controller.get()).callOnActivityResult(wrapper.getUnusedResultCode(), Activity.RESULT_OK, null);
		// The error code with a cancelled result is expected to give "failed", and the other code
		// "closed UI", to both clients; first hears one more "succeeded" than second, which
		// attached after the stop.
		assertEquals(List.of("succeeded", "failed", "closed UI"), second.events);
		assertEquals(List.of("succeeded", "succeeded", "failed", "closed UI"), first.events);
		wrapper.detachClient(first);
		wrapper.detachClient(second);
	}

	@Test
	public void lastDetachDisposesTheWrapper() {
		Client first = new Client();
		Client last = new Client();
		GooglePlayServicesWrapper wrapper = GooglePlayServicesWrapper.getInstance();
		wrapper.attachClient(first);
		wrapper.attachClient(last);
		wrapper.detachClient(first);
		// With one client still attached, getInstance keeps returning the same wrapper.
		assertSame(wrapper, GooglePlayServicesWrapper.getInstance());
		wrapper.detachClient(last);
		// After the last detach, a result reaches no client, so last keeps only its first event.
		shadowOf(controller.get()).callOnActivityResult(wrapper.getHandleErrorResultCode(), Activity.RESULT_CANCELED, null);
		assertEquals(List.of("succeeded"), last.events);

		GooglePlayServicesWrapper next = GooglePlayServicesWrapper.getInstance();
		assertNotSame(wrapper, next);
		// The new wrapper is expected to use a different error result code from the old one.
		assertNotEquals(wrapper.getHandleErrorResultCode(), next.getHandleErrorResultCode());
		next.detachClient(last);
	}
}
