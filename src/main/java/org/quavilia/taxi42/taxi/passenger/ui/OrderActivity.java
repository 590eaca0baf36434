/*
 * Runs the screen for an order in progress. It shows the order details, an arrival countdown, a
 * live taximeter price and a set of action buttons that depends on the order status. onOrderUpdate
 * and onTick refresh the views that onCreate looks up. onOrderUpdated rewrites the order text,
 * shows or hides tabs and rebuilds the action_buttons layout each time the order changes. Each
 * action opens a yes/no dialog whose confirm handler starts a task through startCommand.
 * handleCommandResult then switches tabs, starts or stops the taximeter, or finishes the activity,
 * depending on the task type.
 */
package org.quavilia.taxi42.taxi.passenger.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quavilia.taxi42.model.AppLink;
import org.quavilia.taxi42.model.OrderPriceAddons;
import org.quavilia.taxi42.model.PricedAddon;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.R;
import org.quavilia.taxi42.taxi.passenger.ServerApi;
import org.quavilia.taxi42.taxi.passenger.Taximeter;
import org.quavilia.taxi42.taxi.passenger.Taximeter.State;
import org.quavilia.taxi42.taxi.passenger.request.ApiTask;
import org.quavilia.taxi42.taxi.passenger.request.ArrayTask;
import org.quavilia.taxi42.taxi.passenger.request.BalanceTask;
import org.quavilia.taxi42.taxi.passenger.request.CountTask;
import org.quavilia.taxi42.taxi.passenger.request.FareEstimateTask;
import org.quavilia.taxi42.taxi.passenger.request.IntegerTask;
import org.quavilia.taxi42.taxi.passenger.request.NamedLimitTask;
import org.quavilia.taxi42.taxi.passenger.request.ProfileTask;
import org.quavilia.taxi42.taxi.passenger.request.RequestFactory;
import org.quavilia.taxi42.taxi.passenger.request.SessionTask;
import org.quavilia.taxi42.taxi.passenger.request.StatusTask;
import org.quavilia.taxi42.taxi.passenger.util.NavigationHelper;
import org.quavilia.taxi42.taxi.passenger.util.TimeFormatter;

/**
 * All view fields stay null until onCreate assigns them after setContentView, and that only
 * happens when super.onCreate has not already started finishing the activity. The callbacks below
 * read these fields without null checks.
 */
public class OrderActivity extends DriverStatusActivity {

	/**
	 * Tabs are added in onCreate in this order: 0 order info, 1 arrival timer, 2 taximeter, 3
	 * actions. Every setCurrentTab and getChildTabViewAt call in this class uses these positional
	 * indices, not the tab tags.
	 */
	private TabHost tabHost;

	/**
	 * Shows the taximeter's elapsed millis through TimeFormatter.formatDuration. It is drawn bold
	 * while the taximeter state is STAND.
	 */
	private TextView standText;
	/**
	 * Shows distance in km through priceFormat, so it has at most two decimals and a comma
	 * separator.
	 */
	private TextView distanceText;
	private TextView speedText;
	/**
	 * timerText and timerLabel are written only by onTick. The label text and the text colour
	 * change with the sign of the remaining time.
	 */
	private TextView timerText;
	private TextView timerLabel;

	/**
	 * These caption/value pairs are hidden whenever the current order has a fixed price. They are
	 * either hidden one by one or as part of price_details_layout when that container exists.
	 */
	private TextView taximeterPriceCaption;
	private TextView taximeterPriceText;
	private TextView overpriceCaption;
	private TextView overpriceText;
	private TextView priceAddonsCaption;
	private TextView priceAddonsText;
	
	private TextView baseCostText;
	
	/**
	 * Shows the bonus amount that would be deducted, which is capped at the discounted price by
	 * calcBonusDiscount.
	 */
	private TextView bonusesText;
	private TextView resultPriceCaption;
	/**
	 * Shows the final figure, applyBonuses(calcPrice(...)). It stays visible for both fixed-price
	 * and taximeter orders.
	 */
	private TextView resultPriceText;

	/**
	 * Holds the selected tab index while the activity is paused. onPause writes it, onResume
	 * applies it, and onCreate seeds it from the saved bundle key "current_tab".
	 */
	private int currentTab = 0;
	/**
	 * Uses the pattern "#.##" with ',' as the decimal separator, so 3.456 km is shown as "3,46"
	 * and 3.0 as "3". It is used only for distance.
	 */
	private NumberFormat priceFormat;

