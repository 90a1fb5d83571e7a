/*
 * Robolectric tests of MainActivity with no AppServer started, so the screen, clock, torch,
 * strobe, back key and notification are checked without any server replies. The helpers start an
 * activity, drain the main looper around a real sleep, and read which drawable resource a view was
 * built from, so assertions compare R.drawable ids instead of pixels. ServerJobsTest reuses start
 * and settle. The camera checks read the private mCamera field by reflection, so renaming that
 * field breaks them.
 */
package com.talvara.sflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The on-device jobs, with the app's server down. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static MainActivity start() {
		// setup() takes the activity through create, start and resume and makes it visible.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** runs what waits on the screen, lets the app's background threads work, then runs what they posted */
	static void settle(long millis) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		// The looper does not advance on its own, so the sleep only gives real threads time. The
		// value must cover the slowest background step, or its result is not yet posted when the
		// assertions run.
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int art(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	static int digit(MainActivity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static Camera camera(MainActivity activity) throws Exception {
		// The field holds the open camera and is null once the torch has been released.
		Field field = MainActivity.class.getDeclaredField("mCamera");
		field.setAccessible(true);
		return (Camera) field.get(activity);
	}

	@Test
	public void startShowsScreenAndStartsNotificationEvenWithServerDown() throws Exception {
		MainActivity activity = start();
		settle(500);
		for (int id : new int[] {R.id.hourHbit, R.id.light_btn, R.id.flash_btn, R.id.pilot_btn, R.id.date_info, R.id.adcontainer}) {
			assertNotNull(activity.findViewById(id));
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.add_other_app).getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The AdUtil stub logs one line per call, so this counts exactly one ad call during
		// startup.
		assertEquals(1, ShadowLog.getLogsForTag("AdUtil").size());
		// Takes the first service the app started and checks that it is the notification service.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
	}

	static long timers() {
		// java.util.Timer names its threads "Timer-N" by default, so a timer left running shows up
		// as a higher count.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	@Test
	public void clockShowsTimeAndFollowsTheMinute() throws Exception {
		Calendar time = Calendar.getInstance();
		time.set(2026, Calendar.DECEMBER, 16, 13, 59, 30);
		SystemClock.setCurrentTimeMillis(time.getTimeInMillis());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		long timers = timers();
		// Two pause and resume cycles must leave the timer thread count where setup left it:
		// resuming must not add a timer that pausing fails to stop.
		controller.pause().resume().pause().resume();
		settle(300);
		assertEquals(timers, timers());
		// At 13:59:30 the four digits read 1, 3, 5 and 9.
		assertEquals(R.drawable.num_1, digit(activity, R.id.hourHbit));
		assertEquals(R.drawable.num_3, digit(activity, R.id.hourLbit));
		assertEquals(R.drawable.num_5, digit(activity, R.id.minHbit));
		assertEquals(R.drawable.num_9, digit(activity, R.id.minLbit));
		// Moving the clock 60 s to 14:00:30 and settling 1200 ms gives the minute refresh time to
		// run. The digits become 1, 4, 0 and 0, and the unchanged hour tens digit is not
		// rechecked.
		SystemClock.setCurrentTimeMillis(time.getTimeInMillis() + 60000);
		settle(1200);
		assertEquals(R.drawable.num_4, digit(activity, R.id.hourLbit));
		assertEquals(R.drawable.num_0, digit(activity, R.id.minHbit));
		assertEquals(R.drawable.num_0, digit(activity, R.id.minLbit));
	}

	@Test
	public void lightButtonTurnsTorchOnAndOff() throws Exception {
		MainActivity activity = start();
		View light = activity.findViewById(R.id.light_btn);
		// The first click turns on the torch: flash mode TORCH, a running preview and the pressed
		// button art.
		light.performClick();
		settle(300);
		Camera camera = camera(activity);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(R.drawable.large_button_3, art(light));
		light.performClick();
		settle(300);
		// The second click releases the camera, clears the field and restores the button art.
		assertTrue(shadowOf(camera).isReleased());
		assertNull(camera(activity));
		assertEquals(R.drawable.large_button_1, art(light));
	}

	@Test
	public void strobeFlipsPilotUntilStoppedOrClosed() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		View flash = activity.findViewById(R.id.flash_btn);
		View pilot = activity.findViewById(R.id.pilot_btn);
		flash.performClick();
		assertEquals(R.drawable.little_button_3, art(flash));
		// idleFor moves the paused looper's clock 100 ms and runs what falls due, one strobe step
		// that opens the pilot. The following settle gives any camera work for that step time to
		// finish before mCamera is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(R.drawable.pilot_open, art(pilot));
		settle(300);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(R.drawable.pilot_close, art(pilot));
		settle(300);
		assertNull(camera(activity));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(R.drawable.pilot_open, art(pilot));
		settle(300);
		// Clicking flash again stops the strobe with the pilot closed and the camera released. A
		// further 500 ms of looper time leaves the pilot closed, so no step remains queued.
		flash.performClick();
		settle(300);
		assertEquals(R.drawable.little_button_1, art(flash));
		assertEquals(R.drawable.pilot_close, art(pilot));
		assertNull(camera(activity));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(R.drawable.pilot_close, art(pilot));
		flash.performClick();
		// The strobe is restarted and the activity destroyed at once; no onRunnable may stay
		// queued on onHandler afterwards.
		controller.pause().stop().destroy();
		assertFalse(activity.onHandler.hasCallbacks(activity.onRunnable));
	}

	@Test
	public void backTwiceWithinTwoSecondsCloses() {
		MainActivity activity = start();
		activity.onBackPressed();
		assertEquals("再次返回将退出应用", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// Both presses come back to back, well inside the two-second window, so the second one
		// finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void notificationOpensTheApp() {
		start();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Starts the service with the intent the activity sent, which posts the notification whose
		// content intent is read below.
		Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
	}
}
