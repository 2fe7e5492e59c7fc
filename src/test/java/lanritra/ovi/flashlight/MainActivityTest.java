/*
 * Drives the flashlight screen through Robolectric and checks what a user sees and what the screen
 * leaves behind: the torch camera, the toggle sound, the stored sensitivity and the started shake
 * service. Each test begins with device, which sets the flash feature, registers the sound's media
 * info and resets the statics that the screen shares with shakeService, because those statics
 * outlive a single test. Most tests build the screen with start and then act on its fields
 * directly.
 */
package lanritra.ovi.flashlight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final int RED = Color.parseColor("#DC143C");
	Application app;

	/** The host as a device with a flash and the swoosh's media info. */
	static void device(boolean flash) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
		// MediaInfo(200, 0) gives the raw sound a 200 ms duration and no preparation delay, so the
		// shadow player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
				+ app.getPackageName() + "/" + R.raw.swoosh), new MediaInfo(200, 0));
		// These statics carry over between tests, so the threshold goes back to 1000 and any
		// camera a previous test left is dropped.
		shakeService.SHAKE_THRESHOLD = 1000;
		shakeService.camera = null;
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		device(true);
	}

	MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The ads SDK may start a service of its own too. */
	Intent startedShakeService() {
		// Matching on the component class skips other started services, and the method returns
		// null when shakeService was never started.
		for (Intent i : shadowOf(app).getAllStartedServices())
			if (i.getComponent() != null && i.getComponent().getClassName().equals(shakeService.class.getName()))
				return i;
		return null;
	}

	/** Also the README's start command: the launcher opens MainActivity, which runs shakeService. */
	@Test
	public void launcherStartsScreenAndShakeService() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertEquals("OFF", a.tv.getText().toString());
		assertEquals(RED, a.tv.getCurrentTextColor());
		assertEquals(10, a.seekbar.getMax());
		assertEquals("0/10", a.tvcount.getText().toString());
		// No bar value is stored yet, so the threshold stays at 1000 rather than the 300 that
		// progress 0 would give under the bar's formula.
		assertEquals(1000, shakeService.SHAKE_THRESHOLD);

		Intent started = startedShakeService();
		assertNotNull(app.getPackageManager().resolveService(started, 0));
		SensorManager sm = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
		// The accelerometer is added before the service starts so that its registration has a
		// sensor to find.
		shadowOf(sm).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shakeService s = Robolectric.buildService(shakeService.class, started).create().startCommand(0, 1).get();
		assertEquals(1, shadowOf(sm).getListeners().size());
		assertNotNull(s.mp);
	}

	@Test
	public void torchButtonTogglesCamera() {
		MainActivity a = start();
		// flashlightPresent is false before the click and true after it, though the device has a
		// flash, so here it reports whether the torch is lit.
		assertFalse(a.flashlightPresent());
		a.camera.release();
		a.button.performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(a.mp).getState());
		Camera c = a.camera;
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, c.getParameters().getFlashMode());
		assertTrue(shadowOf(c).isPreviewing());
		assertEquals("ON", a.tv.getText().toString());
		assertEquals(Color.parseColor("#7FFF00"), a.tv.getCurrentTextColor());
		assertTrue(a.flashlightPresent());
		a.camera = c;

		// The second click takes the off path: the preview stops, the camera is released and the
		// label returns to the off colour.
		a.button.performClick();
		assertFalse(shadowOf(c).isPreviewing());
		assertTrue(shadowOf(c).isReleased());
		assertEquals("OFF", a.tv.getText().toString());
		assertEquals(RED, a.tv.getCurrentTextColor());
	}

	@Test
	public void torchButtonWithoutFlashOpensNoCamera() {
		// device(false) overrides the flash that setUp enabled, so the click must open no camera.
		device(false);
		MainActivity a = start();
		a.button.performClick();
		assertNull(a.camera);
		assertEquals("OFF", a.tv.getText().toString());
	}

	/**
	 * Makes every Camera.open throw for the one test that uses this shadow.
	 */
	@Implements(Camera.class)
	public static class CameraInUse {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	/**
	 * The screen must catch the failed open, show its toast and keep the off label.
	 */
	@Test
	@Config(shadows = CameraInUse.class)
	public void cameraThatWontOpenShowsToast() {
		MainActivity a = start();
		a.button.performClick();
		assertEquals("Exception throws in turning on flashlight.", ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", a.tv.getText().toString());
	}

	@Test
	public void sensitivityBarSetsThresholdAndIsStored() {
		MainActivity a = start();
		// Clearing started services first lets the check below show that releasing the bar starts
		// the service again.
		shadowOf(app).clearStartedServices();
		SeekBar bar = a.seekbar;
		bar.setProgress(4); // as a drag to 4 reports it
		assertEquals("4/10", a.tvcount.getText().toString());
		// Progress 4 maps to 300 + 4 × 280 = 1420, and the shared static changes while the bar
		// moves, before the release.
		assertEquals(300 + 4 * 280, shakeService.SHAKE_THRESHOLD);
		// Only the release stores progress, in the prefs file seekdata under seekbarvalue; -1
		// would mean nothing was written.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals(4, app.getSharedPreferences("seekdata", Application.MODE_PRIVATE).getInt("seekbarvalue", -1));
		assertNotNull(startedShakeService());

		shakeService.SHAKE_THRESHOLD = 1000; // as in a new process
		MainActivity again = start();
		assertEquals(4, again.seekbar.getProgress());
		assertEquals("4/10", again.tvcount.getText().toString());
		assertEquals(300 + 4 * 280, shakeService.SHAKE_THRESHOLD);
	}

	@Test
	public void closingScreenTurnsTorchOff() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().button.performClick();
		Camera c = controller.get().camera;
		// Destroying the screen with the torch lit must stop the preview and release the camera.
		controller.destroy();
		assertTrue(shadowOf(c).isReleased());
		assertFalse(shadowOf(c).isPreviewing());
	}

	@Test
	public void interstitialRequestedOfflineWithoutCrash() {
		MainActivity a = start();
		assertNotNull(a.adrequest);
		Object first = a.adrequest;
		a.button.performClick();
		// Running the posted work lets the click replace the request made at start; offline,
		// nothing loads, and displayInterstitial must then return without throwing.
		ShadowLooper.idleMainLooper();
		assertNotSame(first, a.adrequest);
		assertFalse(a.interstitial.isLoaded());
		a.displayInterstitial();
	}
}
