/*
 * Shows four tabs of trip lists in a ViewPager and polls the visible tab every five seconds, each
 * tab with its own ListView and its own request task. Selecting a tab or resuming clears pending
 * work, and one second later loadRunnable starts the task for the current tab. handleCommandResult
 * uses a result only if its task type matches the tab still showing. It alerts through the driver
 * service when the list grew or changed, redraws the rows while keeping the scroll position, and
 * schedules refreshRunnable. Tapping an order hands it to the driver service and opens
 * TakeOrderActivity.
 */
package org.quavilia.taxi42.taxi.passenger.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.List;

import org.quavilia.taxi42.model.TicketType;
import org.quavilia.taxi42.model.Trip;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.R;
import org.quavilia.taxi42.taxi.passenger.request.ApiTask;
import org.quavilia.taxi42.taxi.passenger.request.FavoritesTask;
import org.quavilia.taxi42.taxi.passenger.request.DefaultListTask;
import org.quavilia.taxi42.taxi.passenger.request.HistoryTask;
import org.quavilia.taxi42.taxi.passenger.request.OrderListTask;
import org.quavilia.taxi42.taxi.passenger.request.PagedOrdersTask;
import org.quavilia.taxi42.taxi.passenger.util.TimeFormatter;

public class OrdersActivity extends BaseActivity {
	private ViewPager pager;
	/**
	 * Request currently running for the visible tab, or null. All four loaders share it and cancel
	 * it before starting another, so only one is tracked at a time; it is cleared when its result
	 * arrives.
	 */
	private ApiTask task = null;

	/**
	 * The adapter inflates a fresh order_info row on every getView call, ignoring the recycled
	 * contentView, and fills it from the Trip. Auto-notify is turned off so updateList can clear
	 * and refill it and then notify once.
	 */
	private ArrayAdapter<Trip> createAdapter(List<Trip> list) {
		final ArrayAdapter<Trip> adapter = new ArrayAdapter<Trip>(this, R.layout.order_info, list) {
			@Override
			public View getView(int position, View contentView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View root = inflater.inflate(R.layout.order_info, parent, false);
				Trip order = getItem(position);
				if (order != null) {
					TextView from = (TextView) root.findViewById(R.id.order_from_text);
					TextView to = (TextView) root.findViewById(R.id.order_to_text);
					TextView comment = (TextView) root.findViewById(R.id.order_comment_text);
					TextView bonus = (TextView) root.findViewById(R.id.bonus_mark);
					TextView serviceOverprice = (TextView) root.findViewById(R.id.serviceOverprice_mark);
					TextView price = (TextView) root.findViewById(R.id.order_price_text);
					TextView arrow_from = (TextView) root.findViewById(R.id.from_arrow);
					TextView arrow_to = (TextView) root.findViewById(R.id.to_arrow);
					// Pickup address parts are joined with ", " only between non-empty parts, each
					// after its abbreviation prefix; e.g. street "Lenina", house "5", no flat,
					// porch "2" gives "Lenina, д. 5, п. 2".
					String fromText = "";
					if (order.getStreet() != null && !order.getStreet().isEmpty()) {
						fromText += order.getStreet();
					}
					if (order.getHouse() != null && !order.getHouse().isEmpty()) {
						if (!fromText.isEmpty())
							fromText += ", ";
						fromText += "д. " + order.getHouse();
					}
					if (order.getFlat() != null && !order.getFlat().isEmpty()) {
						if (!fromText.isEmpty())
							fromText += ", ";
						fromText += "кв. " + order.getFlat();
					}
					if (order.getPorch() != null && !order.getPorch().isEmpty()) {
						if (!fromText.isEmpty())
							fromText += ", ";
						fromText += "п. " + order.getPorch();
					}
					// A non-empty town marks an intercity trip and is appended in parentheses
					// after the pickup address.
					from.setText(order.getTown() != null && !order.getTown().isEmpty() ? fromText + " (межгород: "
							+ order.getTown() + ")" : fromText);
					String toText = "";
					if (order.getDestinationStreet() != null && !order.getDestinationStreet().isEmpty()) {
						toText += order.getDestinationStreet();
					}
					if (order.getDestinationHouse() != null && !order.getDestinationHouse().isEmpty()) {
						if (!toText.isEmpty())
							toText += ", ";
						toText += "д. " + order.getDestinationHouse();
					}
					if (order.getDestinationFlat() != null && !order.getDestinationFlat().isEmpty()) {
						if (!toText.isEmpty())
							toText += ", ";
						toText += "кв. " + order.getDestinationFlat();
					}
					if (order.getDestinationPorch() != null && !order.getDestinationPorch().isEmpty()) {
						if (!toText.isEmpty())
							toText += ", ";
						toText += "п. " + order.getDestinationPorch();
					}
					to.setText(toText);
					// A non-positive timestamp leaves the comment text empty, which hides the
					// comment view further down.
					comment.setText(order.getTimestamp() > 0 ? TimeFormatter.formatDateMinute(order.getTimestamp()) : "");
					String priceText = UiHelper.formatFareLabel(order.getPrice(), order.getOverprice(), order.getTicketType() != TicketType.NONE);
					price.setVisibility(priceText == null || priceText.isEmpty() ? View.GONE : View.VISIBLE);
					price.setText(priceText != null ? priceText : "");
					// A value of -1 shows the label without a number, but because -1 is not 0 the
					// label stays visible; only 0 hides it. E.g. bonuses 3 gives "... (3)", -1
					// gives the bare label, 0 hides the mark.
					bonus.setText(getString(R.string.hasBonuses)
							+ (order.getBonuses() != -1 ? String.format(" (%d)", order.getBonuses()) : ""));
					serviceOverprice.setText(getString(R.string.hasServiceOverprice)
							+ (order.getServiceOverprice() != -1 ? String.format(" (%d%s)", order.getServiceOverprice(), "р.") : ""));
					bonus.setVisibility(order.getBonuses() != 0 ? View.VISIBLE : View.GONE);
					serviceOverprice.setVisibility(order.getServiceOverprice() != 0 ? View.VISIBLE : View.GONE);
					// Rows are inflated fresh each time, so views only ever need hiding here and
					// never need to be made visible again.
					CharSequence commentText = comment.getText();
					if (commentText == null || commentText.length() == 0) {
						comment.setVisibility(View.GONE);
					}
					CharSequence toTextText = to.getText();
					if (toTextText == null || toTextText.length() == 0) {
						to.setVisibility(View.GONE);
						arrow_to.setVisibility(View.GONE);
					}
					// Orders with callState 1 are tinted green on every text except the
					// service-overprice mark; the click listener refuses the same orders with the
					// auto-accept toast.
					if (order.getCallState() == 1) {
						int color = Color.parseColor("#84B12C");
						arrow_from.setTextColor(color);
						from.setTextColor(color);
						arrow_to.setTextColor(color);
						to.setTextColor(color);
						comment.setTextColor(color);
						price.setTextColor(color);
						bonus.setTextColor(color);
					}
				}
				return root;
			}

		};
		adapter.setNotifyOnChange(false);
		return adapter;
	}