	/**
	 * Builds the button that either ends the order or pauses a running taximeter first. The label
	 * is chosen once here. The click handler reads the taximeter and order again at click time, so
	 * its behaviour follows the current state rather than the label.
	 */
	private Button createArriveOrCompleteButton() {

		final Button btn = new Button(this);
		btn.setBackgroundResource(R.drawable.button_selector);
		btn.setTextColor(getResources().getColorStateList(R.drawable.button_text_color));
		Taximeter tm = getDriverService().getTaximeter();
		// Shows the "complete" label when there is no taximeter, or the taximeter is paused, or it
		// runs at a fixed price. In each of these cases the click goes straight to the completion
		// dialog. The other label appears only for a running metered taximeter.
		if (tm == null || tm.isPaused() || tm.isFixedPrice())
			btn.setText(getString(R.string.completeOrder));
		else
			btn.setText(getString(R.string.arrivedAtPlace));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(2, 16, 2, 16);
		btn.setLayoutParams(lp);
		btn.setTextSize(16.0f);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Taximeter tm = getDriverService().getTaximeter();
				final PassengerOrder order = getDriverService().getCurrentState();
				// With no taximeter, a fixed-price order is confirmed and sent at its fixed price.
				// Any other order asks the driver for the amount through EndOrderDialog.
				if (tm == null) {
					if (order.hasFixedPrice()) {

						final Dialog d = UiHelper.showYesNoDialog(
								OrderActivity.this, "Завершение заказа",
								"Завершить заказ?", "Завершить", "Отмена");
						d.findViewById(R.id.yes_button).setOnClickListener(
								new OnClickListener() {

									@Override
									public void onClick(View v) {
										d.dismiss();
										// Sends FareEstimateTask with status id 2 and zero time
										// and distance. handleCommandResult finishes the activity
										// after a status-2 result only when the returned order is
										// no longer on a trip.
										startCommand(
												new FareEstimateTask(
														getDriverService(), "",
														2,
														order.getFixedPrice(),
														0, 0, 0)).execute();
									}
								});
						d.findViewById(R.id.no_button).setOnClickListener(
								new OnClickListener() {

									@Override
									public void onClick(View v) {
										d.dismiss();
									}
								});
						d.show();
					} else {

						final EndOrderDialog endOrderDialog = new EndOrderDialog(
								OrderActivity.this, 0) {

							@Override
							protected void onPriceConfirmed(String price) {

								// The entered price goes through Integer.parseInt, so the dialog
								// must return a plain integer string. A value such as "150,50"
								// would throw here.
								startCommand(
										new FareEstimateTask(
												getDriverService(), "",
												2, Integer
														.parseInt(price), 0, 0,
												0)).execute();
							}
						};
						endOrderDialog.show();
					}
				} else {

					// Idle counting is stopped before anything else, so waiting time does not keep
					// accruing while the driver pauses or confirms completion.
					if (tm.isWaiting()) {
						tm.stopWaiting();
					}

					// For a metered taximeter the first press only pauses it, shows the taximeter
					// tab and returns. Because isPaused() is then true, the next press skips this
					// block and opens the completion dialog. A fixed-price taximeter always goes
					// straight to the dialog.
					if (!tm.isFixedPrice()) {
						if (!tm.isPaused()) {
							tm.pause();
							tabHost.setCurrentTab(2);
							refreshOrder();
							Toast.makeText(
									OrderActivity.this,
									getString(R.string.taximeterWasPausedForClientPayment),
									Toast.LENGTH_SHORT).show();
							return;
						}
					}
					
					final Dialog endOrderDlg = UiHelper.showYesNoDialog(
							OrderActivity.this, "Завершение заказа",
							"Завершить заказ?", "Завершить", "Отмена");

					endOrderDlg.findViewById(R.id.yes_button).setOnClickListener(
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									endOrderDlg.dismiss();
									// The amount is calcPrice over the taximeter fare, so
									// overprice, addons and the client discount are included. Trip
									// millis and distance are sent alongside. Bonuses are not
									// subtracted here, unlike the figure in resultPriceText.
									startCommand(
											new FareEstimateTask(
													getDriverService(), "",
													2,
													calcPrice(order, tm.getFare()), 0, tm.getTripMillis(),
													tm.getDistanceKm())).execute();
								}
							});
					endOrderDlg.findViewById(R.id.no_button).setOnClickListener(
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									endOrderDlg.dismiss();
								}
							});
					endOrderDlg.show();
				}
			}
		});
		return btn;
	}

	/**
	 * Builds the order-cancel button. On confirmation it sends FareEstimateTask with status id 9.
	 * handleCommandResult has special handling only for status id 2, so this result is passed on
	 * to super.handleCommandResult.
	 */
	private Button createCancelOrderButton() {

		final Button btn = new Button(this);
		btn.setBackgroundResource(R.drawable.button_selector);
		btn.setTextColor(getResources().getColorStateList(R.drawable.button_text_color));
		btn.setText("Снять заказ");
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(2, 16, 2, 16);
		btn.setLayoutParams(lp);
		btn.setTextSize(16.0f);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				final Dialog d = UiHelper.showYesNoDialog(OrderActivity.this,
						"Отмена заказа", "Отменить заказ?", "Да", "Нет");
				d.findViewById(R.id.yes_button).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								startCommand(
										new FareEstimateTask(getDriverService(),
												"", 9, 0, 1,
												0, 0)).execute();
								d.dismiss();
							}
						});
				d.findViewById(R.id.no_button).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								d.dismiss();
							}
						});
				d.show();
			}
		});
		return btn;
	}
	
	/**
	 * Returns null when the driver-request map is null or empty. onOrderUpdated adds the button
	 * only when it is non-null, so the button is absent rather than empty in that case.
	 */
	private Button createDriverRequestButton() {

		final Map<String, String> requests = getDriverService().getDriverRequests();
		if (requests == null || requests.size() == 0)
			return null;
		
		Button btn = new Button(this);
		btn.setBackgroundResource(R.drawable.button_selector);
		btn.setTextColor(getResources().getColorStateList(R.drawable.button_text_color));
		btn.setText("Запрос в диспетчерскую");
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(2, 16, 2, 16);
		btn.setLayoutParams(lp);
		btn.setTextSize(16.0f);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				final Dialog requestDlg = new Dialog(OrderActivity.this);
				requestDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				requestDlg.setContentView(R.layout.driver_requests_dialog);
				Button applyBtn = (Button) requestDlg.findViewById(R.id.dreq_button_apply);
				Button cancelBtn = (Button) requestDlg.findViewById(R.id.dreq_button_cancel);
				final RadioGroup requestGroup = (RadioGroup) requestDlg.findViewById(R.id.dreq_rg);
				// Radio button ids are assigned 0, 1, 2… in map iteration order, and each map key
				// is stored as the tag. That way the checked id can be turned back into the key.
				int i = 0;
				for (String key : requests.keySet()) {
					RadioButton rb = new RadioButton(OrderActivity.this);
					rb.setText(requests.get(key));
					rb.setTag(key);
					rb.setId(i++);
					requestGroup.addView(rb);
				}
				applyBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int checkedId = requestGroup.getCheckedRadioButtonId();
						// -1 is RadioGroup's value for "nothing checked", so the driver must pick
						// an option before the confirmation dialog appears.
						if (checkedId == -1) {
							Toast.makeText(OrderActivity.this, "Необходимо выбрать один из вариантов запроса", Toast.LENGTH_SHORT).show();
						} else {
							final RadioButton checkedButton = (RadioButton) requestGroup.findViewById(checkedId);
							final String remark = ((EditText)requestDlg.findViewById(R.id.dreq_remark)).getText().toString();
							if (checkedButton != null) {
								// The remark is shown in parentheses only when it is not blank
								// after trimming. Otherwise the prompt quotes just the option
								// text.
								final Dialog d = UiHelper.showYesNoDialog(OrderActivity.this, "Отправка запроса",
										"Отправить запрос \"" + checkedButton.getText()
												+ (remark == null || "".equals(remark.trim()) ? "" : (" (" + remark + ")"))
												+ "\" в диспетчерскую?", "Да", "Нет");
								d.findViewById(R.id.yes_button).setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										d.dismiss();
										requestDlg.dismiss();
										// Both dialogs are dismissed before sending. The tag is
										// parsed with Integer.parseInt, so every key of the
										// request map must be a numeric string. The remark is sent
										// untrimmed.
										startCommand(new NamedLimitTask(getDriverService(), null, Integer.parseInt((String)checkedButton.getTag()), remark)).execute();
									}
								});
								d.findViewById(R.id.no_button).setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										d.dismiss();
									}
								});
								d.show();
							}
						}
					}
				});
				cancelBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						requestDlg.dismiss();
					}
				});
				requestDlg.show();
			}
		});
		return btn;
	}	

	private Button createAddonsButton() {
		
		final Button btn = new Button(this);
		btn.setBackgroundResource(R.drawable.button_selector);
		btn.setTextColor(getResources().getColorStateList(R.drawable.button_text_color));
		btn.setText("Дополнительные услуги");
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(2, 16, 2, 16);
		btn.setLayoutParams(lp);
		btn.setTextSize(16.0f);
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				showPriceAddons();
			}
		});
		return btn;
	}
	
	/**
	 * Builds the switch-to-meter button. It delegates to resetFixedPrice, which does nothing
	 * unless the taximeter exists, uses a fixed price and is hired.
	 */
	private Button createSwitchTaximeterButton() {
		
		final Button btn = new Button(this);
		btn.setBackgroundResource(R.drawable.button_selector);
		btn.setTextColor(getResources().getColorStateList(R.drawable.button_text_color));
		btn.setText("Переключиться на таксометр");
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(2, 16, 2, 16);
		btn.setLayoutParams(lp);
		btn.setTextSize(16.0f);
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				resetFixedPrice();
			}
		});
		return btn;
	}	
	
	/**
	 * The label is read from the taximeter while the button is built, so the caller must pass a
	 * non-null taximeter. onOrderUpdated adds this button only when getTaximeter() is non-null and
	 * not fixed-price.
	 */
	private Button createPauseTaximeterButton() {
		
		final Taximeter tm = getDriverService().getTaximeter();
		final Button btn = new Button(this);
		btn.setBackgroundResource(R.drawable.button_selector);
		btn.setTextColor(getResources().getColorStateList(R.drawable.button_text_color));
		btn.setText(tm.isPaused() ? "Продолжить поездку" : "Приостановить таксометр");
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(2, 16, 2, 16);
		btn.setLayoutParams(lp);
		btn.setTextSize(16.0f);
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The click reads the taximeter again instead of reusing the one captured at build
				// time. The toggle therefore acts on whatever taximeter the service holds now, and
				// does nothing if there is none.
				final Taximeter _tm = getDriverService().getTaximeter();
				if (_tm != null) {
					// Pausing or resuming also flips the label, jumps to the taximeter tab and
					// calls refreshOrder so the displayed figures update right away.
					if (!_tm.isPaused()) {
						btn.setText("Продолжить поездку");
						_tm.pause();
						tabHost.setCurrentTab(2);
						refreshOrder();
						Toast
								.makeText(
										OrderActivity.this,
										"Таксометр приостановлен. Его "
												+ "работа автоматически возобновится "
												+ "после начала движения (скорость "
												+ "более 10 км/ч)",
										Toast.LENGTH_LONG).show();
					} else {
						btn.setText("Приостановить таксометр");
						_tm.resume();
						tabHost.setCurrentTab(2);
						refreshOrder();
						Toast.makeText(OrderActivity.this,
								"Работа таксометра возобновлена.",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		return btn;
	}
	
	/**
	 * Lets the driver choose paid addons. It returns silently when the ride has no available
	 * addons or there is no taximeter. The starting selection comes from the order's current addon
	 * ids. Apply sends the whole selection as an ArrayTask, and cancel discards it. The ArrayTask
	 * result copies the order's fixed price into the taximeter.
	 */
	private void showPriceAddons() {

		final PassengerOrder order = getDriverService().getCurrentState();
		final List<PricedAddon> items = OrderPriceAddons.availableAddons(order.getRideId());
		if (items == null || items.isEmpty() || getDriverService().getTaximeter() == null)
			return;
		
		// A set is used, so duplicate ids from getPriceAddons collapse and checking an addon twice
		// cannot add it twice.
		final Set<Integer> selectedIds = new HashSet<Integer>();
		int [] priceAddons = order.getPriceAddons();
		if(priceAddons != null && priceAddons.length > 0) {
			for (int addonId : priceAddons) {
				selectedIds.add(addonId);
			}
		}
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.order_price_addon_dialog);
		ListView priceAddonsView = (ListView) dialog.findViewById(R.id.opad_items_list);
		priceAddonsView.setAdapter(new ArrayAdapter<PricedAddon>(OrderActivity.this,
				R.layout.price_addon_item, items) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.price_addon_item,
							parent, false);
				}
				final CheckBox cb = (CheckBox) convertView.findViewById(R.id.opa_name);
				// The old listener is removed before setChecked. A recycled row would otherwise
				// fire the previous item's listener and add or remove the wrong id in selectedIds.
				cb.setOnCheckedChangeListener(null);
				TextView cost = (TextView) convertView.findViewById(R.id.opa_value);
				final PricedAddon item = getItem(position);
				cb.setText(item.getName());
				cb.setChecked(selectedIds.contains(item.getId()));
				// Unavailable addons are disabled but still appear checked if the order already
				// had them, so they stay in the set that is sent.
				cb.setEnabled(item.isAvailable());
				// Shows the addon price after the client discount, rounded. For example, price 100
				// with discount 0.1 is shown as "90р.".
				cost.setText(String.valueOf(Math.round(item.getPrice()
						* (1 - order.getClientDiscount()))) + "р.");
				cost.setEnabled(item.isAvailable());
				cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						if (isChecked)
							selectedIds.add(item.getId());
						else
							selectedIds.remove(item.getId());
					}
				});
				return convertView;
			}
		});

		dialog.findViewById(R.id.opad_button_cancel).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						dialog.dismiss();
					}
				});
		dialog.findViewById(R.id.opad_button_apply).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						dialog.dismiss();
						// The taximeter is checked again at apply time. If it went away while the
						// dialog was open, nothing is sent.
						if (getDriverService().getTaximeter() != null) {
							// HashSet iteration order is unspecified, so the ids in the array can
							// come in any order.
							final int [] checkedItems = new int[selectedIds.size()]; 
							int idx = 0;
							for (Integer id : selectedIds) {
								checkedItems[idx] = id;
								++idx;
							}
							startCommand(new ArrayTask(getDriverService(), "", checkedItems)).execute();
						}
					}

				});
		dialog.show();
	}
	
	/**
	 * Returns 0 when the order has no addon ids. It also returns 0 if sumPrices throws, so an
	 * addon-pricing failure shows up as a zero addon total instead of an error.
	 */
	private int calcAddonsTotal(PassengerOrder order) {
		
		int summ = 0;
		final int [] priceAddons = order.getPriceAddons();
		if (priceAddons != null && priceAddons.length != 0) {
			try {
				summ = OrderPriceAddons.sumPrices(priceAddons, order.getRideId());
			} catch(Exception ex) {
				;
			}
		}
		return summ;
	}
	
	/**
	 * Caps the bonuses at the given total. With bonuses 300 and total 250.4 it returns 250, and
	 * with bonuses 100 it returns 100. A null order gives 0.
	 */
	private int calcBonusDiscount(PassengerOrder order, double total) {
		
		return order == null ? 0 : order.getBonuses() > total ? (int) Math.round(total) : order.getBonuses(); 
	}	

	/**
	 * A fixed-price order keeps its total, so bonuses are not subtracted there. Otherwise it
	 * subtracts bonuses and floors at 0: total 250 with bonuses 100 gives 150, and with bonuses
	 * 300 it gives 0.
	 */
	private int applyBonuses(PassengerOrder order, int total) {
		
		return order == null ? 0 : order.hasFixedPrice() ? total : Math.round(Math.max(0, total - order.getBonuses()));
	};
	
	/**
	 * Gives the discounted price for an order and a cost, or 0 for a null order. It feeds
	 * onOrderUpdate's displayed figures and the amount sent on completion.
	 */
	private int calcPrice(PassengerOrder order, double cost) {

		if (order == null)
			return 0;
	
		// For a fixed price only the difference from that price is discounted. Fixed 500, cost 600
		// and discount 0.1 give 500 + 100·0.9 = 590. A cost of 400 gives 500 − 100·0.9 = 410.
		if (order.hasFixedPrice()) {
			int price = order.getFixedPrice();
			return (int) Math.round(price + (cost - price)
					* (1 - order.getClientDiscount()));
		}
	
		// For metered orders, overprice, fare and addon total are added and then discounted, with
		// the result floored at 0. Overprice 50, fare 300, addons 100 and discount 0.2 give
		// 450·0.8 = 360.
		return (int) Math.round(Math.max(0, (order.getOverprice() + cost + calcAddonsTotal(order)) * (1 - order.getClientDiscount())));
	}
	
	/**
	 * Asks for confirmation and sends StatusTask only when the taximeter exists, uses a fixed
	 * price and is hired. The StatusTask result clears the taximeter's fixed price and moves to
	 * the taximeter tab. This is reached from the switch button and from a long press on any price
	 * view.
	 */
	private void resetFixedPrice() {
		
		final Taximeter tm = getDriverService().getTaximeter();
		if (tm != null && tm.isFixedPrice() && tm.isHired()) {
			
			final Dialog dlg = UiHelper.showYesNoDialog(OrderActivity.this, getString(R.string.fixedPriceReset), getString(R.string.ensureFiredPriceReset), getString(R.string.commit), getString(R.string.cancellation));
			dlg.findViewById(R.id.yes_button).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					dlg.dismiss();
					startCommand(new StatusTask(getDriverService(), null)).execute();
				}
			});
			dlg.findViewById(R.id.no_button).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					dlg.dismiss();
				}
			});
			dlg.show();
		}
	}

	/**
	 * Builds the connect-to-client button. On confirmation it sends a ProfileTask. That task type
	 * has no branch of its own in this class's handleCommandResult.
	 */
	private Button createConnectClientButton() {

		final Button btn = new Button(this);
		btn.setBackgroundResource(R.drawable.button_selector);
		btn.setTextColor(getResources().getColorStateList(R.drawable.button_text_color));
		btn.setText("Соединить с клиентом");
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(2, 16, 2, 16);
		btn.setLayoutParams(lp);
		btn.setTextSize(16.0f);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				final Dialog d = UiHelper.showYesNoDialog(OrderActivity.this,
						"Звонок клиенту",
						"Подтвердите запрос на соединение с клиентом", "Да",
						"Нет");
				d.findViewById(R.id.yes_button).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								d.dismiss();
								getDriverService().getCurrentState();
								startCommand(
										new ProfileTask(getDriverService(), ""))
										.execute();
							}
						});
				d.findViewById(R.id.no_button).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								d.dismiss();
							}
						});
				d.show();
			}
		});
		return btn;
	}

	/**
	 * Builds the arrival button, which sends CountTask with status id 1. handleCommandResult
	 * switches to the info tab if the returned order has status 5.
	 */
	private Button createArrivedButton() {

		final Button btn = new Button(this);
		btn.setBackgroundResource(R.drawable.button_selector);
		btn.setTextColor(getResources().getColorStateList(R.drawable.button_text_color));
		btn.setText("Подъехал");
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(2, 16, 2, 16);
		btn.setLayoutParams(lp);
		btn.setTextSize(16.0f);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				final Dialog d = UiHelper.showYesNoDialog(OrderActivity.this,
						"Прибытие", "Подтвердите прибытие на место", "Да",
						"Нет");
				d.findViewById(R.id.yes_button).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								startCommand(
										new CountTask(getDriverService(), "",
												1))
										.execute();
								d.dismiss();
							}
						});
				d.findViewById(R.id.no_button).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								d.dismiss();
							}
						});
				d.show();
			}
		});
		return btn;
	}
	
	/**
	 * Builds the boarding button, which sends CountTask with status id 7. If the returned status
	 * is 15, handleCommandResult shows the taximeter tab. It then starts the existing taximeter,
	 * or calls resetTaximeter(true) when there is none.
	 */
	private Button createBoardingButton() {

		final Button btn = new Button(this);
		btn.setBackgroundResource(R.drawable.button_selector);
		btn.setTextColor(getResources().getColorStateList(R.drawable.button_text_color));
		btn.setText("Посадка");
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(2, 16, 2, 16);
		btn.setLayoutParams(lp);
		btn.setTextSize(16.0f);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				final Dialog d = UiHelper.showYesNoDialog(OrderActivity.this,
						"Посадка", "Подтвердите посадку", "Да",
						"Нет");
				d.findViewById(R.id.yes_button).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								startCommand(
										new CountTask(getDriverService(), "",
												7))
										.execute();
								d.dismiss();
							}
						});
				d.findViewById(R.id.no_button).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								d.dismiss();
							}
						});
				d.show();
			}
		});
		return btn;
	}
	
	/**
	 * Builds the reset button. Reset runs directly on the service without a server request, then
	 * the taximeter tab is shown. onOrderUpdated offers this button only for a non-null,
	 * non-fixed-price taximeter.
	 */
	private Button createResetTaximeterButton() {

		final Button btn = new Button(this);
		btn.setBackgroundResource(R.drawable.button_selector);
		btn.setTextColor(getResources().getColorStateList(R.drawable.button_text_color));
		btn.setText("Сбросить таксометр");
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(2, 16, 2, 16);
		btn.setLayoutParams(lp);
		btn.setTextSize(16.0f);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				final Dialog d = UiHelper.showYesNoDialog(OrderActivity.this,
						"Сброс таксометра", "Сбросить таксометр?",
						"Да", "Нет");
				d.findViewById(R.id.yes_button).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								getDriverService().resetTaximeter(true);
								tabHost.setCurrentTab(2);
								d.dismiss();
							}
						});
				d.findViewById(R.id.no_button).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								d.dismiss();
							}
						});
				d.show();
			}
		});
		return btn;
	}
	
	/**
	 * The taximeter is captured at build time and reused in the click handlers, unlike the pause
	 * button. The caller must pass a non-null taximeter, and onOrderUpdated adds this button only
	 * for a fixed-price one.
	 */
	private Button createSimpleTimerButton() {

		final Taximeter tm = getDriverService().getTaximeter();
		final Button btn = new Button(this);
		btn.setBackgroundResource(R.drawable.button_selector);
		btn.setTextColor(getResources().getColorStateList(R.drawable.button_text_color));
		btn.setText(tm.isWaiting() ? "Простой окончен" : "Считать простой");
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(2, 16, 2, 16);
		btn.setLayoutParams(lp);
		btn.setTextSize(16.0f);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (tm != null) {
					final Dialog d = UiHelper.showYesNoDialog(OrderActivity.this,
							tm.isWaiting() ? "Окончание простоя" : "Начало простоя",
							tm.isWaiting() ? "Завершить отсчет простоя?" : "Начать отсчет простоя?",
							"Да", "Нет");
					d.findViewById(R.id.yes_button).setOnClickListener(
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									d.dismiss();
									// isWaiting() is read again at confirm time. The action and
									// the new label therefore follow the actual state, even if it
									// changed between opening the dialog and confirming.
									if (tm.isWaiting()) {
										tm.stopWaiting();
										tabHost.setCurrentTab(2);
										btn.setText("Считать простой");
									} else {
										tm.startWaiting();
										tabHost.setCurrentTab(2);
										btn.setText("Простой окончен");
									}
								}
							});
					d.findViewById(R.id.no_button).setOnClickListener(
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									d.dismiss();
								}
							});
					d.show();
				}
			}
		});
		return btn;
	}

	/**
	 * Negative remaining time means the driver is late. The absolute value is shown, so −90000 ms
	 * is formatted as 90000 ms, in red, under the "late" label.
	 */
	@Override
	public void onTick(long millisLeft) {

		if (millisLeft < 0) {
			timerLabel.setText("Вы опаздываете на (мин):");
			timerText.setTextColor(Color.RED);
		} else {
			timerLabel.setText("До подъезда осталось (мин):");
			timerText.setTextColor(Color.WHITE);
		}
		
		timerText.setText(TimeFormatter.formatDuration(Math.abs(millisLeft)));
	}

	/**
	 * Updates the taximeter tab from the values passed in. Whether price lines are shown depends
	 * on the order's hasFixedPrice(), not on the fixedPrice argument.
	 */
	@Override
	public void onOrderUpdate(
			long millis, 
			double distanceKm, 
			double fare,
			int speedKmh, 
			State state, 
			boolean paused,
			boolean fixedPrice) {
		
		PassengerOrder order = getDriverService().getCurrentState();
		standText.setText(TimeFormatter.formatDuration(millis));
		distanceText.setText(priceFormat.format(distanceKm));
		speedText.setText(String.valueOf(speedKmh));
		
		// Some layouts wrap the price lines in price_details_layout, and findViewById returns null
		// when the current layout lacks that id. In that case each caption and value is toggled
		// one by one.
		View v = findViewById(R.id.price_details_layout);
		if (v != null)
			v.setVisibility(order.hasFixedPrice() ? View.GONE : View.VISIBLE);
		else {
			taximeterPriceCaption.setVisibility(order.hasFixedPrice() ? View.GONE : View.VISIBLE);
			taximeterPriceText.setVisibility(order.hasFixedPrice() ? View.GONE : View.VISIBLE);
			overpriceCaption.setVisibility(order.hasFixedPrice() ? View.GONE : View.VISIBLE);
			overpriceText.setVisibility(order.hasFixedPrice() ? View.GONE : View.VISIBLE);
			priceAddonsCaption.setVisibility(order.hasFixedPrice() ? View.GONE : View.VISIBLE);
			priceAddonsText.setVisibility(order.hasFixedPrice() ? View.GONE : View.VISIBLE);
			baseCostText.setVisibility(order.hasFixedPrice() ? View.GONE : View.VISIBLE);
			bonusesText.setVisibility(order.hasFixedPrice() ? View.GONE : View.VISIBLE);
		}
		
		if (!order.hasFixedPrice()) {
			// Each line is discounted and rounded separately. A fare of 300 with discount 0.2
			// shows 240. Because of the separate rounding, the lines need not add up exactly to
			// the result.
			taximeterPriceText.setText(String.valueOf(Math.round(fare * (1 - order.getClientDiscount()))));
			overpriceText.setText(String.valueOf(Math.round(order.getOverprice() * (1 - order.getClientDiscount()))));
			priceAddonsText.setText(String.valueOf(Math.round(calcAddonsTotal(order) * (1 - order.getClientDiscount()))));
			// Passes the discounted price (before bonuses) to calcBonusDiscount, so the displayed
			// deduction never exceeds the amount it is taken from.
			bonusesText.setText(String.valueOf(calcBonusDiscount(order, calcPrice(order, fare))));
		}
		
		resultPriceText.setText(String.valueOf(applyBonuses(order, calcPrice(order, fare))));
		// The typeface highlights the fields that are counting. MOVE bolds distance and speed,
		// STAND bolds the time. Any other state leaves the typefaces as they were.
		if (state != null)
			switch (state) {
			case MOVE:
				standText.setTypeface(Typeface.DEFAULT);
				distanceText.setTypeface(Typeface.DEFAULT_BOLD);
				speedText.setTypeface(Typeface.DEFAULT_BOLD);
				break;
			case STAND:
				standText.setTypeface(Typeface.DEFAULT_BOLD);
				distanceText.setTypeface(Typeface.DEFAULT);
				speedText.setTypeface(Typeface.DEFAULT);
				break;
			default:
				break;
			}
	}
	
	/**
	 * After the superclass handles the idle period, this shows a toast and sends the trip and idle
	 * millis through ServerApi.sendIdleInfo.
	 */
	@Override
	public void onTimes(long tripMillis, long idleMillis) {

		super.onTimes(tripMillis, idleMillis);
		Toast.makeText(this, "Простой завершен. Клиенту отправлено SMS-сообщение с "
							+ "информацией о времени и стоимости последнего простоя.",
							Toast.LENGTH_SHORT).show();
		new ServerApi(getDriverService(), 5).sendIdleInfo(tripMillis, idleMillis);
	}

	/**
	 * Redraws everything that depends on the order whenever a new state arrives. It returns early
	 * when the activity is finishing, so views are not touched during teardown.
	 */
	@Override
	public void onOrderUpdated(PassengerOrder newState) {
		super.onOrderUpdated(newState);
		
		if (isFinishing())
			return;
		
		((TextView) findViewById(R.id.order_from_text)).setText(newState.getPlace());
		TextView addrTo = (TextView) findViewById(R.id.order_to_text);
		if (newState.getDestination() != null) {
			findViewById(R.id.addr_to_group).setVisibility(View.VISIBLE);
			addrTo.setText(newState.getDestination());
		} else
			findViewById(R.id.addr_to_group).setVisibility(View.GONE);
		TextView commentText = (TextView) findViewById(R.id.order_comment_text);
		TextView bonusMark = (TextView) findViewById(R.id.bonus_mark);
		TextView servicePremiumMark = (TextView) findViewById(R.id.serviceOverprice_mark);
		// A bonus value of −1 shows the label without a number. Any other value is appended, so
		// 120 gives " (120)". Only 0 hides the mark.
		bonusMark.setText(getString(R.string.hasBonuses)
				+ (newState.getBonuses() != -1 ? String.format(" (%d)", newState.getBonuses()) : ""));
		// Same rule for the service overprice: −1 omits the amount, other values add it with a
		// rouble suffix, and only 0 hides the mark.
		servicePremiumMark.setText(getString(R.string.hasServiceOverprice)
				+ (newState.getServiceOverprice() != -1 ? String.format(" (%d"
						+ "р.)", newState.getServiceOverprice()) : ""));
		StringBuilder buf = new StringBuilder();
		// The comment view combines a pickup-time line, shown only for positive times, and the
		// passenger note. It is hidden when both are absent.
		if (newState.getPickupTime() > 0)
			buf.append("НА ВРЕМЯ: ").append(TimeFormatter.formatDateMinute(newState.getPickupTime())).append(
					"\n");
		if (newState.getPassengerNote() != null)
			buf.append(newState.getPassengerNote());
		
		if (buf.length() > 0) {
			commentText.setVisibility(View.VISIBLE);
			commentText.setText(buf.toString());
		} else
			commentText.setVisibility(View.GONE);
		bonusMark.setVisibility(newState.getBonuses() != 0 ? View.VISIBLE
				: View.GONE);
		servicePremiumMark.setVisibility(newState.getServiceOverprice() != 0 ? View.VISIBLE : View.GONE);

		TextView priceText = (TextView) findViewById(R.id.order_price_text);
		String fixedPrice = UiHelper.formatFareLabel(newState.getFixedPrice(), newState.getOverprice(),
				false);
		// formatFareLabel returning null hides the price text and clears it.
		priceText.setVisibility(fixedPrice != null ? View.VISIBLE : View.GONE);
		priceText.setText(fixedPrice != null ? fixedPrice : "");

		TextView stateText = (TextView) findViewById(R.id.order_state_text);
		stateText.setText(newState.toString());
		
		final Button sosBtn = (Button) findViewById(R.id.sos_button);
		if (newState.isOwnSos())
			sosBtn.setText(getString(R.string.cancelSos));
		else
			sosBtn.setText(getString(R.string.sos));

		// The arriving timer tab is shown in status 4, the taximeter tab otherwise
		int selectedTab = tabHost.getCurrentTab();
		if (newState.getStatus() == 4) {
			tabHost.getTabWidget().getChildTabViewAt(1).setVisibility(View.VISIBLE);
			tabHost.getTabWidget().getChildTabViewAt(2).setVisibility(View.GONE);
			// If the selected tab was just hidden, the view falls back to the info tab instead of
			// staying on an invisible one.
			if (selectedTab == 2)
				tabHost.setCurrentTab(0);
		} else {
			tabHost.getTabWidget().getChildTabViewAt(2).setVisibility(View.VISIBLE);
			tabHost.getTabWidget().getChildTabViewAt(1).setVisibility(View.GONE);
			if (selectedTab == 1)
				tabHost.setCurrentTab(0);
		}
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.action_buttons);
		// The buttons are removed and rebuilt on every update. Each one reads the taximeter state
		// at creation time, so the labels stay current and buttons do not pile up.
		ll.removeAllViewsInLayout();
		Taximeter tm = getDriverService().getTaximeter();
		Log.d("TaxiDriver", "Taximeter: " + tm + ", newState: " + newState);
		// Only statuses 4, 5, 6, 11, 12, 13 and 15 get status buttons. The driver-request button
		// below is added for any status, including ones with no other buttons.
		switch (newState.getStatus()) {
		case 4:
			ll.addView(createArrivedButton());
			ll.addView(createBoardingButton());
			ll.addView(createConnectClientButton());
			break;
		case 5:
			ll.addView(createBoardingButton());
			break;
		case 6:
			if (tm != null && !tm.isFixedPrice())
				ll.addView(createResetTaximeterButton());
			ll.addView(createBoardingButton());
			break;
		case 11:
			if (tm != null && !tm.isFixedPrice())
				ll.addView(createResetTaximeterButton());
			ll.addView(createBoardingButton());
			break;
		case 12:
			if (tm != null && !tm.isFixedPrice())
				ll.addView(createResetTaximeterButton());
			ll.addView(createBoardingButton());
			ll.addView(createConnectClientButton());
			ll.addView(createCancelOrderButton());
			break;
		case 13:
			if (tm != null && !tm.isFixedPrice())
				ll.addView(createResetTaximeterButton());
			ll.addView(createBoardingButton());
			ll.addView(createConnectClientButton());
			ll.addView(createCancelOrderButton());
			break;
		// In status 15 a metered taximeter gets the pause button, while a fixed-price one gets the
		// idle-timer and switch-to-meter buttons. Arrive/complete and connect-client are always
		// added, and addons only when a taximeter exists.
		case 15:
			if (tm != null && !tm.isFixedPrice())
				ll.addView(createPauseTaximeterButton());
			if (tm != null && tm.isFixedPrice())
				ll.addView(createSimpleTimerButton());
			ll.addView(createArriveOrCompleteButton());
			if (tm != null && tm.isFixedPrice())
				ll.addView(createSwitchTaximeterButton());
			if (tm != null) {
				ll.addView(createAddonsButton());
			}
			ll.addView(createConnectClientButton());
			break;
		default:
			break;
		}
		Button requestBtn = createDriverRequestButton();
		if (requestBtn != null)
			ll.addView(requestBtn);
		ll.invalidate();
	};

	/**
	 * Each branch that returns true skips super.handleCommandResult. Requests that match no
	 * branch, or a branch that does not return, reach super at the end.
	 */
	@Override
	protected boolean handleCommandResult(ApiTask request,
			PassengerOrder newState) {

		
		// The ArrayTask branch does not return. After copying the fixed price into the taximeter
		// it continues through the later checks and super.
		if (request instanceof ArrayTask) {
			
			Taximeter tm = getDriverService().getTaximeter();
			if (tm != null) {
				tm.setFixedPrice(newState.getFixedPrice());
				tabHost.setCurrentTab(2);
			}
		}
		
		if (request instanceof CountTask) {
			CountTask ct = (CountTask) request;
			// Status ids 1, 7 and 3 are handled here. A CountTask with any other id falls through
			// to the later checks and super.
			if (ct.getStatusId() == 1) {
				if (newState.getStatus() == 5)
					tabHost.setCurrentTab(0);
				return true;
			} else
				if (ct.getStatusId() == 7) {
					
					if (newState.getStatus() == 15) {
						tabHost.setCurrentTab(2);
						Taximeter tm = getDriverService().getTaximeter();
						if (tm == null)
							getDriverService().resetTaximeter(true);
						else
							tm.start();
					}
				return true;
			} else
				if (ct.getStatusId() == 3) {
					tabHost.setCurrentTab(2);
					return true;
				}
		}
		// Sent by onBackPressed. The taximeter is stopped and the screen closed only when the
		// returned order is no longer on a trip. Otherwise the result is consumed and the screen
		// stays open.
		if (request instanceof IntegerTask) {
			if (!newState.isOnTrip()) {
				getDriverService().stopTaximeter();
				finish();
			}
			return true;
		}
		if (request instanceof FareEstimateTask) {
			FareEstimateTask task = (FareEstimateTask) request;
			if (task.getStatusId() == 2) {
				if (!newState.isOnTrip()) {
					getDriverService().stopTaximeter();
					// Here finish is posted to the service's Handler, so it runs after this method
					// returns. The IntegerTask branch finishes immediately instead.
					getDriverService().getHandler().post(new Runnable() {
						
						@Override
						public void run() {
							finish();
						}
					});
				}
				return true;
			}
		}
		if (request instanceof RequestFactory) {
			Toast.makeText(OrderActivity.this, "Ожидайте звонка оператора",
					Toast.LENGTH_SHORT).show();
			return true;
		}
		if (request instanceof StatusTask) {
			Toast
					.makeText(OrderActivity.this,
							"Произведен переход на расчет стоимости по таксометру",
							Toast.LENGTH_SHORT).show();
			Taximeter tm = getDriverService().getTaximeter();
			if (tm != null) {
				tm.clearFixedPrice();
			}
			tabHost.setCurrentTab(2);
			return true;
		}
		return super.handleCommandResult(request, newState);
	}

	/**
	 * Returns false while no service is bound. Otherwise the answer follows whether the current
	 * order is on a trip.
	 */
	@Override
	protected boolean isServiceRequired() {

		return isServiceBound() ? getDriverService().getCurrentState().isOnTrip() : false;
	}

	@Override
	public void refreshOrder() {

		// After the superclass refresh, notifyListener makes the taximeter push its current values
		// to its listener, so the figures update without waiting for the next change.
		super.refreshOrder();
		Taximeter tm = getDriverService().getTaximeter();
		if (tm != null) {
			tm.notifyListener();
		}
	}

	/**
	 * The default back action is never invoked. When unbound the press does nothing. When bound,
	 * the driver must confirm refusal, which sends IntegerTask 1. The screen closes only if that
	 * result shows the order is off its trip.
	 */
	@Override
	public void onBackPressed() {

		if (isServiceBound()) {

			final Dialog wd = UiHelper.showYesNoDialog(OrderActivity.this,
					"Отказ от заказа", "Отказаться от заказа?", "Да", "Нет");
			wd.findViewById(R.id.yes_button).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {

							wd.dismiss();
							startCommand(
									new IntegerTask(getDriverService(), "",
											1)).execute();
						}
					});
			wd.findViewById(R.id.no_button).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							wd.dismiss();
						}
					});
			wd.show();
		}
	}

	@Override
	public void onCreate(Bundle bundle) {

		super.onCreate(bundle);
		// super.onCreate may already have begun finishing the activity. In that case all view
		// setup is skipped and the fields stay null.
		if (!isFinishing()) {
			setContentView(R.layout.ma_order);
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			dfs.setDecimalSeparator(',');
			priceFormat = new DecimalFormat("#.##", dfs);
			openCurrentScreen();
			showFooter();
	
			tabHost = (TabHost) findViewById(R.id.tabhost_order);
			tabHost.setup();
			// The tab tags "1", "4", "2", "3" do not match the add order. The rest of the class
			// addresses tabs by position.
			tabHost.addTab(tabHost.newTabSpec("1").setIndicator(
					UiHelper.createTabView(this, getString(R.string.orderInfo)))
					.setContent(R.id.order_info_tab));
			tabHost.addTab(tabHost.newTabSpec("4").setIndicator(
					UiHelper.createTabView(this, getString(R.string.arrivingTimer)))
					.setContent(R.id.timer_tab));
			tabHost.addTab(tabHost.newTabSpec("2").setIndicator(
					UiHelper.createTabView(this, getString(R.string.taximeter)))
					.setContent(R.id.taximeter_tab));
			tabHost.addTab(tabHost.newTabSpec("3").setIndicator(
					UiHelper.createTabView(this, getString(R.string.actions)))
					.setContent(R.id.actions_tab));
	
			// Every price view shares these two listeners: a tap opens the addons dialog and a
			// long press offers the fixed-price reset. Returning true from onLongClick consumes
			// the press, so the tap action does not also fire.
			OnClickListener showAddonsDlg = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					showPriceAddons();
				}
			};
			OnLongClickListener resetPrice = new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					
					resetFixedPrice();
					return true;
				}
			};
			
			taximeterPriceCaption = (TextView) findViewById(R.id.taximeter_price_caption);
			taximeterPriceCaption.setOnClickListener(showAddonsDlg);
			taximeterPriceCaption.setOnLongClickListener(resetPrice);
			taximeterPriceText  = (TextView) findViewById(R.id.taximeter_price_text);
			taximeterPriceText.setOnClickListener(showAddonsDlg);
			taximeterPriceText.setOnLongClickListener(resetPrice);
			overpriceCaption = (TextView) findViewById(R.id.overprice_caption);
			overpriceCaption.setOnClickListener(showAddonsDlg);
			overpriceCaption.setOnLongClickListener(resetPrice);
			overpriceText = (TextView) findViewById(R.id.overprice_text);
			overpriceText.setOnClickListener(showAddonsDlg);
			overpriceText.setOnLongClickListener(resetPrice);
			priceAddonsCaption = (TextView) findViewById(R.id.price_addons_caption);
			priceAddonsCaption.setOnClickListener(showAddonsDlg);
			priceAddonsCaption.setOnLongClickListener(resetPrice);
			priceAddonsText = (TextView) findViewById(R.id.price_addons_text);
			priceAddonsText.setOnClickListener(showAddonsDlg);
			priceAddonsText.setOnLongClickListener(resetPrice);
			baseCostText = (TextView) findViewById(R.id.bc);
			baseCostText.setOnClickListener(showAddonsDlg);
			baseCostText.setOnLongClickListener(resetPrice);
			bonusesText = (TextView) findViewById(R.id.bonuses_text);
			bonusesText.setOnClickListener(showAddonsDlg);
			bonusesText.setOnLongClickListener(resetPrice);
			resultPriceCaption = (TextView) findViewById(R.id.result_price_caption);
			resultPriceCaption.setOnClickListener(showAddonsDlg);
			resultPriceCaption.setOnLongClickListener(resetPrice);
			resultPriceText = (TextView) findViewById(R.id.result_price_text);
			resultPriceText.setOnClickListener(showAddonsDlg);
			resultPriceText.setOnLongClickListener(resetPrice);
			
			timerText = (TextView) findViewById(R.id.text_timer_text);
			timerLabel = (TextView) findViewById(R.id.text_timer_label);
			standText = (TextView) findViewById(R.id.stand_text);
			distanceText = (TextView) findViewById(R.id.distance_text);
			speedText = (TextView) findViewById(R.id.speed_text);
	
			// SOS is sent only after two taps within 500 ms
			final List<Object> sosCalls = new ArrayList<Object>();
			// Each tap adds an entry and re-posts this clearer 500 ms later. A second tap before
			// it runs reaches size 2 and sends the SOS.
			final Runnable checkCalls = new Runnable() {
	
				@Override
				public void run() {
	
					sosCalls.clear();
				}
			};
			// The Handler is created in onCreate on the main thread, so the clearer runs on the
			// same thread as the clicks that fill the list.
			final Handler h = new Handler();
			findViewById(R.id.sos_button).setOnClickListener(
					new OnClickListener() {
	
						@Override
						public void onClick(View v) {
	
							PassengerOrder order = getDriverService().getCurrentState();
							// When the order already carries the driver's own SOS, a single tap
							// sends BalanceTask with no double-tap check. onOrderUpdated sets the
							// button label from the same isOwnSos flag.
							if (!order.isOwnSos()) {
								sosCalls.add(new Object());
								h.removeCallbacks(checkCalls);
								h.postDelayed(checkCalls, 500);
								if (sosCalls.size() >= 2) {
									h.removeCallbacks(checkCalls);
									sosCalls.clear();
									startCommand(
											new SessionTask(getDriverService(),
													"")).execute();
								}
							}
							else
								startCommand(
										new BalanceTask(getDriverService(),
												"")).execute();
						}
					});
			
			findViewById(R.id.o_order_info).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// Navigation targets the pickup point in status 4 and the drop point in every
					// other status. If those coordinates are missing it shows a toast instead. A
					// single navigator is launched directly, otherwise a chooser is shown if one
					// can be built.
					if (isServiceBound() && NavigationHelper.hasNavigators()) {
						final PassengerOrder o = getDriverService().getCurrentState();
						if (o != null) {
							if (o.getStatus() == 4 && !o.hasPickupCoords())
								Toast.makeText(OrderActivity.this, "К сожалению, не удалось определить координаты адреса подачи. Навигация невозможна.", Toast.LENGTH_LONG).show();
							else if (o.getStatus() != 4 && !o.hasDropCoords())
								Toast.makeText(OrderActivity.this, "К сожалению, не удалось определить координаты адреса назначения. Навигация невозможна.", Toast.LENGTH_LONG).show();
							else {
								double tarLat = o.getStatus() == 4 ? o.getPickupLat() : o.getDropLat();
								double tarLon = o.getStatus() == 4 ? o.getPickupLon() : o.getDropLon();
								List<AppLink> navigators = NavigationHelper.getNavigators();
								if (navigators.size() == 1) {
									UiHelper.navigateWithMethod(OrderActivity.this, navigators.get(0), 0, 0, 0, 0, tarLat, tarLon);
								} else {
									Dialog dlg = UiHelper.showNavigationMethodsDialog(OrderActivity.this, 0, 0, 0, 0, tarLat, tarLon);
									if (dlg != null)
										dlg.show();
								}
							}
						}
					}
				}
			});
			
			// Only the index is stored here. onResume applies it once tabHost exists and the
			// activity is visible.
			if (bundle != null)
				currentTab = bundle.getInt("current_tab", 0);
		}
	}
	
	@Override
	protected void onResume() {

		super.onResume();
		// Restores the tab recorded by onPause, or the one from the saved bundle on first resume.
		// onOrderUpdated may still move away from a tab it hides.
		tabHost.setCurrentTab(currentTab);
	}

	@Override
	protected void onPause() {

		super.onPause();
		// The current tab is recorded so a pause/resume cycle returns to the same tab.
		currentTab = tabHost.getCurrentTab();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// The selected tab is stored under the same "current_tab" key that onCreate reads back.
		outState.putInt("current_tab", tabHost.getCurrentTab());
	}
}
