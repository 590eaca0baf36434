/*
 * Shows the driver's saved directions in a list, with the current direction (if any) pinned first
 * and the rest sorted by town and street. Tapping an item opens an operations dialog to select,
 * deselect, edit or delete it, and the new-direction button opens an empty DirectionDialog.
 * Selecting sends a ParamsTask and deselecting sends a FlagTask through startCommand.
 * handleCommandResult closes the activity when a ParamsTask result arrives, or a FlagTask result
 * whose flag is true. reloadDirections rebuilds the list from getDriverApp() on every resume and
 * after adds, edits and deletes.
 */
package org.quavilia.taxi42.taxi.passenger.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.quavilia.taxi42.taxi.passenger.Direction;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.R;
import org.quavilia.taxi42.taxi.passenger.request.ApiTask;
import org.quavilia.taxi42.taxi.passenger.request.FlagTask;
import org.quavilia.taxi42.taxi.passenger.request.ParamsTask;

public class DirectionsActivity extends DriverStatusActivity {

	private ListView listView;
	private Button newDirectionButton;

	/**
	 * Rebuilds the adapter and item-click handling from scratch; the list returned by
	 * getDirections() is removed from, sorted and inserted into directly rather than through a
	 * separate list.
	 */
	private void reloadDirections() {
		final List<Direction> list = getDriverApp().getDirections();
		Direction selectedDirection = null;
		if (getDriverApp().hasCurrentDirection()) {
			selectedDirection = getDriverApp().getCurrentDirection();
		}
		// The selected direction is kept at the top of the sorted list
		if (selectedDirection != null) {
			// Taking the selected item out before sorting lets it be put back at index 0
			// afterwards; List.remove(Object) finds it through Direction.equals.
			list.remove(selectedDirection);
		}

		Collections.sort(list, new Comparator<Direction>() {

			@Override
			public int compare(Direction object1, Direction object2) {
				// Orders by the concatenated town and street, e.g. "A"+"Main" = "AMain" sorts
				// before "A"+"Oak" = "AOak"; when either direction, or the first one's town or
				// street, is null, the pair counts as equal.
				return (object1 == null || object2 == null
						|| object1.getTown() == null || object1.getStreet() == null) ? 0
						: (object1.getTown() + object1.getStreet()).compareTo(object2.getTown()
								+ object2.getStreet());
			}
		});

		if (selectedDirection != null) {
			list.add(0, selectedDirection);
		}

		ArrayAdapter<Direction> adapter = new ArrayAdapter<Direction>(this,
				R.layout.list_item_with_header, list) {

			// Looked up once when the adapter is created and reused for every row inflated by
			// getView.
			private LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The header is "town, street", with the comma only when both parts are non-empty,
			// e.g. town "X" and empty street gives "X"; the second line shows the house or
			// nothing.
			private void bindItem(View res, Direction direction) {
				if (res != null) {
					TextView header = (TextView) res.findViewById(R.id.header);
					TextView text = (TextView) res.findViewById(R.id.text);
					View checkedContainer = res
							.findViewById(R.id.checked_container);
					if (header != null && text != null) {
						// Cleared first because rows are recycled, so a null direction does not
						// leave the previous row's text behind.
						header.setText("");
						text.setText("");
						if (direction != null) {
							String h = "";
							if (direction.getTown() != null
									&& !"".equals(direction.getTown())) {
								h += direction.getTown();
							}
							if (h.length() > 0 && direction.getStreet() != null
									&& !"".equals(direction.getStreet())) {
								h += ", ";
							}
							if (direction.getStreet() != null
									&& !"".equals(direction.getStreet())) {
								h += direction.getStreet();
							}
							header.setText(h);
							text.setText(direction.getHouse() != null
									&& !"".equals(direction.getHouse()) ? direction
									.getHouse() : "");
							// The check mark is visible only on the row for the current direction.
							checkedContainer
									.setVisibility(getDriverApp()
											.isCurrentDirection(direction) ? View.VISIBLE
											: View.GONE);
						}
					}
				}
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View res = convertView;
				// Reuses the recycled row when one is passed in and inflates a new one only
				// otherwise.
				if (res == null) {
					res = inflater.inflate(R.layout.list_item_with_header,
							null, true);
				}
				bindItem(res, getItem(position));
				return res;
			}

		};

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Adapter adapter = parent.getAdapter();
				if (adapter == null) {
					return;
				}
				final Direction direction = (Direction) adapter.getItem(position);
				if (direction == null) {
					return;
				}
				LayoutInflater inflater = getLayoutInflater();
				View dialogLayout = inflater.inflate(
						R.layout.direction_operations_dialog, null);
				final Dialog operationsDialog = new Dialog(
						DirectionsActivity.this);
				operationsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				operationsDialog.setContentView(dialogLayout);

				View selectContainer = dialogLayout
						.findViewById(R.id.direction_ops_select_container);
				View deselectContainer = dialogLayout
						.findViewById(R.id.direction_ops_deselect_container);
				// Exactly one of select and deselect is shown: deselect for the current direction,
				// select for any other.
				selectContainer.setVisibility(direction
						.equals(getDriverApp().getCurrentDirection()) ? View.GONE
						: View.VISIBLE);
				deselectContainer.setVisibility(direction
						.equals(getDriverApp().getCurrentDirection()) ? View.VISIBLE : View.GONE);

				// Both the containers, which carry the click listeners, and the inner buttons are
				// disabled unless the driver state is ready for orders.
				selectContainer.setEnabled(getDriverService()
						.getCurrentState().isReadyForOrders());
				deselectContainer.setEnabled(getDriverService()
						.getCurrentState().isReadyForOrders());
				selectContainer.findViewById(R.id.direction_ops_select)
						.setEnabled(
								getDriverService().getCurrentState()
										.isReadyForOrders());
				deselectContainer
						.findViewById(R.id.direction_ops_deselect)
						.setEnabled(
								getDriverService().getCurrentState()
										.isReadyForOrders());

				selectContainer.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						operationsDialog.dismiss();
						selectDirection(direction);
					}
				});
				deselectContainer.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						operationsDialog.dismiss();
						// Passes true as the FlagTask request; the result may then close the
						// activity in handleCommandResult.
						deselectDirection(true);
					}
				});
				dialogLayout.findViewById(R.id.direction_ops_edit)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								operationsDialog.dismiss();
								DirectionDialog dialog = new DirectionDialog(
										DirectionsActivity.this, direction) {

									@Override
									protected void onDirectionApplied(
											Direction res, boolean withSelect) {
										// Saves the edited list first, then either selects the
										// direction (whose result closes the activity) or just
										// refreshes the list on the UI thread.
										getDriverApp().saveDirections();
										if (withSelect) {
											selectDirection(res);
										} else {
											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													reloadDirections();
												}
											});
										}
									}

								};
								dialog.show();
							}
						});
				dialogLayout.findViewById(R.id.direction_ops_delete)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								operationsDialog.dismiss();
								final Dialog dialog = UiHelper
										.showYesNoDialog(
												DirectionsActivity.this,
												"Удаление направления",
												"Удалить направление?",
												"Удалить", "Отмена");
								dialog.findViewById(R.id.yes_button)
										.setOnClickListener(
												new View.OnClickListener() {

													@Override
													public void onClick(
															View v) {
														dialog.dismiss();
														// Deleting the current direction clears it locally
														// and sends a FlagTask with false before removing
														// it, then the list is rebuilt.
														if (getDriverApp()
																.isCurrentDirection(direction)) {
															getDriverApp()
																	.setCurrentDirection(null);
															deselectDirection(false);
														}
														getDriverApp()
																.removeDirection(direction);
														reloadDirections();
													}
												});
								dialog.findViewById(R.id.no_button)
										.setOnClickListener(
												new View.OnClickListener() {

													@Override
													public void onClick(
															View v) {
														dialog.dismiss();
													}
												});
								dialog.show();

							}
						});
				operationsDialog.show();
			}
		});
	}

	/**
	 * Refuses with a toast unless the driver is ready for orders; otherwise sends a ParamsTask
	 * carrying the direction, whose result finishes the activity.
	 */
	protected void selectDirection(Direction direction) {
		if (!getDriverService().getCurrentState().isReadyForOrders()) {
			Toast.makeText(
					this,
					"Для выбора направления автораздачи необходимо быть на линии и не находиться на заказе",
					Toast.LENGTH_SHORT).show();
			return;
		}
		startCommand(new ParamsTask(getDriverService(), null, direction))
				.execute();
	}

	@Override
	protected boolean handleCommandResult(ApiTask task, PassengerOrder order) {
		boolean handled = true;
		if (task instanceof ParamsTask) {
			finish();
		} else if (task instanceof FlagTask) {
			// The activity stays open when the flag is false, so the list remains on screen.
			if (((FlagTask) task).getFlag()) {
				finish();
			}
		} else {
			handled = super.handleCommandResult(task, order);
		}
		return handled;
	}

	protected void deselectDirection(boolean request) {
		startCommand(new FlagTask(getDriverService(), null, request)).execute();
	}

	@Override
	protected boolean isServiceRequired() {
		// The service counts as required only while it is already bound.
		return isServiceBound();
	}

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		// If the activity is already finishing after super.onCreate, no layout or listeners are
		// set up.
		if (!isFinishing()) {
			setContentView(R.layout.ma_directions);
			listView = (ListView) findViewById(R.id.directions_list);
			newDirectionButton = (Button) findViewById(R.id.new_direction_button);
			newDirectionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DirectionDialog dialog = new DirectionDialog(
							DirectionsActivity.this, null) {

						@Override
						protected void onDirectionApplied(Direction res,
								boolean withSelect) {
							// The new direction is added and the list reloaded before any
							// selection, so it is visible even when selection is refused.
							getDriverApp().addDirection(res);
							reloadDirections();
							if (withSelect) {
								selectDirection(res);
							}
						}

					};
					dialog.show();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isFinishing()) {
			// Reloads on each resume so edits made elsewhere and changes of current direction are
			// shown.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					reloadDirections();
				}
			});
		}
	}

}