	/**
	 * On the first load of a tab a new adapter is attached through UiHelper; later reloads swap
	 * the contents of the existing adapter in place. A null list, as for a result that belongs to
	 * another tab, does nothing.
	 */
	private void updateList(ListView list, List<Trip> orders) {
		if (list != null) {
			@SuppressWarnings("unchecked")
			ArrayAdapter<Trip> adapter = (ArrayAdapter<Trip>) list.getAdapter();
			if (adapter == null) {
				ArrayAdapter<Trip> newAdapter = createAdapter(orders);
				UiHelper.bindListAdapter(list, newAdapter);
			} else {
				// Save the offset from the top
				int top = list.getFirstVisiblePosition();
				// getChildAt(0) is null when no row is laid out, so the offset then defaults to 0.
				int offset = list.getChildAt(0) == null ? 0 : list.getChildAt(0).getTop();
				// Top offsets of the visible orders, used to keep an order in place after reloading
				final LinkedHashMap<Integer, Integer> topsById = new LinkedHashMap<Integer, Integer>();
				int first = list.getFirstVisiblePosition();
				int last = list.getLastVisiblePosition();
				// Both positions are -1 when nothing is laid out. The map is filled in screen
				// order from first up to, but not including, last.
				if (first > -1 && last > -1) {
					for (int x = first; x < last; ++x) {
						topsById.put(adapter.getItem(x).getId(), list.getChildAt(x - first).getTop());
					}
				}
				// With notify-on-change off, clear and the adds fire no updates; the ListView sees
				// the single notifyDataSetChanged.
				adapter.clear();
				for (Trip a : orders) {
					adapter.add(a);
				}
				adapter.notifyDataSetChanged();
				// Walks the saved ids top to bottom and anchors the first one still present at its
				// old pixel top, even if its index moved. E.g. an order at index 4, top 120, that
				// becomes index 6 after a new order arrives above it is shown at index 6, top 120.
				// The return skips the plain position restore below.
				if (!topsById.isEmpty() && !orders.isEmpty()) {
					for (final int id : topsById.keySet()) {
						for (int i = 0; i < adapter.getCount(); ++i) {
							if (adapter.getItem(i).getId() == id) {
								final int position = i;
								list.post(new Runnable() { // post is used to execute the code after the list items are populated in the
															// list view

									public void run() {
										list.setSelectionFromTop(position, topsById.get(id));
									}
								});
								return;
							}
						}
					}
				}
				// Restore previous position
				list.setSelectionFromTop(top, offset);
			}
		}
	}

