/*
 * Shows an incoming order so the driver can accept, reject or postpone it, and keeps the screen in
 * step with the order state that the base class delivers. onOrderUpdated fills in the addresses,
 * the pickup time, the note, the fare and the bonus and overprice marks from a PassengerOrder. The
 * back key and the reject button open the same confirmation dialog, which sends an IntegerTask.
 * The postpone button sends a PageTask. handleCommandResult closes the screen once the result
 * shows that the order has left the stage this screen handles. Tapping the order block opens
 * navigation to the pickup point.
 */
package org.quavilia.taxi42.taxi.passenger.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.quavilia.taxi42.model.AppLink;
import org.quavilia.taxi42.taxi.passenger.R;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.request.ApiTask;
import org.quavilia.taxi42.taxi.passenger.request.IntegerTask;
import org.quavilia.taxi42.taxi.passenger.request.PageTask;
import org.quavilia.taxi42.taxi.passenger.util.NavigationHelper;
import org.quavilia.taxi42.taxi.passenger.util.TimeFormatter;

public class AcceptOrderActivity extends DriverStatusActivity {
	private TextView orderFromText, orderToText;
	private TextView orderCommentText;
	private TextView bonusMark, serviceOverpriceMark;
	private TextView orderPriceText;
	private Button rejectButton;
	private Button postponeButton;

