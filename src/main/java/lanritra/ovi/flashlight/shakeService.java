/*
 * Background service that toggles the camera torch when the device is shaken. Each onStart
 * registers this object for accelerometer updates through the legacy SensorListener interface.
 * onSensorChanged(int, float[]) samples at most every 100 ms and counts readings whose speed
 * exceeds the static SHAKE_THRESHOLD; when the fourth arrives within 2 seconds of the first, it
 * registers the proximity sensor for five seconds and toggles the torch unless proximityClose is
 * set. onSensorChanged(SensorEvent) receives only those proximity readings and updates
 * proximityClose. The torch uses the static camera field, which flashlightOn opens and
 * flashlightOff releases, and isLighOn mirrors it.
 */
package lanritra.ovi.flashlight;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;

public class shakeService extends Service implements SensorListener,
		SensorEventListener {
	Sensor proximitySensor;
	/**
	 * Starts true, so no toggle happens until a proximity reading has reported a non-zero
	 * distance.
	 */
	public boolean proximityClose = true;
	SensorManager proximitySmgr;
	Calendar wakeTime;
	long lastUpdate = 0;
	private float last_x = 0.0f;
	private float last_y = 0.0f;
	private float last_z = 0.0f;
	private float xi = 0.0f;
	private float yi = 0.0f;
	private float zi = 0.0f;
	/**
	 * While true, each sampled reading restamps curShakeTime, so the 2-second window starts at the
	 * first over-threshold reading of a series.
	 */
	public boolean firstShake = true;
	public int shakenumber = 0;// to keep track of the number of shakes
	SensorManager sMgr;
	public static boolean check;
	MediaPlayer mp;
	public boolean isLighOn;
	/**
	 * Static, so it outlives a single onStart; onStart derives isLighOn from whether it is
	 * non-null.
	 */
	public static Camera camera;
	public boolean flashcheck;
	public long diffShakeTime;
	/**
	 * Stays 0 until the first fast series, so until then every sample unregisters the proximity
	 * listener.
	 */
	public long wakemillies = 0; // time to sleep proximity sensor
	/**
	 * Written by the sensitivity bar in MainActivity. Until the bar is moved or a stored bar value
	 * is restored it stays 1000.
	 */
	public static int SHAKE_THRESHOLD = 1000;
	long curShakeTime = 0;
	long proximityTime = 0;
	InterstitialAd interstitial;
	AdRequest adrequest;
	final String App_id = "YOUR_APP_ID";
	final String Zone_id = "YOUR_ZONE_ID";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Runs on every startService call from MainActivity, including each release of the sensitivity
	 * bar, so the accelerometer registration and the interstitial are redone each time, while the
	 * sound player is created only once.
	 */
	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
		proximitySmgr = (SensorManager) getSystemService(SENSOR_SERVICE);
		proximitySensor = proximitySmgr.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		isLighOn = camera != null;

		if (mp == null)
			mp = MediaPlayer.create(shakeService.this, R.raw.swoosh);

		onKick();
		final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(MY_AD_UNIT_ID);
	}

	public void onKick() {
		sMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
		sMgr.registerListener(this, SensorManager.SENSOR_ACCELEROMETER,
				SensorManager.SENSOR_DELAY_GAME);

	}

	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	

	}

	public void onAccuracyChanged(int sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent se) {
		// A proximity reading of exactly 0 counts as close; any other distance counts as far.
		if (se.values[0] == 0.0) {

			proximityClose = true;
		} else {
			proximityClose = false;

		}

	}

	/**
	 * Only accelerometer data is handled; the first sample has lastUpdate 0, so diffTime spans the
	 * whole epoch time, speed is near zero, and that sample only seeds last_x/y/z.
	 */
	public void onSensorChanged(int sensor, float[] values) {

		if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
			long curTime = System.currentTimeMillis();// current system time

			// only allow one update every 100ms.
			if ((curTime - lastUpdate) > 100) {
				long diffTime = (curTime - lastUpdate);

				lastUpdate = curTime;

				if (firstShake == true) {
					curShakeTime = System.currentTimeMillis();

				}

				xi = values[SensorManager.DATA_X];
				yi = values[SensorManager.DATA_Y];
				zi = values[SensorManager.DATA_Z];

				// Speed is the change of the summed axes per millisecond, scaled by 10000: a sum
				// change of 20 over 120 ms gives 20/120*10000 ≈ 1667, above the default 1000.
				float speed = Math.abs(xi + yi + zi - last_x - last_y - last_z)
						/ diffTime * 10000;

				if (speed > SHAKE_THRESHOLD) {

					firstShake = false;
					shakenumber++;

					// The fourth qualifying reading ends the series: the counters reset whether or
					// not it was fast enough, and the time elapsed since the first reading decides
					// whether to act.
					if (shakenumber > 3) {
						shakenumber = 0;
						long shakeTime = System.currentTimeMillis();
						diffShakeTime = shakeTime - curShakeTime;
						firstShake = true;

						if (diffShakeTime < 2000) {
							// code for registering the proximity event.
							proximitySmgr.registerListener(this,
									proximitySensor,
									SensorManager.SENSOR_DELAY_NORMAL);

							// calendar let the proximity sensor go in sleep
							// mode after 5 seconds
							wakeTime = Calendar.getInstance();
							wakeTime.add(Calendar.SECOND, 5);
							wakemillies = wakeTime.getTimeInMillis();

							// The decision uses the last proximity value received; a covered
							// sensor reporting 0 blocks the toggle.
							if (proximityClose == false) {

								mp.start();
								if (isLighOn) {
									flashlightOff();// turn off the flashlight
									isLighOn = false;
								}

								else {
									flashlightOn();
									isLighOn = true;
									// An ad is requested only when switching on; the listener
									// shows it once it loads.
									adrequest = new AdRequest.Builder().build();
									interstitial.loadAd(adrequest);
									interstitial
											.setAdListener(new AdListener() // Set the Listener on
																			// interstitial that you
																			// just initialized
													{
														@Override
														public void onAdLoaded() // INVOKE THE
																					// displayInterstitial
																					// METHOD AND DISPLAY THE AD
																					// AS SOON AS IT IS
																					// LOADED
														{
															displayInterstitial();
														}
													});
								}
							}
						}

					}

				}

				// Checked on every sample, not only after a series, so the proximity listener is
				// dropped once five seconds have passed since the last fast series.
				long proximityTime = System.currentTimeMillis();
				if (proximityTime > wakemillies) {
					// code for un-registering the proximity event.
					proximitySmgr.unregisterListener(this, proximitySensor);
				}

				// Stored as the baseline for the next sample's difference, even when no shake was
				// counted.
				last_x = xi;
				last_y = yi;
				last_z = zi;
			}

		}
	}

	public void flashlightOn() {
		try {
			if (getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_FLASH)) {
				// Opens into the static field, which flashlightOff later stops and releases.
				camera = Camera.open();
				Parameters p = camera.getParameters();

				p.setFlashMode(Parameters.FLASH_MODE_TORCH);

				camera.setParameters(p);
				camera.startPreview();
				flashcheck = true;

			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getBaseContext(),
					"Exception throws in turning on flashlight.",
					Toast.LENGTH_SHORT).show();
		}
	}

	public void flashlightOff() {
		try {
			if (getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_FLASH)) {

				// turn off flashlight
				camera.stopPreview();
				camera.release();
				flashcheck = false;

				camera = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getBaseContext(),
					"Exception throws in turning off flashlight.",
					Toast.LENGTH_SHORT).show();
		}
	}

}
