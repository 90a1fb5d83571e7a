package com.talvara.sflashlight;

import static com.talvara.sflashlight.MainActivityTest.settle;
import static com.talvara.sflashlight.MainActivityTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talvara.server.AppServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The jobs that rest on the app's server, with its replacement from stubs/server running. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	/**
	 * A relative path, so the tests must run with the project root as the working directory.
	 */
	static final Path DATA = Paths.get("stubs/server");
	HttpServer server;

	MainActivity startWithServer(String... settings) throws Exception {
		Properties properties = AppServer.settings(DATA);
		// Arguments alternate key and value; an odd count throws on the last key.
		for (int i = 0; i < settings.length; i += 2) {
			properties.setProperty(settings[i], settings[i + 1]);
		}
		server = AppServer.start(DATA, properties);
		MainActivity activity = start();
		settle(1000);
		return activity;
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	static List<String> ads() {
		List<String> calls = new ArrayList<>();
		// Each message is the name of the stub method that was called.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdUtil")) {
			calls.add(item.msg);
		}
		return calls;
	}

	@Test
	public void switchesHideAppWallAndPickInterstitial() throws Exception {
		// AppServer adds an update only when the sent versionCode is below latestVersion, so
		// latestVersion 1 gives no dialog here while 2 gives one in the next test; together the
		// two pin the app's versionCode at 1.
		MainActivity activity = startWithServer("appwall", "0", "ddcreate", "1", "iadflag", "1", "iadtime", "2", "adswitch", "1", "latestVersion", "1");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.add_other_app).getVisibility());
		assertTrue(ads().contains("popupCp"));
		View light = activity.findViewById(R.id.light_btn);
		// Each pass turns the torch on and off. After the first pass popupDdCp is absent and after
		// the second it is present, which is what the off == 2 check traces.
		for (int off = 1; off <= 2; off++) {
			light.performClick();
			settle(300);
			light.performClick();
			settle(300);
			assertEquals(off == 2, ads().contains("popupDdCp"));
		}
		assertFalse(ads().contains("popupQQCP"));
	}

	@Test
	public void olderVersionDownloadsAndInstallsUpdate() throws Exception {
		// The mounted state and an existing /sdcard give the download a place to write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File("/sdcard").mkdirs();
		MainActivity activity = startWithServer("latestVersion", "2");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("消息提示", shadowOf(dialog).getTitle());
		// The positive button starts the download; 4000 ms covers fetching the file and launching
		// the installer.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(4000);
		File apk = new File("/sdcard/appupdate/update.apk");
		// The saved file must match the served package byte for byte.
		assertArrayEquals(Files.readAllBytes(DATA.resolve("files/update.apk")), Files.readAllBytes(apk.toPath()));
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void failedDownloadShowsToast() throws Exception {
		// With storage removed the download cannot be saved, so the app shows the failure toast
		// and no install activity starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		startWithServer("latestVersion", "2");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(3500);
		assertEquals("获取软件失败", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void weatherPanelShowsServersWeather() throws Exception {
		MainActivity activity = startWithServer("city", "杭州", "temperature", "8℃~15℃", "weather", "多云");
		String date = ((TextView) activity.findViewById(R.id.date_info)).getText().toString();
		// The date text must begin with the weekday prefix and end with two spaces and the city
		// from the server.
		assertTrue(date, date.startsWith("星期") && date.endsWith("  杭州"));
		assertEquals("8℃~15℃", ((TextView) activity.findViewById(R.id.temperature_range)).getText().toString());
		assertEquals("多云", ((TextView) activity.findViewById(R.id.weather_info)).getText().toString());
		assertNotNull(((ImageView) activity.findViewById(R.id.weather_image)).getDrawable());
	}
}
