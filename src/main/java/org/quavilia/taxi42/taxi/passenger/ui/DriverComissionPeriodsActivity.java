/*
 * Lists commission periods as TripInfo items and lets the driver buy one that has not ended. Each
 * onResume sends a RouteListTask, and handleCommandResult hands its periods to showPeriods.
 * Tapping an ended period only shows a toast; any other period asks for confirmation, and "yes"
 * sends a ZoneTask with the period id. A ZoneTask result starts a new RouteListTask, so the list
 * refreshes after each purchase.
 */
package org.quavilia.taxi42.taxi.passenger.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.quavilia.taxi42.model.TripInfo;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.R;
import org.quavilia.taxi42.taxi.passenger.request.ApiTask;
import org.quavilia.taxi42.taxi.passenger.request.RouteListTask;
import org.quavilia.taxi42.taxi.passenger.request.ZoneTask;
import org.quavilia.taxi42.format.TextFormats;

public class DriverComissionPeriodsActivity extends DriverStatusActivity {

	private ListView periodsList;

	/**
	 * The adapter is removed first, so a null or empty result leaves the list empty rather than
	 * showing stale periods.
	 */
	private void showPeriods(List<TripInfo> periods) {
		periodsList.setAdapter(null);
		if (periods == null || periods.isEmpty()) {
			return;
		}

		ArrayAdapter<TripInfo> adapter = new ArrayAdapter<TripInfo>(this,
				R.layout.driver_comission_period_list_item, periods) {

			@Override
			public View getView(int index, View res, ViewGroup parent) {
				View result = res;
				if (result == null) {
					LayoutInflater inflater = (LayoutInflater) getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					result = inflater.inflate(R.layout.driver_comission_period_list_item,
							parent, false);
				}
				TextView headerText = (TextView) result
						.findViewById(R.id.header_text);
				TextView periodText = (TextView) result
						.findViewById(R.id.period_text);
				TextView comissionText = (TextView) result
						.findViewById(R.id.comission_text);
				TextView priceComissionText = (TextView) result
						.findViewById(R.id.price_comission_text);
				TripInfo ri = getItem(index);
				if (ri != null) {
					headerText.setText(ri.getName());
					StringBuilder periodStr = new StringBuilder();
					// The period line has three forms: start and end times when both exist, start
					// time plus formatted hours when only started, and a "since purchase" text
					// plus hours when not started.
					if (ri.hasStarted()) {
						periodStr.append("С "
								+ TextFormats.dateMinuteFormat.get().format(
										ri.getStartTime()));
						if (ri.hasEnded()) {
							periodStr.append(" до ").append(
									TextFormats.dateMinuteFormat.get().format(
											ri.getEndTime()));
						} else {
							periodStr
									.append(" - ")
									.append(TextFormats.formatHours(ri.getHours()));
						}
					} else {
						periodStr
								.append("С момента покупки - ")
								.append(TextFormats.formatHours(ri.getHours()));
					}
					periodText.setText(periodStr.toString());
					// Ended rows swap the two fields: the price moves to the main line and the
					// commission percent to the side. The commission is a fraction, e.g. 0.125 *
					// 100 = 12.5, which Math.round makes "13%".
					if (ri.hasEnded()) {
						comissionText.setText("Стоимость: " + ri.getPrice()
								+ "р.");
						priceComissionText.setText(Math
								.round(ri.getCommission() * 100.0) + "%");
					} else {
						comissionText.setText("Комиссия: "
								+ Math.round(ri.getCommission() * 100.0) + "%");
						priceComissionText.setText(ri.getPrice() + "р.");
					}
					// Ended rows use the "_done" colour variants; others use the normal yellow and
					// white.
					headerText.setTextColor(ri.hasEnded() ? getResources()
							.getColor(R.color.t42_primary_yellow_done)
							: getResources().getColor(
									R.color.t42_primary_yellow));
					periodText.setTextColor(ri.hasEnded() ? getResources()
							.getColor(R.color.t42_primary_white_done)
							: getResources().getColor(
									R.color.t42_primary_white));
					comissionText.setTextColor(ri.hasEnded() ? getResources()
							.getColor(R.color.t42_primary_white_done)
							: getResources().getColor(
									R.color.t42_primary_white));
					priceComissionText.setTextColor(ri.hasEnded() ? getResources()
							.getColor(R.color.t42_primary_yellow_done)
							: getResources().getColor(
									R.color.t42_primary_yellow));
				}

				return result;
			}

		};
		periodsList.setAdapter(adapter);

		periodsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final TripInfo ti = (TripInfo) parent.getItemAtPosition(position);
				if (ti == null) {
					return;
				}
				// Only periods that have not ended can be bought.
				if (ti.hasEnded()) {
					Toast.makeText(DriverComissionPeriodsActivity.this,
							"Период уже приобретен Вами ранее",
							Toast.LENGTH_SHORT).show();
					return;
				}
				final Dialog dialog = UiHelper.showYesNoDialog(
						DriverComissionPeriodsActivity.this,
						"Покупка периода",
						"Потдтвердите покупку периода \"" + ti.getName()
								+ "\".\n С Вашего счета будет списано "
								+ ti.getPrice() + "р.", "Купить", "Отмена");
				dialog.findViewById(R.id.yes_button).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
								// The purchase request carries just the period id; its result
								// triggers the list refresh in handleCommandResult.
								startCommand(
										new ZoneTask(getDriverService(), null,
												ti.getId())).execute();
							}
						});
				dialog.findViewById(R.id.no_button).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
				dialog.show();
			}
		});
	}

	@Override
	protected boolean handleCommandResult(ApiTask task, PassengerOrder order) {
		boolean handled = true;
		if (task instanceof RouteListTask) {
			showPeriods(((RouteListTask) task).getPeriods());
		} else if (task instanceof ZoneTask) {
			// Re-requests the periods after a purchase so the bought period shows its new state.
			startCommand(new RouteListTask(getDriverService(), null)).execute();
		} else {
			handled = super.handleCommandResult(task, order);
		}
		return handled;
	}

	@Override
	protected boolean isServiceRequired() {
		// The service counts as required only while it is already bound.
		return isServiceBound();
	}

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		// Skips setting the layout when super.onCreate has already made the activity finish.
		if (!isFinishing()) {
			setContentView(R.layout.driver_comission_periods);
			periodsList = (ListView) findViewById(R.id.comission_periods_list);

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isFinishing()) {
			// The period list is fetched anew on every resume, never cached.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					startCommand(
							new RouteListTask(getDriverService(), null))
							.execute();
				}
			});
		}
	}
}