	/**
	 * Counts as changed when the loaded list is longer than what is shown, or has the same
	 * non-zero length with any item unequal at the same index. A shorter list counts as unchanged:
	 * 3 shown and 4 loaded gives true, 4 shown and 3 loaded gives false. A null adapter or list
	 * gives false.
	 */
	@SuppressWarnings("unchecked")
	private boolean isListChanged(ArrayAdapter<Trip> adapter, List<Trip> orders) {
		if (adapter == null || orders == null) {
			return false;
		}
		boolean changed = false;
		if (orders.size() > adapter.getCount()) {
			changed = true;
		} else if (orders.size() == adapter.getCount() && orders.size() > 0) {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (!adapter.getItem(i).equals(orders.get(i))) {
					return true;
				}
			}
		}
		return changed;
	}

	/**
	 * runCommand gets the inverse of autoRefresh, so the first load of a tab passes true and
	 * background reloads pass false.
	 */
	private void loadAllOrders(boolean autoRefresh) {
		if (task != null) {
			task.cancel(false);
			task = null;
		}

		task = new PagedOrdersTask(getDriverService(), null, 0, autoRefresh);
		runCommand(task, !autoRefresh).execute();
	}

	/**
	 * Maps a pager position to its list; positions outside 0–3 give null, which callers treat as
	 * nothing to load.
	 */
	private ListView getOrdersList(int tabId) {
		ListView list = null;
		switch (tabId) {
		case 0:
			list = (ListView) findViewById(R.id.all_orders_list);
			break;

		case 1:
			list = (ListView) findViewById(R.id.near_orders_list);
			break;

		case 2:
			list = (ListView) findViewById(R.id.for_orders_list);
			break;

		case 3:
			list = (ListView) findViewById(R.id.adv_orders_list);
			break;

		default:
			break;
		}
		return list;
	}

	private void loadForOrders(boolean autoRefresh) {
		if (task != null) {
			task.cancel(false);
			task = null;
		}
		task = new HistoryTask(getDriverService(), null, autoRefresh);
		runCommand(task, !autoRefresh).execute();
	}

	private void loadNearOrders(boolean autoRefresh) {
		if (task != null) {
			task.cancel(false);
			task = null;
		}
		task = new FavoritesTask(getDriverService(), null, autoRefresh);
		runCommand(task, !autoRefresh).execute();
	}

	private void loadAdvOrders(boolean autoRefresh) {
		if (task != null) {
			task.cancel(false);
			task = null;
		}
		task = new OrderListTask(getDriverService(), null, autoRefresh);
		runCommand(task, !autoRefresh).execute();
	}

	/**
	 * Removing both pending runnables first keeps a single load chain running. autoRefresh is true
	 * only when the list already has an adapter, so a tab just cleared by onPageSelected loads as
	 * a first load.
	 */
	private Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(loadRunnable);
			handler.removeCallbacks(refreshRunnable);
			ListView list = getOrdersList(pager.getCurrentItem());
			if (list != null) {
				boolean autoRefresh = list.getAdapter() != null;
				// Tab order must match getOrdersList, the pager titles and handleCommandResult: 0
				// PagedOrdersTask, 1 FavoritesTask, 2 HistoryTask, 3 OrderListTask.
				switch (pager.getCurrentItem()) {
				case 0:
					loadAllOrders(autoRefresh);
					break;
				case 1:
					loadNearOrders(autoRefresh);
					break;
				case 2:
					loadForOrders(autoRefresh);
					break;
				case 3:
					loadAdvOrders(autoRefresh);
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Starts a background reload only when currentCommand is null or finished; otherwise it checks
	 * again in 5 s, so requests do not overlap.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			if (currentCommand == null || currentCommand.isFinished()) {
				switch (pager.getCurrentItem()) {
				case 0:
					loadAllOrders(true);
					break;
				case 1:
					loadNearOrders(true);
					break;
				case 2:
					loadForOrders(true);
					break;
				case 3:
					loadAdvOrders(true);
					break;
				default:
					break;
				}
			} else {
				handler.postDelayed(refreshRunnable, 5000);
			}
		}
	};

	/**
	 * Stays -1 until the first list result is handled, which suppresses the alert for that result;
	 * afterwards it holds the size of the last result, or 0 when it was null.
	 */
	private int lastCount = -1;

	@SuppressWarnings("unchecked")
	@Override
	protected boolean handleCommandResult(ApiTask cmd, PassengerOrder locationInfo) {
		// Each handled list result schedules a new refresh below, so any pending one is dropped
		// first to avoid running two.
		handler.removeCallbacks(refreshRunnable);
		boolean r = false;
		if (resumed) {
			if (cmd instanceof PagedOrdersTask || cmd instanceof FavoritesTask || cmd instanceof HistoryTask || cmd instanceof OrderListTask
					|| cmd instanceof DefaultListTask) {
				r = true;
				List<Trip> orders = null;
				ListView list = null;
				// A result is used only if its type matches the tab currently shown. A late result
				// from a tab the user left leaves orders and list null, so nothing is redrawn, but
				// the result is still consumed and polling continues. DefaultListTask results are
				// accepted but matched to no list.
				if (cmd instanceof PagedOrdersTask && pager.getCurrentItem() == 0) {
					PagedOrdersTask pagedOrders = (PagedOrdersTask) cmd;
					list = (ListView) findViewById(R.id.all_orders_list);
					orders = pagedOrders.getResults();
				}
				if (cmd instanceof FavoritesTask && pager.getCurrentItem() == 1) {
					FavoritesTask m = (FavoritesTask) cmd;
					list = (ListView) findViewById(R.id.near_orders_list);
					orders = m.getEntries();
				}
				if (cmd instanceof HistoryTask && pager.getCurrentItem() == 2) {
					HistoryTask m = (HistoryTask) cmd;
					list = (ListView) findViewById(R.id.for_orders_list);
					orders = m.getRecords();
				}
				if (cmd instanceof OrderListTask && pager.getCurrentItem() == 3) {
					OrderListTask m = (OrderListTask) cmd;
					list = (ListView) findViewById(R.id.adv_orders_list);
					orders = m.getItems();
				}
				// Requires the list to already have an adapter, so the first load of a tab never
				// alerts.
				boolean notify = orders != null
						&& list != null
						&& list.getAdapter() != null
						&& isListChanged((ArrayAdapter<Trip>) list.getAdapter(), orders);
				if (lastCount > -1 && notify) {
					getDriverService().vibrateAndPlayAlert();
				}
				lastCount = orders != null ? orders.size() : 0;
				task = null;
				// Exceptions from updateList are printed and swallowed so the refresh below is
				// still scheduled.
				try {
					updateList(list, orders);
				} catch (Exception f) {
					f.printStackTrace();
				}
				handler.postDelayed(refreshRunnable, 5000);
			} else {
				r = super.handleCommandResult(cmd, locationInfo);
			}
		} else {
			r = super.handleCommandResult(cmd, locationInfo);
		}
		return r;
	}

	@Override
	public void onCancelled(ApiTask cmd) {
		super.onCancelled(cmd);
		// Rescheduling after a cancelled request keeps polling alive while the screen is in front.
		if (resumed) {
			handler.postDelayed(refreshRunnable, 5000);
		}
	}

	@Override
	protected boolean isServiceRequired() {
		return isServiceBound();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If super.onCreate left the activity finishing, the layout and listeners are skipped.
		if (!isFinishing()) {
			setContentView(R.layout.orders_activity);

			pager = (ViewPager) findViewById(R.id.pager);

			final View tab0 = findViewById(R.id.tab0);
			final View tab1 = findViewById(R.id.tab1);
			final View tab2 = findViewById(R.id.tab2);
			final View tab3 = findViewById(R.id.tab3);

			// One listener serves all four lists. A tap does nothing but show a toast unless the
			// driver service's current state is ready for orders.
			final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> list, View view, int position, long id) {
					if (getDriverService().getCurrentState().isReadyForOrders()) {
						Trip order = (Trip) list.getAdapter().getItem(position);
						if (order != null && order.getCallState() == 1) {
							Toast.makeText(OrdersActivity.this, getString(R.string.orderBlockedForAutoAccept), Toast.LENGTH_SHORT).show();
							return;
						}
						getDriverService().setSelectedOrder(order);
						startActivity(new Intent(OrdersActivity.this, TakeOrderActivity.class));
					} else {
						Toast.makeText(OrdersActivity.this, getString(R.string.youNeedToBeOnlineToTakeOrder), Toast.LENGTH_LONG).show();
					}
				}
			};

			ListView nearList = (ListView) findViewById(R.id.near_orders_list);
			nearList.setOnItemClickListener(listener);
			ListView advList = (ListView) findViewById(R.id.adv_orders_list);
			advList.setOnItemClickListener(listener);
			ListView allList = (ListView) findViewById(R.id.all_orders_list);
			allList.setOnItemClickListener(listener);
			ListView forList = (ListView) findViewById(R.id.for_orders_list);
			forList.setOnItemClickListener(listener);

			// Four fixed pages whose views are tab0 to tab3 from the activity layout.
			// instantiateItem detaches a tab from its current parent before adding it, since a
			// view can have only one parent. destroyItem leaves the view attached, and
			// isViewFromObject compares by identity.
			pager.setAdapter(new PagerAdapter() {
				@Override
				public CharSequence getPageTitle(int position) {
					CharSequence title = null;
					switch (position) {
					case 0:
						title = getString(R.string.allOrders);
						break;
					case 1:
						title = getString(R.string.nearestOrders);
						break;
					case 2:
						title = getString(R.string.forOrders);
						break;
					case 3:
						title = getString(R.string.advancedOrders);
						break;
					}
					return title;
				}

				@Override
				public int getCount() {
					return 4;
				}

				@Override
				public Object instantiateItem(ViewGroup container, int position) {
					View v = null;
					switch (position) {
					case 0:
						if (tab0.getParent() != null) {
							((ViewGroup) tab0.getParent()).removeView(tab0);
						}
						container.addView(tab0);
						v = tab0;
						break;
					case 1:
						if (tab1.getParent() != null) {
							((ViewGroup) tab1.getParent()).removeView(tab1);
						}
						container.addView(tab1);
						v = tab1;
						break;
					case 2:
						if (tab2.getParent() != null) {
							((ViewGroup) tab2.getParent()).removeView(tab2);
						}
						container.addView(tab2);
						v = tab2;
						break;
					case 3:
						if (tab3.getParent() != null) {
							((ViewGroup) tab3.getParent()).removeView(tab3);
						}
						container.addView(tab3);
						v = tab3;
						break;
					}
					return v;
				}

				@Override
				public boolean isViewFromObject(View arg0, Object arg1) {
					return arg0 == arg1;
				}

				@Override
				public void destroyItem(ViewGroup container, int position, Object object) {
				}
			});

			if (savedInstanceState != null) {
				// Restores the tab saved under the same key in onSaveInstanceState.
				pager.setCurrentItem(savedInstanceState.getInt("current_tab"));
			}

			pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					// Dropping the adapter clears stale rows and makes loadRunnable treat the tab
					// as a first load. The 1 s delay, with pending runnables removed, means quick
					// swipes through tabs start only one request.
					handler.removeCallbacks(loadRunnable);
					handler.removeCallbacks(refreshRunnable);
					ListView list = getOrdersList(position);
					if (list != null) {
						list.setAdapter(null);
						handler.postDelayed(loadRunnable, 1000);
					}

				}

			});
			PagerTabStrip ts = (PagerTabStrip) findViewById(R.id.tab_strip);
			ts.setDrawFullUnderline(false);
			ts.setTabIndicatorColorResource(R.color.PagerTabStrip_TabIndicatorColor);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		getDriverApp().setActive(false);
		if (task != null) {
			// Cancels with interruption allowed and removes posted runnables, so nothing is polled
			// while paused.
			task.cancel(true);
		}
		handler.removeCallbacks(refreshRunnable);
		handler.removeCallbacks(loadRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isFinishing()) {
			getDriverApp().setActive(true);
			// Clears duplicates, then loads the current tab one second after resuming.
			handler.removeCallbacks(loadRunnable);
			handler.removeCallbacks(refreshRunnable);
			handler.postDelayed(loadRunnable, 1000);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("current_tab", pager.getCurrentItem());
	}
}
