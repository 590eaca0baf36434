/*
 * Runs as a long-lived Android service that keeps a dispatch connection, a polling task, location
 * tracking, an order countdown and a taximeter alive, and relays their events to bound screens.
 * Worker threads report through the listener interfaces this class implements, and most callbacks
 * are posted to a main-looper Handler and then passed by the static ServiceBinder to every
 * registered ServiceListener. Order states arrive as PassengerOrder objects through postState and
 * applyState. applyState compares each new state with the previous one and uses the result to
 * drive the taximeter, countdown, sounds, vibration, GPS mode and the next activity to open.
 * onCreate must prepare the handler, location list and initial states before initServices acquires
 * resources, and only shutdown releases them.
 */
package org.quavilia.taxi42.taxi.passenger.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.model.Notification2;
import org.quavilia.taxi42.model.AppState;
import org.quavilia.taxi42.model.Trip;
import org.quavilia.taxi42.format.ObjectUtils;
import org.quavilia.taxi42.taxi.passenger.Driver42a;
import org.quavilia.taxi42.taxi.passenger.CountdownTimer;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.R;
import org.quavilia.taxi42.taxi.passenger.Taximeter;
import org.quavilia.taxi42.taxi.passenger.net.ClientListener;
import org.quavilia.taxi42.taxi.passenger.net.Endpoint;
import org.quavilia.taxi42.taxi.passenger.net.SocketConnector;
import org.quavilia.taxi42.taxi.passenger.net.StatusListener;
import org.quavilia.taxi42.taxi.passenger.request.FareTask;
import org.quavilia.taxi42.taxi.passenger.request.PollingTask;
import org.quavilia.taxi42.taxi.passenger.util.TimeFormatter;
import org.quavilia.taxi42.taxi.passenger.ui.AcceptOrderActivity;
import org.quavilia.taxi42.taxi.passenger.ui.LoginActivity;
import org.quavilia.taxi42.taxi.passenger.ui.OrderActivity;
import org.quavilia.taxi42.taxi.passenger.ui.SplashActivity;

/**
 * Receives platform GPS fixes as a LocationListener, connection status from ClientListener, fare
 * updates from Taximeter and countdown ticks from CountdownTimer.
 */
