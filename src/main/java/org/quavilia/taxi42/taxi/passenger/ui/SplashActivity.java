/*
 * Runs startup as a chain of steps, each calling the next when it ends. The chain shows the
 * version, checks Google Play services, plays a greeting or waits about three seconds, and asks to
 * ignore battery optimization. It then requests location permission, starts the driver service,
 * obtains a push registration ID if none is stored, and binds. Once bound, stored credentials
 * start a ProfileSyncTask whose result opens MainActivity or LoginActivity; without credentials
 * LoginActivity opens at once. Steps waiting on a system dialog resume from onActivityResult
 * (codes 9000, 9002) or onRequestPermissionsResult (9001).
 */
package org.quavilia.taxi42.taxi.passenger.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.R;
import org.quavilia.taxi42.taxi.passenger.request.ApiTask;
import org.quavilia.taxi42.taxi.passenger.request.ProfileSyncTask;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class SplashActivity extends BaseActivity {

    /**
     * Pending tasks are kept in fields so onBackPressed can cancel whichever is still running.
     */
    AsyncTask registrationTask = null;

	private AsyncTask delayTask = null;

	private ApiTask authTask = null;

	/**
	 * Non-null only while the greeting plays; the completion listener and onBackPressed each
	 * release it and reset it to null.
	 */
	private MediaPlayer startupPlayer = null;

	com.google.android.gms.c.a instanceIdClient;
	String pushRegId;

	/**
	 * Returns an empty string when no ID is stored or it was saved under another version code, so
	 * callers then request a new ID.
	 */
	public static String getPushRegId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "Driver42a", Context.MODE_PRIVATE);
        String registrationId = prefs.getString("push_reg_id", "");
        if ("".equals(registrationId)) {
            Log.i("TaxiDriver", "Registration not found.");
            return "";
        }
        // A registration ID stored by another app version is not used.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersionCode(context);
        if (registeredVersion != currentVersion) {
            Log.i("TaxiDriver", "App version changed.");
            return "";
        }
        return registrationId;
    }

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	private void savePushRegId(Context context, String regId) {
		// Saving the version code next to the ID is what lets getPushRegId reject the ID after an
		// upgrade.
		int appVersion = getAppVersionCode(context);
		getSharedPreferences("Driver42a",
				Context.MODE_PRIVATE).edit().putString("push_reg_id", regId)
				.putInt("appVersion", appVersion).apply();
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersionCode(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private void showVersion() {
		TextView appVersion = (TextView) findViewById(R.id.version_text);
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// If the name cannot be read the label stays blank; the check chain starts either way.
			appVersion.setText(packageInfo.versionName);
		} catch (Exception e) {
			appVersion.setText("");
		}
		checkPlayServices();
	}
	
	private void checkPlayServices() {
		int errorCode;
		GoogleApiAvailability apiAvailability;
		apiAvailability = GoogleApiAvailability.getInstance();
		errorCode = apiAvailability.isGooglePlayServicesAvailable(getDriverApp());
        // A missing service the user cannot fix does not stop startup: the flag is set from the
        // code and the chain goes on. Only a resolvable error shows the system dialog, whose
        // result arrives in onActivityResult under code 9000.
        if (errorCode == ConnectionResult.SUCCESS || !apiAvailability.isUserResolvableError(errorCode))  {
        	getDriverApp().setPlayServicesAvailable(errorCode == ConnectionResult.SUCCESS);
    		continueAfterServicesCheck();
        } else {
        	apiAvailability.getErrorDialog(this, errorCode, 9000, new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					getDriverApp().setPlayServicesAvailable(false);
					continueAfterServicesCheck();
				}
			}).show();
        }
		
	}
	
	private void continueAfterServicesCheck() {
    	// Without Play services the user only gets a long warning toast; startup still continues.
    	if (!getDriverApp().isPlayServicesAvailable()) 
    		Toast.makeText(this, "Без установки google play services не будет возможности получать PUSH-уведомления и работа с координатами может быть медленной.", Toast.LENGTH_LONG).show();
		playStartupGreeting();
	}

    private void playStartupGreeting() {
    	boolean playGreeting = true;
        SharedPreferences prefs = getSharedPreferences("Driver42a", Context.MODE_PRIVATE);
        // The greeting plays unless the stored playGreeting flag is false; a missing value means
        // play.
        if (prefs != null)
        	playGreeting = prefs.getBoolean("playGreeting", true);
        if (playGreeting) {
			startupPlayer = MediaPlayer.create(this, R.raw.startup);
			startupPlayer.setVolume(1.0f, 1.0f);
		    // The next step runs when playback ends; releasing and nulling the player here keeps
		    // onBackPressed from touching a released instance.
		    startupPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		        @Override
		        public void onCompletion(MediaPlayer mp) {
		            mp.release();
		            startupPlayer = null;
		    		checkBatteryOptimization();
				}
			});
		    startupPlayer.setScreenOnWhilePlaying(true);
			startupPlayer.start();
        } else {
        	// Without the greeting the splash still waits 30 × 100 ms, about 3 s. cancel(true)
        	// interrupts the sleep, and a cancelled task skips onPostExecute, so the chain stops.
        	delayTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... arg0) {
					for (int i = 0;i < 30;i++) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							break;
						}
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
    				checkBatteryOptimization();
				}
			};
			delayTask.execute();
        }
    }
    
	private void checkBatteryOptimization() {
		// Below API 23 there is no battery optimization exemption to ask for, so the location
		// check follows directly.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
			checkLocationPermission();
		else { 
			PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
			if (powerManager.isIgnoringBatteryOptimizations(getPackageName())) 
				checkLocationPermission();
			else {
				Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			    intent.setData(Uri.parse("package:" + getPackageName()));
			    // The user's choice is not checked: code 9002 in onActivityResult continues to the
			    // location check whatever the outcome.
			    startActivityForResult(intent, 9002);
			}			
 		}
	}

	private void checkLocationPermission() {
		if (getDriverApp().hasLocationPermission()) {
        	startSession();
        } else {
			// Fine and coarse location are requested together; onRequestPermissionsResult expects
			// results for exactly these two.
			requestPermissions(new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},9001);
		}
	}

	private void startSession() {
        TextView statusText = (TextView)findViewById(R.id.splash_status_text);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText("Пожалуйста, подождите...");
        
        Intent intentService = new Intent(this, Driver42aService.class);
        // The service is started here because bindService below passes flags 0 and so does not
        // create it.
        intentService.putExtra("service_start", true);
        startService(intentService);
        // The delay task has already finished, so it is dropped and onBackPressed no longer
        // cancels it.
        delayTask = null;
        pushRegId = getPushRegId(getApplicationContext());		        
        if (pushRegId == null || pushRegId.isEmpty()) {
			registrationTask = new AsyncTask() {
		        @Override
		        protected Object doInBackground(Object... params) {
		            try { 
		        		if (instanceIdClient == null)
		        			instanceIdClient = com.google.android.gms.c.a.a(getApplicationContext());
		            	// Any error is swallowed and leaves pushRegId empty, so onPostExecute
		            	// saves nothing and binding still happens.
		            	pushRegId = instanceIdClient.a("YOUR_GCM_SENDER_ID");
		            } catch (Throwable ex) {
		            }
		            return null;
		        }

		        @Override
		        protected void onPostExecute(Object msg) {
		            if (pushRegId != null && !"".equals(pushRegId))
		            	savePushRegId(getApplicationContext(), pushRegId);
		            bindDriverService();
		        }
		    };
		    registrationTask.execute();
        } else
            bindDriverService();
	}

	private void bindDriverService() {
        serviceConnection = new ServiceConnection() {
	           @Override
	           public void onServiceConnected(ComponentName className, IBinder iservice) {
	        		 // With stored credentials the profile is synced using the push ID read back
	        		 // from preferences, which is empty if registration failed; otherwise
	        		 // LoginActivity opens and the splash closes.
	        		 if (getDriverService().isCredentialsSet()) {
			        	 authTask = runCommand(new ProfileSyncTask(getDriverService(), null, getPushRegId(getApplicationContext())), false);
			        	 authTask.execute(new String[0]);
	        		 } else { 
		                 Intent mainIntent = new Intent(SplashActivity.this, LoginActivity.class);
		                 mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		                 mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                 startActivity(mainIntent);
		                 finish();
	        		 }
	        	 }
	        	 @Override
	        	 public void onServiceDisconnected(ComponentName className) {
	        	 }
        };
        getApplicationContext().bindService(new Intent(getApplicationContext(), Driver42aService.class), serviceConnection , 0);
		
	}

	@Override
	protected boolean handleCommandResult(ApiTask command, PassengerOrder result) {
		// Only a ProfileSyncTask result navigates: an active result opens MainActivity, anything
		// else LoginActivity, and the splash finishes in both cases. True is returned for every
		// command.
		if (command instanceof ProfileSyncTask) {
            if (result.isActive()) {
            	 Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
            	 mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	 mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                 startActivity(mainIntent);
            } else {
                 Intent mainIntent = new Intent(SplashActivity.this, LoginActivity.class);
                 mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                 mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                 startActivity(mainIntent);
            }
            finish();
        }          
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case 9000 :
        	// Any result other than RESULT_CANCELED from the Play services dialog counts as
        	// available.
        	getDriverApp().setPlayServicesAvailable(resultCode != RESULT_CANCELED);
    		continueAfterServicesCheck();
    		break;
		case 9002 :
			checkLocationPermission();
			break;
		}
	}
	
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	// The completion listener is removed so the stopped and released player can no longer
    	// start the battery check.
    	if (startupPlayer != null) {
    		startupPlayer.setOnCompletionListener(null);
    		startupPlayer.stop();
    		startupPlayer.release();
    		startupPlayer = null;
    	}
    	if (registrationTask != null)
    		registrationTask.cancel(true);
    	if (delayTask != null)
    		delayTask.cancel(true);
    	if (authTask != null)
    		authTask.cancel(true);
    	disconnectService();
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// When the service is already bound, the session is reset before the base class
		// initialisation runs.
		if (isServiceBound())
			getDriverApp().resetSession();
		super.onCreate(savedInstanceState);

		// When the splash is not the root of its task it closes at once, and the startup chain
		// does not run.
		if (!isTaskRoot()) {
			finish();
		} else {
			setContentView(R.layout.ma_splash);
		    showVersion();
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
      switch (requestCode) {
        case 9001 :
          // Any result count other than two, such as the empty array of an interrupted request,
          // disconnects from the service without a message.
          if (grantResults.length != 2) {
        	  disconnectService();
        	  return;
          }
          // Both permissions must be granted; denying either shows an exit dialog that disconnects
          // from the service when dismissed.
          if ((grantResults[0] != PackageManager.PERMISSION_GRANTED) ||
                  (grantResults[1] != PackageManager.PERMISSION_GRANTED)) {
	  			     UiHelper.showMessageDialog(this, "Выход",
						"Вы запретили приложению получение координат. Продолжение работы приложения возможно только после отмены запрета.", new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						disconnectService();
					}
				}).show();
	  			return;
          }
          startSession();
      }
    }
}
