/*
 * Feeds accelerometer and proximity samples to a running shakeService and checks when shake
 * samples count and what a burst does. A burst of four large changes arms a proximity listener,
 * and a later burst lights or turns off the static torch camera only after an uncovered proximity
 * reading. Samples too close together, too weak for SHAKE_THRESHOLD, or spread over two seconds or
 * more do not count. The proximity listener goes away after five seconds.
 */
package lanritra.ovi.flashlight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Samples go through the service's real clock, so bursts are paced with short sleeps. */
@RunWith(RobolectricTestRunner.class)
public class ShakeServiceTest {
	Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
	ShadowSensorManager sensors;
	shakeService s;
	/**
	 * This is the last x value sent, kept between calls so that consecutive samples alternate
	 * between delta and zero.
	 */
	float level;

	@Before
	public void setUp() throws Exception {
		MainActivityTest.device(true);
		Application app = RuntimeEnvironment.getApplication();
		sensors = shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE));
		sensors.addSensor(accelerometer);
		sensors.addSensor(proximity);
		// The service registers with the shadow sensor manager here, so both sensors must already
		// be added.
		s = Robolectric.buildService(shakeService.class).create().startCommand(0, 1).get();
		shake(1, 0, 0); // the first sample only sets the clock
	}

	/** Sends count accelerometer samples gap ms apart, each step changing the axes' sum by delta. */
	void shake(int count, long gap, float delta) throws InterruptedException {
		for (int i = 0; i < count; i++) {
			Thread.sleep(gap);
			// Every sample differs from the previous one by delta: after setUp level is 0, so a
			// burst sends 100, 0, 100, 0.
			level = level == 0 ? delta : 0;
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { level, 0, 0 }).build(), accelerometer);
		}
	}

	void burst() throws InterruptedException {
		// Four samples 120 ms apart pass the 100 ms spacing rule and finish well under two
		// seconds.
		shake(4, 120, 100);
	}

	void proximityReads(float distance) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(proximity).setValues(new float[] { distance }).build(), proximity);
	}

	@Test
	public void startRegistersAccelerometerAndMakesPlayerAndAd() {
		assertEquals(1, sensors.getListeners().size());
		// The accelerometer listener is a separate object; the service itself registers only for
		// proximity, as hasListener(s, proximity) shows later.
		assertFalse(sensors.hasListener(s));
		assertNotNull(s.mp);
		assertNotNull(s.interstitial);
	}

	@Test
	public void burstsToggleTorchWhenUncovered() throws Exception {
		burst();
		assertTrue(sensors.hasListener(s, proximity));
		// The first burst only arms proximity, and without a reading the torch stays off.
		assertNull(shakeService.camera);
		// A distance of 5 reads as uncovered, which lets the next burst light the torch.
		proximityReads(5);

		burst();
		Camera c = shakeService.camera;
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, c.getParameters().getFlashMode());
		assertTrue(shadowOf(c).isPreviewing());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(s.mp).getState());
		assertNotNull(s.adrequest);

		burst();
		assertTrue(shadowOf(c).isReleased());
		assertNull(shakeService.camera);
	}

	/** The bar's release and each new screen start the running service again. */
	@Test
	public void restartKeepsTorchStateAndPlayer() throws Exception {
		burst();
		proximityReads(5);
		burst();
		Camera c = shakeService.camera;
		ShadowMediaPlayer player = shadowOf(s.mp);
		// Repeating onStartCommand on the running service must keep the same player, and the next
		// burst must still find the torch lit.
		s.onStartCommand(null, 0, 2);
		assertSame(player, shadowOf(s.mp));
		burst();
		assertTrue(shadowOf(c).isReleased());
		assertNull(shakeService.camera);
	}

	@Test
	public void coveredOrUnreadProximityKeepsTorch() throws Exception {
		burst();
		burst();
		assertNull(shakeService.camera);
		// A distance of 0 reads as covered, so even the third burst leaves the torch off and makes
		// no ad request.
		proximityReads(0);
		burst();
		assertNull(shakeService.camera);
		assertNull(s.adrequest);
	}

	@Test
	public void slowBurstIsDroppedAndCountStartsOver() throws Exception {
		// Four samples 700 ms apart take at least 2800 ms, so the measured gap reaches 2000 ms and
		// the count falls back to zero before a burst can arm proximity.
		shake(4, 700, 100);
		assertTrue(s.diffShakeTime >= 2000);
		assertEquals(0, s.shakenumber);
		assertFalse(sensors.hasListener(s, proximity));
	}

	@Test
	public void samplesUnder100msApartAreIgnored() throws Exception {
		shake(1, 120, 100);
		// The second sample comes at once, under 100 ms, so it is skipped even though its change
		// of 100 is large.
		shake(1, 0, 100);
		assertEquals(1, s.shakenumber);
	}

	@Test
	public void raisedThresholdIgnoresModerateShakes() throws Exception {
		// A change of 30 every 120 ms counts at the default threshold of 1000 but not at 3100.
		shake(1, 120, 30);
		assertEquals(1, s.shakenumber);
		shakeService.SHAKE_THRESHOLD = 3100;
		shake(1, 120, 30);
		assertEquals(1, s.shakenumber);
	}

	@Test
	public void proximityListenerExpiresAfter5s() throws Exception {
		burst();
		// The listener is still there 4000 ms after the burst; one more sample 1200 ms later, past
		// 5 s in all, removes it.
		shake(1, 4000, 100);
		assertTrue(sensors.hasListener(s, proximity));
		shake(1, 1200, 100);
		assertFalse(sensors.hasListener(s, proximity));
	}
}
