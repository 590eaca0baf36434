/*
 * Shows a list of places with their car counts, refreshed every five seconds. onResume starts a
 * SettingsTask. Its result copies the car counts into carCounts, rebuilds the rows from the driver
 * service's places map and schedules the next refresh. Cancelling that task also reschedules,
 * while onPause and onDestroy cancel it and drop the pending refresh.
 */
package org.quavilia.taxi42.taxi.passenger.ui;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.R;
import org.quavilia.taxi42.taxi.passenger.request.ApiTask;
import org.quavilia.taxi42.taxi.passenger.request.SettingsTask;

public class PlacesActivity extends BaseActivity {
	private SettingsTask placesTask;
	private Handler refreshHandler = new Handler();
	private Map<String, String> carCounts = new HashMap<String, String>();
	/**
	 * Backing list for the SimpleAdapter; it is created with the adapter and then refilled in
	 * place so the adapter sees the new rows.
	 */
	List<Map<String, String>> placeRows = null;

	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			loadPlaces(true);
		}
	};

	private void loadPlaces(boolean autoRefresh) {
		placesTask = new SettingsTask(getDriverService(), null, autoRefresh);
		runCommand(placesTask, !autoRefresh).execute();
	}

	/**
	 * Builds one row per place key with the name upper-cased and the count from carCounts. A
	 * missing or empty count is treated as 0 for the filter and shows blank, because SimpleAdapter
	 * binds null as empty text. A negative count drops the row; e.g. "-1" is skipped and "3" is
	 * shown.
	 */
	private void refreshPlacesList() {
		ListView list = (ListView) findViewById(R.id.places_list);
		SimpleAdapter adapter = (SimpleAdapter) list.getAdapter();
		if (adapter == null) {
			placeRows = new ArrayList<Map<String, String>>();
			adapter = new SimpleAdapter(PlacesActivity.this, placeRows, R.layout.place_info, new String[] { "place_name", "car_count" },
					new int[] { R.id.place_text, R.id.cars_count_text}
					);
			list.setAdapter(adapter);
		}
		placeRows.clear();
		adapter = (SimpleAdapter) list.getAdapter();
		Map<String, String> places = getDriverService().getPlaces();
		for (String key : places.keySet()) {
			String cc = carCounts.get(key);
			int carsCount = cc == null || cc.isEmpty() ? 0 : Integer.parseInt(cc);
			if (carsCount >= 0) {
				Map<String, String> row = new HashMap<String, String>();
				row.put("place_name", places.get(key).toUpperCase());
				row.put("car_count", carCounts.get(key));
				placeRows.add(row);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected boolean handleCommandResult(ApiTask cmd, PassengerOrder order) {
		boolean r = false;
		if (cmd instanceof SettingsTask) {
			r = true;
			SettingsTask countsTask = (SettingsTask) cmd;
			// Counts are replaced wholesale, so places missing from the latest response lose their
			// count.
			carCounts.clear();
			for (String key : countsTask.getCarCounts().keySet()) {
				carCounts.put(key, countsTask.getCarCounts().get(key));
			}
			refreshPlacesList();
			refreshHandler.postDelayed(refreshRunnable, 5000);
		} else {
			r = super.handleCommandResult(cmd, order);
		}
		return r;
	}

	@Override
	public void onCancelled(ApiTask cmd) {
		super.onCancelled(cmd);
		// Only cancellation of the places request reschedules the refresh; other cancelled
		// commands do not.
		if (cmd == placesTask) {
			refreshHandler.postDelayed(refreshRunnable, 5000);
		}
	}

	@Override
	protected boolean isServiceRequired() {
		return isServiceBound();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isFinishing()) {
			setContentView(R.layout.ma_places);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (placesTask != null) {
			placesTask.cancel(true);
			placesTask = null;
		}
		refreshHandler.removeCallbacks(refreshRunnable);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (placesTask != null) {
			placesTask.cancel(true);
			placesTask = null;
		}
		refreshHandler.removeCallbacks(refreshRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isFinishing()) {
			loadPlaces(false);
		}
	}
}