public class Driver42aService extends Service implements LocationListener, StatusListener,
		Taximeter.TaximeterListener, CountdownTimer.TickListener
{
	/**
	 * Default dispatch endpoints, both on port 55560; getServers returns these unless the "server"
	 * preference is set.
	 */
	private static final Endpoint[] servers = new Endpoint[] { new Endpoint(
			"svc.dispatch.example", 55560), new Endpoint("svc2.dispatch.example", 55560) };
	/**
	 * Fallback version string; initServices replaces it with the package versionName when that
	 * lookup succeeds, and isCredentialsSet requires it to be non-empty.
	 */
	private String appVersion = "3.44";
	/**
	 * Static so screens can reach the running service through binder.getService(); ensureBinder
	 * creates it and shutdown sets it to null, so every use checks for null first.
	 */
	public static ServiceBinder binder = null;
	/**
	 * Guards initServices and shutdown so the wake lock, location updates, connection and poller
	 * are acquired and released once per start.
	 */
	private boolean started = false;

	/**
	 * Shared in-memory log filled by log(); each entry is one timestamped line, and nothing in
	 * this class trims it.
	 */
	public static StringBuffer logBuffer = new StringBuffer();

	/**
	 * Created on the main looper in onCreate; worker-thread callbacks are posted through it so
	 * listeners and applyState run on the UI thread.
	 */
	private Handler handler = null;

	private LocationManager locationManager;

	private FusedLocationProviderClient fusedClient;

	private LocationCallback fusedCallback;

	private PowerManager.WakeLock wakeLock;

	private String callName = null;

	private String password = null;

	public static String placeholderText = "<НП НЕ ЗАДАН>";

	/**
	 * Volume on a scale of 0 to 10; playSound divides it by 10, so the default 8 plays at 0.8.
	 */
	private int volume = 8;

	public class ServiceBinder extends Binder
	{
		/**
		 * A plain list without locking; addListener keeps nulls and duplicates out, and
		 * releaseBinder empties it on unbind.
		 */
		private List<ServiceListener> listeners = new ArrayList<ServiceListener>();
		private Runnable notificationTask = null;

		public Driver42aService getService()
		{
			return Driver42aService.this;
		}

		/**
		 * Each notify method catches exceptions per listener, so one failing listener does not
		 * stop delivery to the others.
		 */
		void notifyTimer(long millisLeft)
		{
			for (ServiceListener listener : listeners)
			{
				try
				{
					listener.onTick(millisLeft);
				} catch (Exception e)
				{
				}
			}
		}

		void notifyOrder(long millis, double distanceKm, double fare,
				int speedKmh, Taximeter.State state, boolean paused,
				boolean fixedPrice)
		{
			for (ServiceListener listener : listeners)
			{
				try
				{
					listener.onOrderUpdate(millis, distanceKm, fare,
							speedKmh, state, paused,
							fixedPrice);
				} catch (Exception e)
				{
				}
			}
		}

		void notifyTimes(long tripMillis, long idleMillis)
		{
			for (ServiceListener listener : listeners)
			{
				try
				{
					listener.onTimes(tripMillis, idleMillis);
				} catch (Exception e)
				{
				}
			}
		}

		void notifyStateChange(PassengerOrder oldState,
				PassengerOrder currentState)
		{
			for (ServiceListener listener : listeners)
			{
				try
				{
					listener.onStateChange(oldState, currentState);
				} catch (Exception e)
				{
				}
			}
		}

		public void addListener(ServiceListener listener)
		{
			if (listener != null && !listeners.contains(listener))
			{
				listeners.add(listener);
			}
		}

		void clearListeners()
		{
			listeners.clear();
		}

		public void removeListener(ServiceListener listener)
		{
			listeners.remove(listener);
		}

		/**
		 * A fix counts as usable only when the newest location has both accuracy and speed and its
		 * accuracy is under 30 m. For example, accuracy 25 with speed gives hasFix true, while
		 * accuracy 40 gives hasLocation true and hasFix false. The netOnly argument is always
		 * false.
		 */
		public void notifyLocation()
		{
			boolean hasLocation;
			boolean hasFix;
			// Reads the head of the list under the same lock that onLocationChanged and
			// getFreshLocation use when they modify it.
			synchronized (recentLocations)
			{
				hasLocation = recentLocations != null
						&& recentLocations.size() > 0;
				hasFix = hasLocation ? (recentLocations.get(0).hasAccuracy()
						&& recentLocations.get(0).hasSpeed() && recentLocations
						.get(0).getAccuracy() < 30f) : false;
			}
			for (ServiceListener listener : listeners)
			{
				try
				{
					listener.onLocationStatus(hasLocation, false, hasFix);
				} catch (Exception e)
				{
				}
			}
		}

		public void notifyConnectionStatus()
		{
			for (ServiceListener listener : listeners)
			{
				try
				{
					// Reads the status from the current connection at delivery time; the code
					// passed to onStatus is not forwarded.
					listener.onConnectionStatus(connection.getStatus());
				} catch (Exception e)
				{
				}
			}
		}

		void notifyRefresh()
		{
			for (ServiceListener listener : listeners)
			{
				try
				{
					listener.onRefresh();
				} catch (Exception e)
				{
				}
			}
		}

		void clearNotificationTask()
		{
			notificationTask = null;
		}

		/**
		 * Only builds the Runnable and does not run it. Whoever runs the task from
		 * getNotificationTask marks the app as backgrounded and promotes the service to the
		 * foreground. It uses ongoing notification id 1, which reopens SplashActivity as a
		 * launcher intent.
		 */
		void createNotificationTask()
		{
			notificationTask = new Runnable()
			{
				@Override
				public void run()
				{
					getDriverApp().enterBackground();
					NotificationManager notifications = (NotificationManager) Driver42aService.this
							.getSystemService(Context.NOTIFICATION_SERVICE);
					if (notifications != null)
					{
						Intent activityIntent = new Intent(
								ServiceBinder.this.getService(),
								SplashActivity.class);
						activityIntent.setAction(Intent.ACTION_MAIN);
						activityIntent
								.addCategory(Intent.CATEGORY_LAUNCHER);
						Notification notification = new NotificationCompat.Builder(
								Driver42aService.this)
								.setContentTitle(
										Driver42aService.this
												.getString(R.string.notificationHeader))
								.setSmallIcon(R.drawable.notify)
								.setContentText(
										Driver42aService.this
												.getString(R.string.notoficationContent))
								.setContentIntent(
										PendingIntent.getActivity(
												Driver42aService.this, 0,
												activityIntent, 0)).getNotification();
						// These two flags make the foreground notification ongoing and stop the
						// user from clearing it.
						notification.flags |= Notification.FLAG_NO_CLEAR;
						notification.flags |= Notification.FLAG_ONGOING_EVENT;
						ServiceBinder.this.getService().startForeground(1,
								notification);
					}
				}
			};
		}

		public Runnable getNotificationTask()
		{
			return notificationTask;
		}
	}

	/**
	 * Callbacks delivered by ServiceBinder's notify methods; implementations are added through
	 * addListener and lose registration on unbind.
	 */
	public static interface ServiceListener
	{
		public abstract void onConnectionStatus(int status);

		public abstract void onTick(long millisLeft);

		public abstract void onOrderUpdate(long millis,
				double distanceKm, double fare,
				int speedKmh, Taximeter.State state, boolean paused,
				boolean fixedPrice);

		public abstract void onTimes(long tripMillis,
				long idleMillis);

		public abstract void onStateChange(PassengerOrder oldState,
				PassengerOrder currentState);

		public abstract void onLocationStatus(boolean hasLocation,
				boolean netOnly, boolean hasGPS);

		public abstract void onRefresh();
	}

	/**
	 * Starts as PassengerOrder(-1), and applyState moves currentState into this field before each
	 * comparison.
	 */
	private PassengerOrder previousState;

	private PassengerOrder currentState;

	private boolean vibrateEnabled = true;

	private boolean screenOn = false;

	private boolean autoPlace = true;

	private float autoAcceptDistance = 2.0f;

	private boolean playGreeting = true;

	/**
	 * Newest fix first, at most five entries. It is created in onCreate and set to null in
	 * onDestroy, and the list object itself is the lock for every access.
	 */
	private List<Location> recentLocations = null;

	/**
	 * Runs its body only while started is false, so repeated binds or start commands do not
	 * register updates twice. The order is binder, version lookup, platform GPS, fused client,
	 * setGpsMode(false), wake lock, connection and then polling.
	 */
	private void initServices()
	{
		if (!started)
		{
			ensureBinder();
			started = true;
			try
			{
				appVersion = getPackageManager().getPackageInfo(
						getPackageName(), 0).versionName;
			} catch (Exception e)
			{
			}

			// Registers the platform GPS provider with a 1000 ms interval and 0 m minimum
			// distance, and only when the app holds location permission.
			if (locationManager == null && getDriverApp().hasLocationPermission())
			{
				locationManager = (LocationManager) getApplicationContext()
						.getSystemService(Context.LOCATION_SERVICE);
				if (locationManager != null)
				{
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 1000, 0, this);
				}

			}

			if (getDriverApp().hasLocationPermission() && fusedClient == null
					&& getDriverApp().isPlayServicesAvailable())
			{
				fusedClient = LocationServices.getFusedLocationProviderClient(this);

			}

			// Because gpsMode is null at this point, this call always runs and starts both the
			// platform GPS updates and the fused updates in normal mode.
			setGpsMode(false);

			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			// A partial wake lock keeps the CPU running with the screen off; shutdown is the only
			// place that releases it.
			wakeLock = pm
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dispatch-wakelock");
			wakeLock.acquire();

			startConnection();

			startPolling();
		}
	}

	/**
	 * Stops any previous connection first so only one ClientListener thread reports to this
	 * service, then runs the new one on its own thread.
	 */
	private void startConnection()
	{
		stopConnection();
		connection = new ClientListener(getServers(), new SocketConnector());
		connection.setStatusListener(this);
		new Thread(connection).start();
	}

	// the "server" setting (host:port), when set, replaces the dispatch servers
	private Endpoint[] getServers()
	{
		// Splits the value at the last colon, so "myhost:4000" becomes host "myhost" and port
		// 4000. An empty or missing value falls back to the built-in endpoints.
		String server = getSharedPreferences("Driver42a", MODE_PRIVATE).getString("server", null);
		if (server == null || server.isEmpty())
		{
			return servers;
		}
		int colon = server.lastIndexOf(':');
		return new Endpoint[] { new Endpoint(server.substring(0, colon),
				Integer.parseInt(server.substring(colon + 1))) };
	}

	private void stopConnection()
	{
		// Detaches this service as status listener before stopping the connection and dropping the
		// reference.
		if (connection != null)
		{
			connection.removeStatusListener(this);
			connection.stop();
			connection = null;
		}
	}

	/**
	 * Uses the same replace pattern as startConnection: any running poller is stopped before a new
	 * PollingTask thread starts.
	 */
	private void startPolling()
	{
		stopPolling();
		poller = new PollingTask(this);
		new Thread(poller).start();
	}

	private void stopPolling()
	{
		if (poller != null)
		{
			poller.stop();
			poller = null;
		}
	}

	/**
	 * The defaults here match the field initializers, so a fresh install behaves the same whether
	 * or not preferences exist.
	 */
	private void loadPreferences()
	{
		SharedPreferences prefs = getSharedPreferences("Driver42a",
				MODE_PRIVATE);
		callName = prefs.getString("callname", null);
		password = prefs.getString("password", null);
		volume = prefs.getInt("volume", 8);
		vibrateEnabled = prefs.getBoolean("vibrate", true);
		screenOn = prefs.getBoolean("screen", false);
		autoPlace = prefs.getBoolean("autoPlace", true);
		autoAcceptDistance = prefs.getFloat("autoAcceptDistance", 2.0f);
		playGreeting = prefs.getBoolean("playGreeting", true);

	}

	public float getAutoAcceptDistance()
	{
		return autoAcceptDistance;
	}

	/**
	 * Plays the alert at full volume regardless of the volume setting. When it finishes, it
	 * releases that player and plays your_order, also at full volume. The player field refers only
	 * to the first clip.
	 */
	private void playAlertSequence()
	{
		player = MediaPlayer.create(this, R.raw.alert);
		player.setVolume(1, 1);
		player.setOnCompletionListener(new OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				mp.reset();
				mp.release();
				MediaPlayer yourOrderPlayer = MediaPlayer.create(Driver42aService.this,
						R.raw.your_order);
				yourOrderPlayer.setVolume(1, 1);
				yourOrderPlayer.setOnCompletionListener(new OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						mp.reset();
						mp.release();
					}
				});
				yourOrderPlayer.start();
			}
		});
		player.start();
	}

	private Class nextActivity;

	/**
	 * Returns whatever list setAnnouncements last stored, which is null until it is first called.
	 */
	public List<Notification2> getAnnouncements()
	{
		return announcements;
	}

	private Taximeter taximeter = null;

	private CountdownTimer timerTask = null;

	private boolean alarmSent = false;

	private MediaPlayer player = null;

	/**
	 * Posts to the main thread, and each posted runnable checks binder at run time because
	 * shutdown may have cleared it in the meantime.
	 */
	@Override
	public void onRefresh()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (binder != null)
				{
					binder.notifyRefresh();
				}
			}
		});
	}

	/**
	 * Updates the field and persists only this key; apply writes the preference asynchronously.
	 */
	public void setAutoAcceptDistance(final float autoAcceptDistance)
	{
		this.autoAcceptDistance = autoAcceptDistance;
		SharedPreferences prefs = getSharedPreferences("Driver42a",
				MODE_PRIVATE);
		prefs.edit()
				.putFloat("autoAcceptDistance", this.autoAcceptDistance)
				.apply();
	}

	/**
	 * The code argument is ignored, because listeners read the status from the connection itself.
	 */
	@Override
	public void onStatus(int code)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (binder != null)
				{
					binder.notifyConnectionStatus();
				}
			}
		});
	}

	@Override
	public void onTick(final long millisLeft)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (binder != null)
				{
					binder.notifyTimer(millisLeft);
				}
			}
		});
	}

	/**
	 * Forwards the taximeter values unchanged to listeners on the main thread.
	 */
	@Override
	public void onUpdate(final long millis,
			final double distanceKm, final double fare,
			final int speedKmh, final Taximeter.State state,
			final boolean paused, final boolean fixedPrice)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (binder != null)
				{
					binder.notifyOrder(millis, distanceKm, fare,
							speedKmh, state, paused,
							fixedPrice);
				}
			}
		});
	}

	@Override
	public void onWaitingTime(final long tripMillis, final long idleMillis)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (binder != null)
				{
					binder.notifyTimes(tripMillis, idleMillis);
				}
			}
		});
	}

	/**
	 * Called on unbind: drops every listener and replaces the notification task with a fresh one,
	 * so the next holder can still promote the service.
	 */
	private void releaseBinder()
	{
		if (binder != null)
		{
			binder.clearNotificationTask();
			binder.clearListeners();
			binder.createNotificationTask();
		}
	}

	/**
	 * Keeps every other setting at its current value and rewrites the full preference set through
	 * saveSettings.
	 */
	public void saveCredentials(String callName, String password)
	{
		this.callName = callName;
		this.password = password;
		saveSettings(callName, password, volume, vibrateEnabled, screenOn,
				autoPlace, autoAcceptDistance, playGreeting);
	}

	public void saveSettings(String callName, String password, int volumeValue,
			boolean vibrate, boolean isScreenOn, boolean isAutoPlace,
			float autoAccept, boolean playGreeting)
	{
		// Updates the in-memory fields first, so getters reflect the change before the
		// asynchronous apply below finishes.
		this.callName = callName;
		this.password = password;
		this.vibrateEnabled = vibrate;
		this.screenOn = isScreenOn;
		this.volume = volumeValue;
		this.autoPlace = isAutoPlace;
		this.autoAcceptDistance = autoAccept;
		this.playGreeting = playGreeting;
		SharedPreferences prefs = getSharedPreferences("Driver42a",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("callname", callName);
		editor.putString("password", password);
		editor.putInt("volume", volume);
		editor.putBoolean("vibrate", vibrateEnabled);
		editor.putBoolean("screen", screenOn);
		editor.putBoolean("autoPlace", autoPlace);
		editor.putFloat("autoAcceptDistance", autoAccept);
		editor.putBoolean("playGreeting", playGreeting);
		editor.apply();
	}

	private void ensureBinder()
	{
		if (binder == null)
		{
			binder = new ServiceBinder();
		}
	}

	/**
	 * Static so it can be used without a service instance; each entry is prefixed with the current
	 * time formatted by TimeFormatter.
	 */
	private static void log(String text)
	{
		logBuffer.append(TimeFormatter.formatDateTime(System
				.currentTimeMillis()));
		logBuffer.append(": ");
		logBuffer.append(text).append("\n");
	}

	/**
	 * Scales playback by volume/10, and both the completion and error handlers release the player.
	 * The player field is overwritten, so it only refers to the most recently created player.
	 */
	private void playSound(int resource)
	{
		player = MediaPlayer.create(this, resource);
		player.setVolume(volume / 10f, volume / 10f);
		player.setOnCompletionListener(new OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				mp.reset();
				mp.release();
			}
		});
		player.setOnErrorListener(new OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				mp.reset();
				mp.release();
				return true;
			}
		});
		player.start();
	}

	private void stopTimer()
	{
		if (timerTask != null)
		{
			timerTask.stop();
			timerTask = null;
		}
	}

	/**
	 * Stops any existing countdown so a single CountdownTimer thread sends ticks to this service.
	 */
	private void startTimer(long duration)
	{
		stopTimer();
		timerTask = new CountdownTimer(duration);
		timerTask.setListener(this);
		new Thread(timerTask).start();
	}

	/**
	 * Called both by the platform GPS provider and by the fused callback in setGpsMode, so both
	 * sources feed the same five-entry list.
	 */
	@Override
	public void onLocationChanged(Location location)
	{
		if (location != null)
		{
			// Returns early once onDestroy has set the list to null, so late callbacks are
			// ignored.
			List<Location> locations = this.recentLocations;
			if (locations == null)
			{
				return;
			}
			synchronized (locations)
			{
				if (this.recentLocations == null)
				{
					return;
				}
			}
			synchronized (this.recentLocations)
			{
				// Writes a log entry only for the first fix after the list was empty, such as at
				// start or after getFreshLocation cleared stale entries.
				if (this.recentLocations.size() == 0)
				{
					log(String.format("Получены координаты. %s", location));
				}
				// Replaces the fix time with the device clock, so the 40 s age check in
				// getFreshLocation measures time since receipt.
				location.setTime(System.currentTimeMillis());
				Log.d("TaxiDriver", "Location recieved: " + location);
				this.recentLocations.add(0, location);
				// keep only the five most recent fixes
				if (this.recentLocations.size() > 5)
				{
					this.recentLocations.remove(this.recentLocations.size() - 1);
				}
			}
			// Notifies listeners outside the lock so their callbacks do not run while the list is
			// held.
			if (binder != null)
			{
				binder.notifyLocation();
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	private Map<String, String> places = null;

	private Map<String, String> driverRequests = null;

	public Handler getHandler()
	{
		return handler;
	}

	private Map<String, String> soses = null;

	private Trip selectedOrder = null;

	private ClientListener connection = null;

	private PollingTask poller = null;

	private List<Notification2> announcements = null;

	private Boolean gpsMode = null;

	/**
	 * Acts only on the first call (gpsMode null) or on a real change of mode. It always removes
	 * the fused callback. In normal mode it restarts platform GPS and re-registers fused updates;
	 * in GPS mode it leaves platform GPS as it is and registers no fused updates.
	 */
	private void setGpsMode(boolean useGps)
	{
		if (gpsMode == null || useGps != gpsMode)
		{
			gpsMode = useGps;
			log("Переход в режим "
					+ (useGps ? "повышенной (GPS)" : "обычной")
					+ " точности");
			if (fusedClient != null && fusedCallback != null)
			{
				fusedClient.removeLocationUpdates(fusedCallback);
				fusedCallback = null;
			}
			if (locationManager == null || !getDriverApp().hasLocationPermission())
			{
				log("Внимание! Источника координат GPS в телефоне не найдено, он отключен или у приложения отобрано разрешение на получение местоположения...");
			}
			if (!useGps)
			{
				if (locationManager != null && getDriverApp().hasLocationPermission())
				{
					log("Передергиваем GPS-источник...");
					locationManager.removeUpdates(this);
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 1000, 0, this, null);
				} else
				{
					log("Внимание! Источника координат GPS в телефоне не найдено или он отключен...");
				}
				if (getDriverApp().isPlayServicesAvailable() && fusedClient != null)
				{
					log("Запуск процесса получения координат через google play services (без требований к точности)");
					fusedCallback = new LocationCallback()
					{

						@Override
						public void onLocationAvailability(LocationAvailability availability)
						{
						}

						@Override
						public void onLocationResult(LocationResult result)
						{
							if (result != null)
							{
								Location location = result.getLastLocation();
								if (location != null)
								{
									onLocationChanged(location);
								}
							}
						}
					};
					// Asks for fused fixes every 1000 ms, accepting them as often as every 500 ms;
					// each result's last location goes through onLocationChanged.
					LocationRequest request = new LocationRequest();
					request.setInterval(1000);
					request.setFastestInterval(500);
					request.setPriority(100);
					fusedClient.requestLocationUpdates(request, fusedCallback, null);
				} else
				{
					log("Источника координат Google api не найдено. Всегда будет использован GPS (если и он есть)...");
				}
			}
		}
	}

	/**
	 * Casts the Application object to Driver42a, the app class that provides permission, Play
	 * Services and foreground checks.
	 */
	protected Driver42a getDriverApp()
	{
		return (Driver42a) getApplication();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set up before any start or bind, since initServices, location callbacks and posted
		// callbacks all depend on these.
		handler = new Handler(getMainLooper());
		recentLocations = new ArrayList<Location>();
		// Both states begin with status -1, so the first real status differs from them, and the
		// sound rule in applyState skips transitions that come from -1.
		previousState = new PassengerOrder(-1);
		currentState = new PassengerOrder(-1);
		ensureBinder();
		loadPreferences();
	}

	@Override
	public void onDestroy()
	{
		// Calls shutdown before clearing the list, because shutdown synchronizes on
		// recentLocations.
		shutdown();
		recentLocations = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Starts the workers only when the intent carries service_start=true. START_STICKY asks
		// the system to recreate the service, and a recreated service gets a null intent, so it
		// does not start the workers then.
		if (intent != null && intent.getBooleanExtra("service_start", false))
		{
			initServices();
		}
		ensureBinder();
		return START_STICKY;
	}

	/**
	 * Maps each id through Driver42a.sounds and skips unknown ids, so ["a","x","b"] with x unknown
	 * plays a and then b. Each completion releases its player and starts the next one from the
	 * list until the list is empty. Only the first player has an error handler.
	 */
	private void playSequence(final List<String> sounds)
	{
		if (sounds != null && !sounds.isEmpty())
		{
			final List<Integer> resources = new ArrayList<Integer>();
			for (String id : sounds)
			{
				if (Driver42a.sounds.containsKey(id))
				{
					resources.add(Driver42a.sounds.get(id));
				}
			}
			if (!resources.isEmpty())
			{
				MediaPlayer.OnCompletionListener listener = new OnCompletionListener()
				{

					@Override
					public void onCompletion(MediaPlayer mp)
					{
						mp.reset();
						mp.release();
						if (!resources.isEmpty())
						{
							int next = resources.remove(0);
							player = MediaPlayer.create(
									Driver42aService.this, next);
							player.setVolume(volume / 10f, volume / 10f);
							player.setOnCompletionListener(this);
							player.start();

						}

					}
				};
				player = MediaPlayer.create(this, resources.remove(0));
				player.setVolume(volume / 10f, volume / 10f);
				player.setOnCompletionListener(listener);
				player.setOnErrorListener(new OnErrorListener()
				{
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra)
					{
						mp.reset();
						mp.release();
						return true;
					}
				});
				player.start();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding also starts the workers, and each bind gets a fresh notification task.
		initServices();
		ensureBinder();
		binder.createNotificationTask();
		return binder;
	}

	@Override
	public void onRebind(Intent intent)
	{
		initServices();
		ensureBinder();
		binder.createNotificationTask();
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		releaseBinder();
		// Returning true asks the system to call onRebind, not onBind, for later binds.
		return true;
	}

	public void setAnnouncements(List<Notification2> announcements)
	{
		this.announcements = announcements;
	}

	public void setSoses(Map<String, String> soses)
	{
		this.soses = soses;
	}

	public void setSelectedOrder(Trip order)
	{
		this.selectedOrder = order;
	}

	/**
	 * Used from worker threads: applyState runs on the main thread with notifications turned on.
	 */
	public void postState(final PassengerOrder status)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				applyState(status, true);
			}
		});
	}

	public void applyState(final PassengerOrder status, boolean showNotification)
	{
		// Null or terminated statuses are ignored. previousState is replaced even when the new
		// state equals the current one, and after that nothing else happens.
		if (status != null && !status.isTerminated())
		{
			previousState = currentState;
			currentState = status;
			if (!currentState.equals(previousState))
			{
				// Any status other than 4 stops a running countdown.
				if (currentState.getStatus() != 4)
				{
					stopTimer();
				}
				if (currentState.isInProgress())
				{
					// Starts fare counting when an in-progress order moves into transit. If no
					// taximeter exists yet, a new one is created instead.
					if (previousState.isInProgress()
							&& !previousState.isInTransit()
							&& currentState.isInTransit())
					{
						if (taximeter == null)
						{
							resetTaximeter(currentState.isInTransit());
						} else
						{
							taximeter.start();
						}
					} else if (previousState.isEnRoute()
							|| previousState.isReadyForOrders()
							|| previousState.isGone())
					{
						if (taximeter == null)
						{
							resetTaximeter(currentState.isInTransit());
						} else if (currentState.isInTransit()
								&& !taximeter.isHired())
						{
							taximeter.start();
						}
					}
					if (taximeter != null)
					{
						taximeter.setFixedPrice(status.getFixedPrice());
						taximeter.notifyListener();
					}
				} else
				{
					stopTaximeter();
					// With a pickup time, the countdown lasts until that time, so a pickup 3
					// minutes away gives 180000 ms. A countdown is started only if none is
					// running.
					if (currentState.getStatus() == 4
							&& timerTask == null)
					{
						// without a pickup time the countdown runs for ten minutes
						startTimer(currentState.getPickupTime() > 0 ? (currentState
								.getPickupTime() - System.currentTimeMillis())
								: 10 * 60 * 1000);
					}

				}
				final Vibrator vibrator = ((Vibrator) getSystemService(VIBRATOR_SERVICE));
				// Records only edge transitions in a fixed order: confirming, then on trip, then
				// leaving active. getNextActivity reads and clears this value.
				if (!previousState.isConfirming() && currentState.isConfirming())
				{
					nextActivity = AcceptOrderActivity.class;
				} else if (!previousState.isOnTrip()
						&& currentState.isOnTrip())
				{
					nextActivity = OrderActivity.class;
				} else if (previousState.isActive()
						&& !currentState.isActive())
				{
					nextActivity = LoginActivity.class;
				}
				if (showNotification)
				{
					// Entering SOS takes priority over every other sound and vibration rule in
					// this update.
					if (!previousState.hasSos() && currentState.hasSos())
					{
						// beep sos
						if (vibrateEnabled)
						{
							vibrator.vibrate(new long[] { 0, 200, 200, 200,
									200, 200, 500, 500, 200, 500, 200, 500,
									500, 200, 200, 200, 200, 200, 1000 }, -1);
						}
						playSound(R.raw.sos);
					} else
					{
						Log.d("TaxiDriver", "Old state: "
								+ previousState.getStatus()
								+ ", currentState: " + status.getStatus());
						// Statuses 12 and 13 each get their own sound, but only when the status
						// number actually changed.
						if (previousState.getStatus() != currentState
								.getStatus()
								&& currentState.getStatus() == 12)
						{
							if (vibrateEnabled)
							{
								vibrator.vibrate(2000);
							}
							playSound(R.raw.potoropili);
						} else if (previousState.getStatus() != currentState
								.getStatus()
								&& currentState.getStatus() == 13)
						{
							if (vibrateEnabled)
							{
								vibrator.vibrate(2000);
							}
							playSound(R.raw.nedozvon);
						}
						// Skipped when the previous status was -1 or 0. Otherwise it alerts on
						// moving between idle and ready or gone while not on a trip, on any change
						// in confirming, active or on-trip, or on any status change during a trip.
						if (previousState.getStatus() != -1
								&& previousState.getStatus() != 0
								&& ((!currentState.isOnTrip()
										&& previousState.isIdle()
										&& (currentState.isReadyForOrders() || currentState
												.isGone()))
								|| (!currentState.isOnTrip()
										&& currentState.isIdle()
										&& (previousState.isReadyForOrders() || previousState
												.isGone()))
								|| previousState.isConfirming() != currentState
										.isConfirming()
								|| previousState.isActive() != currentState
										.isActive()
								|| previousState.isOnTrip() != currentState
										.isOnTrip()
								|| (currentState.isOnTrip() && previousState
										.getStatus() != currentState.getStatus())))
						{
							if (vibrateEnabled)
							{
								vibrator.vibrate(2000);
							}
							// A new confirmation plays the two-part alert and starts a FareTask
							// tagged with whether the app is in the foreground.
							if (currentState.isConfirming())
							{
								playAlertSequence();
								new FareTask(
										this,
										null,
										getDriverApp().isInForeground() ? AppState.APPLICATION_FOREGROUND
												: AppState.APPLICATION_BACKGROUND)
										.execute();
							} else
							{
								playSound(R.raw.alert);
							}
						} else if (currentState.isOnTrip()
								&& (!ObjectUtils.isEqual(
										previousState.getPlace(),
										currentState.getPlace())
										|| !ObjectUtils.isEqual(
												previousState.getDestination(),
												currentState.getDestination()) || !ObjectUtils
											.isEqual(previousState
													.getPassengerNote(),
													currentState
															.getPassengerNote())))
						{
							if (vibrateEnabled)
							{
								vibrator.vibrate(2000);
							}
							// During a trip, a change of pickup place, destination or passenger
							// note plays the pager sound.
							playSound(R.raw.pager);
						} else if (currentState.getPriority() > previousState
								.getPriority()
								&& !currentState.isOnTrip()
								&& getDriverApp().areNotificationsEnabled())
						{
							// Outside a trip, a rise in priority triggers the short alert, but
							// only when the app reports notifications enabled.
							vibrateAndPlayAlert();
						}
					}
				}
				// Clears the direction on every state change and sets it again only when the new
				// state is ready for orders.
				getDriverApp().setCurrentDirection(null);
				if (currentState.isReadyForOrders())
				{
					getDriverApp().setCurrentDirection(status.toAddress());
				}
				// High-accuracy GPS mode follows the on-trip flag, and setGpsMode does nothing
				// when the mode stays the same.
				setGpsMode(currentState.isOnTrip());
				if (!currentState.equals(previousState) && binder != null)
				{
					binder.notifyStateChange(previousState, currentState);
				}
			}
		}
	}

	public synchronized boolean isCredentialsSet()
	{
		// All three values must be non-null and non-empty.
		return callName != null && !"".equals(callName) && password != null
				&& !"".equals(password) && appVersion != null
				&& !"".equals(appVersion);
	}

	public String getCallName()
	{
		return callName;
	}

	public String getPassword()
	{
		return password;
	}

	public String getAppVersion()
	{
		return appVersion;
	}

	public ClientListener getConnection()
	{
		return connection;
	}

	public Location getFreshLocation()
	{
		// Takes a local copy of the field so that a null set by onDestroy returns null instead of
		// throwing.
		List<Location> recentLocations = this.recentLocations;
		if (recentLocations == null)
		{
			return null;
		}
		synchronized (recentLocations)
		{
			Location location = recentLocations != null
					&& recentLocations.size() > 0 ? recentLocations.get(0)
					: null;
			// A fix older than 40 s clears the whole list and tells listeners no location is
			// available. For example, a fix received at t is returned at t+39 s but discarded at
			// t+40 s.
			if (location == null
					|| (System.currentTimeMillis() - location.getTime()) >= 40000L)
			{
				recentLocations.clear();
				if (binder != null)
				{
					binder.notifyLocation();
				}
				location = null;
			}
			return location;
		}
	}

	public boolean isPollerActive()
	{
		// Reports false whenever there is no poller.
		return poller != null ? poller.isBusy() : false;
	}

	public void vibrateAndPlayAlert()
	{
		// Uses a short 200 ms vibration and the dc sound, at the current volume.
		if (vibrateEnabled)
		{
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(200);
		}
		playSound(R.raw.dc);
	}

	public void shutdown()
	{
		// Does nothing unless initServices ran. Resetting started and gpsMode lets a later
		// initServices register everything again from scratch.
		if (started)
		{
			wakeLock.release();
			started = false;
			gpsMode = null;
			if (locationManager != null)
			{
				locationManager.removeUpdates(this);
				locationManager = null;
			}
			if (getDriverApp().isPlayServicesAvailable() && fusedClient != null)
			{
				if (fusedCallback != null)
				{
					fusedClient.removeLocationUpdates(fusedCallback);
					fusedCallback = null;
				}
				fusedClient = null;
			}
			synchronized (recentLocations)
			{
				recentLocations.clear();
			}
			stopPolling();
			stopConnection();
			// Clearing the static binder makes later posted callbacks skip their notifications,
			// and ensureBinder creates a new one on the next bind or start.
			binder = null;
		}
	}

	public PassengerOrder getCurrentState()
	{
		return currentState;
	}

	public Map<String, String> getSoses()
	{
		return soses;
	}

	public Taximeter getTaximeter()
	{
		return taximeter;
	}

	/**
	 * Replaces any running taximeter with one built from the current state's fixed price and
	 * pickup time, running on its own thread.
	 */
	public void resetTaximeter(boolean hired)
	{
		stopTaximeter();
		taximeter = new Taximeter(this, hired, getCurrentState().getFixedPrice(),
				getCurrentState().getPickupTime());
		taximeter.setListener(this);
		new Thread(taximeter).start();
	}

	public void stopTaximeter()
	{
		if (taximeter != null)
		{
			// Detaches the listener before stopping, so no further updates from this taximeter
			// reach listeners.
			taximeter.setListener(null);
			taximeter.stop();
			taximeter = null;
		}
	}

	/**
	 * Moves sound playback onto the main thread, where playSequence creates the players.
	 */
	public void postSounds(final List<String> list)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				playSequence(list);
			}
		});
	}

	public int getVolume()
	{
		return volume;
	}

	public boolean isVibrateEnabled()
	{
		return vibrateEnabled;
	}

	public boolean isScreenOn()
	{
		return screenOn;
	}

	public boolean isPlayGreeting()
	{
		return playGreeting;
	}

	public Map<String, String> getPlaces()
	{
		return places;
	}

	public void setPlaces(Map<String, String> places)
	{
		this.places = places;
	}

	public Map<String, String> getDriverRequests()
	{
		return driverRequests;
	}

	/**
	 * Delegates to the poller and does nothing when polling is not running; resumePoller is the
	 * matching call.
	 */
	public void pausePoller()
	{
		if (poller != null)
		{
			poller.exit();
		}
	}

	public void setDriverRequests(Map<String, String> driverRequests)
	{
		this.driverRequests = driverRequests;
	}

	public boolean isAutoPlace()
	{
		return autoPlace;
	}

	public void resumePoller()
	{
		if (poller != null)
		{
			poller.enter();
		}
	}

	public Trip getSelectedOrder()
	{
		return selectedOrder;
	}

	public Class getNextActivity()
	{
		// A one-shot read: the value is cleared, so each activity chosen by applyState is returned
		// at most once.
		Class result = nextActivity;
		nextActivity = null;
		return result;
	}
}