	@Override
	public void onOrderUpdated(final PassengerOrder ps) {
		super.onOrderUpdated(ps);
		// onCreate returns before setContentView when the activity is already finishing, so the
		// widget fields may be unset at this point.
		if (isFinishing())
			return;
		
		orderFromText.setText(ps.getPlace());
		// A null or empty destination hides the whole "to" group, so no blank row is shown.
		if (ps.getDestination() != null && !"".equals(ps.getDestination())) {
			findViewById(R.id.addr_to_group).setVisibility(View.VISIBLE);
			orderToText.setText(ps.getDestination());
		}
		else {
			findViewById(R.id.addr_to_group).setVisibility(View.GONE);
		}
		// The comment text joins a scheduled-time line, added only when the pickup time is
		// positive, with the passenger note. With both present, the text is the time line, a blank
		// line, then the note.
		StringBuilder sb = new StringBuilder();
		if (ps.getPickupTime() > 0)
			sb.append("НА ВРЕМЯ: ").append(TimeFormatter.formatDateMinute(ps.getPickupTime())).append("\n");
		if (ps.getPassengerNote() != null) {
			sb.append("\n").append(ps.getPassengerNote());
		}
		
		// An empty builder means neither part applied, so the view is hidden instead of showing an
		// empty box.
		if (sb.length() > 0) {
			orderCommentText.setVisibility(View.VISIBLE);
			orderCommentText.setText(sb.toString());
		}
		else {
			orderCommentText.setVisibility(View.GONE);
		}
		
		// formatFareLabel can return null. In that case the price view is hidden and its text is
		// cleared.
		final String fareStr = UiHelper.formatFareLabel(ps.getFixedPrice(), ps.getOverprice(), false);
		orderPriceText.setVisibility(fareStr != null ? View.VISIBLE : View.GONE);
		orderPriceText.setText(fareStr != null ? fareStr : "");
		
		// A value of -1 leaves the count off the label. For example, 5 bonuses gives the label
		// followed by " (5)". The visibility checks below test against 0, so only 0 hides a mark
		// and -1 still shows it.
		bonusMark.setText(getString(R.string.hasBonuses) + (ps.getBonuses() != -1 ? String.format(" (%d)", ps.getBonuses()) : ""));		
		serviceOverpriceMark.setText(getString(R.string.hasServiceOverprice) + (ps.getServiceOverprice() != -1 ? String.format(" (%dр.)", ps.getServiceOverprice()) : ""));		
		bonusMark.setVisibility(ps.getBonuses() != 0 ? View.VISIBLE : View.GONE);
		serviceOverpriceMark.setVisibility(ps.getServiceOverprice() != 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns true for IntegerTask and PageTask results, which marks them as handled here. All
	 * other tasks go to the superclass. An IntegerTask result closes the screen when the order is
	 * ready for orders, gone or idle. A PageTask result closes it when the order is on a trip.
	 * finish() is queued on the driver service's handler instead of being called inline.
	 */
	@Override
	protected boolean handleCommandResult(final ApiTask task, final PassengerOrder ps) {
		if (task instanceof IntegerTask) {
			if (ps != null && (ps.isReadyForOrders() || ps.isGone() || ps.isIdle())) {
				getDriverService().getHandler().post(new Runnable() {
					@Override
					public void run() {
						finish();
					}	
				});
			}
		}
		else if (task instanceof PageTask) {
			if (ps.isOnTrip()) {
				getDriverService().getHandler().post(new Runnable() {
					@Override
					public void run() {
						finish();
					}	
				});
			}
		}
		else {
			return super.handleCommandResult(task, ps);
		}
		
		return true;
	}
	
	/**
	 * True only while the service is bound and its current order is confirming. When the service
	 * is unbound, this returns false without calling getDriverService().
	 */
	@Override
	protected boolean isServiceRequired() {
		if (!isServiceBound()) {
			return false;
		}
		return getDriverService().getCurrentState().isConfirming();
	}
	
	/**
	 * While the order is confirming, back asks for confirmation first. Otherwise it behaves as a
	 * normal back press.
	 */
	@Override
	public void onBackPressed() {
		if (getDriverService().getCurrentState().isConfirming()) {
			final Dialog dialog = UiHelper.showYesNoDialog(this, "Отказ от заказа", "Отказаться от заказа?", "Да", "Нет");
			dialog.findViewById(R.id.yes_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					
					// The result of this reject command comes back through handleCommandResult,
					// which finishes the screen.
					startCommand(new IntegerTask(getDriverService(), "", 1)).execute(new String[0]);
				}
			});
			dialog.findViewById(R.id.no_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The method stops before inflating the layout when the base class has already decided to
		// finish.
		if (isFinishing()) {
			return;
		}

		/* setContentView */
		setContentView(R.layout.accept_order_activity);

		/* get widgets */
		orderFromText = (TextView) findViewById(R.id.order_from_text);
		orderToText = (TextView) findViewById(R.id.order_to_text);
		orderCommentText = (TextView) findViewById(R.id.order_comment_text);
		bonusMark = (TextView) findViewById(R.id.bonus_mark);
		serviceOverpriceMark = (TextView) findViewById(R.id.serviceOverprice_mark);
		orderPriceText = (TextView) findViewById(R.id.order_price_text);
		rejectButton = (Button) findViewById(R.id.button_reject);
		postponeButton = (Button) findViewById(R.id.button_10min);

		/* field click listeners */
		findViewById(R.id.ao_order_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Navigation needs a bound service and at least one configured navigator. If
				// either is missing, the tap is ignored with no feedback.
				if (!isServiceBound())
					return;
				if (!NavigationHelper.hasNavigators())
					return;

				final PassengerOrder ps = getDriverService().getCurrentState();
				if (ps != null) {
					if (!ps.hasPickupCoords()) {
						Toast.makeText(AcceptOrderActivity.this, "К сожалению, не удалось определить координаты адреса подачи. Навигация невозможна.",
								Toast.LENGTH_LONG).show();
					}
					else {
						final List<AppLink> apps = NavigationHelper.getNavigators();
						// A single navigator is launched directly, while several open a chooser
						// dialog. The zeros fill the current-position and from coordinates, and
						// only the destination pair is set, to the pickup point.
						if (apps.size() == 1) {
							UiHelper.navigateWithMethod(AcceptOrderActivity.this, apps.get(0), 0, 0, 0, 0, ps.getPickupLat(), ps.getPickupLon());
						}
						else {
							final Dialog dlg = UiHelper.showNavigationMethodsDialog(AcceptOrderActivity.this, 0, 0, 0, 0, ps.getPickupLat(), ps.getPickupLon());
							if (dlg != null) {
								dlg.show();
							}
						}
					}
				}
			}
		});

		// Routing through onBackPressed gives the reject button the same confirmation dialog as
		// the back key.
		rejectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		postponeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final PassengerOrder ps = getDriverService().getCurrentState();
				// Postponing only sends the PageTask while the order is still confirming. Taps in
				// any other state do nothing.
				if (ps.isConfirming()) {
					startCommand(new PageTask(getDriverService(), "", 10)).execute(new String[0]);
				}
			}
		});
	}
}
