/*
 * Runs the flashlight screen: a button handler toggles the camera torch and an ON/OFF label, and a
 * 0–10 sensitivity bar sets shakeService's static SHAKE_THRESHOLD and stores the bar position
 * under "seekbarvalue". onCreate restores the stored position and starts shakeService, and the
 * service is started again each time the user releases the bar. flashlightOn opens the camera this
 * activity keeps in its camera field, and flashlightOff releases it. isFlashOn tracks that state,
 * and onDestroy switches the torch off when it is set. An interstitial ad is requested at creation
 * and on each switch-on, and is shown from its load callback.
 */
package lanritra.ovi.flashlight;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends Activity {

	/**
	 * True while this activity treats the torch as on; flashlight picks between flashlightOn and
	 * flashlightOff from it, and onDestroy reads it.
	 */
	boolean isFlashOn;
	SharedPreferences preferences;
	boolean flight = false;
	MediaPlayer mp;

	Button button;
	public TextView tv;
	public TextView tvcount;
	/**
	 * Camera held open while the torch is on; flashlightOn (and flashlightPresent) assign it, and
	 * flashlightOff releases it and sets it back to null.
	 */
	Camera camera;
	shakeService ss;
	int getValue;
	public static int timevalue;
	public static int addedtime;
	int valueadd;
	SeekBar seekbar;

	InterstitialAd interstitial;
	boolean st;
	AdRequest adrequest;
	final String App_id = "YOUR_APP_ID";
	final String Zone_id = "YOUR_ZONE_ID";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		seekbar = (SeekBar) findViewById(R.id.seekBar1);
		mp = MediaPlayer.create(MainActivity.this, R.raw.swoosh);
		tv = (TextView) findViewById(R.id.textView1);
		tvcount = (TextView) findViewById(R.id.count);
		button = (Button) findViewById(R.id.button1);
		seekbar.setMax(10);
		final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
		preferences = this.getSharedPreferences("seekdata", MODE_PRIVATE);
		// Falls back to 0 when nothing is stored, but the threshold below is written only when the
		// key exists, so a fresh install keeps shakeService's default.
		getValue = preferences.getInt("seekbarvalue", 0);
		// The change listener is attached further down, so a stored value sets
		// shakeService.SHAKE_THRESHOLD here.
		seekbar.setProgress(getValue);
		// Uses the same formula as the listener: a stored value of 4 gives 300 + 4*280 = 1420.
		if (preferences.contains("seekbarvalue"))
			shakeService.SHAKE_THRESHOLD = 300 + (getValue * 280);

		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(MY_AD_UNIT_ID);
		adrequest = new AdRequest.Builder().build();
		interstitial.loadAd(adrequest);
		interstitial.setAdListener(new AdListener() // Set the Listener on
													// interstitial that you
													// just initialized
				{
					@Override
					public void onAdLoaded() // INVOKE THE displayInterstitial
												// METHOD AND DISPLAY THE AD AS
												// SOON AS IT IS LOADED
					{
						displayInterstitial();
					}
				});

		// Shows the restored position, for example "4/10", before any drag happens.
		tvcount.setText(String.valueOf(seekbar.getProgress()) + "/"
				+ seekbar.getMax());
		seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			int progressval = 0;
			Editor e;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The position is stored only when a drag ends, not on every progress step;
				// restarting the service then delivers another onStart to it.
				e = preferences.edit();
				e.putInt("seekbarvalue", progressval);
				e.commit();
				startingService();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				progressval = progress;
				// The threshold grows with the bar: progress 0 gives 300, 5 gives 1700 and 10
				// gives 3100, so a higher setting needs a harder shake to count.
				shakeService.SHAKE_THRESHOLD = 300 + (progressval * 280);
				valueadd = shakeService.SHAKE_THRESHOLD;
				tvcount.setText(String.valueOf(progressval) + "/"
						+ seekBar.getMax());
			}

		});

		// Starts the shake listener as soon as the screen is created, whether or not the bar was
		// ever moved.
		startingService();

		tv.setText("OFF");
		tv.setTextColor(Color.parseColor("#DC143C"));

	}

	public void startingService() {

		Intent i = new Intent(this, shakeService.class);
		startService(i);
	}

	/**
	 * Switching the torch off here releases the camera before the activity goes away; the sound
	 * player is released in every case.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (isFlashOn)
			flashlightOff();
		mp.release();
	}

	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		}

	}

	/**
	 * Plays the click sound on every press, then toggles based on isFlashOn.
	 */
	public void flashlight(View v) {

		mp.start();
		if (isFlashOn) {
			flashlightOff();// turn off the flashlight
			isFlashOn = false;

		} else {
			// On a device without a flash, flashlightOn does nothing, yet isFlashOn still becomes
			// true, so the next press takes the off branch, where flashlightOff also does nothing.
			flashlightOn();// turn on the flashlight
			// stays off when the device has a flash but its camera would not open
			isFlashOn = camera != null || !getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_FLASH);
			// A fresh ad request is made only when switching on; the listener shows the ad once it
			// has loaded.
			adrequest = new AdRequest.Builder().build();
			interstitial.loadAd(adrequest);
			interstitial.setAdListener(new AdListener() // Set the Listener on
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

	/**
	 * Opens the camera into the shared camera field and reports whether its current flash mode is
	 * torch; the camera is not released here.
	 */
	public boolean flashlightPresent() {

		// checks whether the flash is in torch mode
		camera = Camera.open();
		Parameters p = camera.getParameters();
		String flashStatus = p.getFlashMode();
		if (flashStatus.equals(Parameters.FLASH_MODE_TORCH)) {
			return true;
		}
		return false;
	}

	public void flashlightOn() {

		try {
			// Without the flash feature, the method returns without touching the camera or the
			// label.
			if (getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_FLASH)) {

				camera = Camera.open();
				Parameters p = camera.getParameters();

				p.setFlashMode(Parameters.FLASH_MODE_TORCH);

				tv.setTextColor(Color.parseColor("#7FFF00"));
				tv.setText("ON");

				// The changed parameters have to be set back on the camera for torch mode to
				// apply, and preview is started afterwards.
				camera.setParameters(p);
				camera.startPreview();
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
				tv.setText("OFF");
				tv.setTextColor(Color.parseColor("#DC143C"));
				// Releasing the camera frees it for other openers, and nulling it keeps the field
				// in step with the torch state for the next flashlightOn.
				camera.release();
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
