/*
 * Activity that shows a list of account statistics received as text from the driver service and
 * lets the user run balance, bonus, card payment and car photo operations from that list. Each
 * resume starts a TextResponseTask, and its result is parsed by showStatistics into list rows. Row
 * buttons open dialogs that check user input and start request tasks through startCommand. Every
 * task result arrives in handleCommandResult, which either refetches the statistics after a money
 * or bonus operation or moves on to the next step: a priority purchase confirmation, the card
 * selection dialog, or the payment page in AcquiringActivity.
 */
package org.quavilia.taxi42.taxi.passenger.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.model.Account;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.R;
import org.quavilia.taxi42.taxi.passenger.request.ApiTask;
import org.quavilia.taxi42.taxi.passenger.request.DistanceTask;
import org.quavilia.taxi42.taxi.passenger.request.ItemListTask;
import org.quavilia.taxi42.taxi.passenger.request.KeyedTask;
import org.quavilia.taxi42.taxi.passenger.request.NamedIntTask;
import org.quavilia.taxi42.taxi.passenger.request.PriorityInfoTask;
import org.quavilia.taxi42.taxi.passenger.request.RedirectTask;
import org.quavilia.taxi42.taxi.passenger.request.SummaryTask;
import org.quavilia.taxi42.taxi.passenger.request.TextResponseTask;

public class StatisticsActivity extends BaseActivity
{
	/**
	 * Set in onCreate, so showStatistics can only run after onCreate has finished.
	 */
	private ListView statsList;

	/**
	 * Parses the '|'-separated statistics text into rows with "header", "text" and an optional
	 * "ops" key. Null or empty text leaves the current list unchanged.
	 */
	private void showStatistics(String text)
	{
		if ( (text == null) || text.isEmpty() )
			return;
		
		String [] lines = text.split("\\|");
		if ( lines.length == 0 )
			return;
		
		final List<Map<String, String>> data = new ArrayList<Map<String,String>>();
		for ( String line : lines )
		{
			// The line is split at its first colon only, so the value may contain further colons:
			// "Time: 10:30" gives header "Time" and text "10:30". Lines with no colon, or with the
			// colon as the last character (such as "Empty:"), produce no row.
			int idx = line.indexOf(":");
			if ( (idx == -1) || (idx == line.length()-1) )
				continue;
			
			// Example: "balance-x#Balance : 100" gives key "balance-x#Balance" after trimming.
			// Text after the first '#' becomes the header "Balance", text before it becomes ops
			// "balance-x", and the value becomes "100".
			String [] words = new String[] { 
					line.substring(0, idx), 
					line.substring(idx+1) };

			Map<String, String> sa = new HashMap<String, String>();
			String key = words[0].trim();
			if ( key.indexOf('#') != -1 )
			{
				sa.put("header", key.substring(key.indexOf('#')+1));
				sa.put("ops", key.substring(0, key.indexOf('#')));
			}
			else
				sa.put("header", key);
			
			sa.put("text", words[1].trim());
			data.add(sa);
			
			// The state is read once for each adapter, and the getView override below uses it for
			// the bonus balance check.
			final PassengerOrder order = getDriverService().getCurrentState();
			// The adapter wraps the shared data list, so the adapter set on the last pass shows
			// every row collected so far.
			SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.statistics_list_item,
					new String[] { "header", "text" }, 
					new int[] { R.id.header, R.id.text })
			{
				// Adds to each row its operations panel, driven by the row's "ops" string.
				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
					convertView = super.getView(position, convertView, parent);
					if ( convertView == null )
						return convertView;
					
					LinearLayout ll = (LinearLayout)convertView.findViewById(R.id.ops);
					// Rows are recycled, so the panel is hidden first. Otherwise a row without ops
					// could still show a panel left over from an earlier row.
					ll.setVisibility(View.GONE);
					@SuppressWarnings("unchecked")
					Map<String, String> map = (Map<String, String>)getItem(position);
					if ( map == null )
						return convertView;
					
					final String ops = map.get("ops");
					if ( (ops == null) || ops.isEmpty() )
						return convertView;
					
					// The panel is shown for "balance" and "carphoto" rows, and for "bonuses" rows
					// only while the bonus balance is above zero. A row with a zero bonus balance
					// therefore offers no bonus button.
					if ( ops.startsWith("balance") || (ops.startsWith("bonuses") && (order.getBonusBalance() > 0)) ||
							ops.startsWith("carphoto") )
						ll.setVisibility(View.VISIBLE);
					
					Button btn = (Button)ll.findViewById(R.id.ops_button);
					// The listener is attached even when the panel stays hidden. The same prefix
					// checks pick the action, and a balance row also passes whether its ops string
					// contains "no-comission-periods".
					btn.setOnClickListener(new android.view.View.OnClickListener()
					{
						public void onClick(View v)
						{
							if ( ops.startsWith("balance") )
								showBalanceDialog(ops.contains("no-comission-periods"));
							else if ( ops.startsWith("bonuses") )
								showBonusesDialog();
							else if (ops.startsWith("carphoto") )
								openTakePhoto();
						}
					});
					
					return convertView;
				}
			};
			
			statsList.setAdapter(adapter);

		}
	}

	/**
	 * Does nothing on a device without a camera. If the permission is already held it opens
	 * TakePhotoActivity; otherwise it asks for the permission, and the answer is handled in
	 * onRequestPermissionsResult.
	 */
	private void openTakePhoto()
	{
		if ( ! TakePhotoActivity.hasCamera(this) )
			return;
		
		if ( getDriverApp().hasCameraPermission() )
			startActivity(new Intent(this, TakePhotoActivity.class));
		else
		{
			// The request code must match the case in onRequestPermissionsResult, or the answer is
			// ignored.
			requestPermissions(
                    new String[]{Manifest.permission.CAMERA},
                    9002);
		}
	}

	/**
	 * Builds the balance menu dialog with three entries: card payment, transfer to another driver,
	 * and a commission periods screen that is shown only when btnOn is true. Nothing happens while
	 * the service is unbound.
	 */
	private void showBalanceDialog(boolean btnOn)
	{
		if ( ! this.isServiceBound() )
			return;

		final Dialog balanceDialog = new Dialog(this);
		balanceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		balanceDialog.setContentView(R.layout.balance_operations_dialog);

		TextView cardText = (TextView)balanceDialog.findViewById(R.id.bops_card);
		cardText.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				balanceDialog.dismiss();
				// Card payment is refused below Android 4.4 with a toast. On newer versions
				// ItemListTask fetches the saved cards, and its result opens the card dialog in
				// handleCommandResult.
				if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
					Toast.makeText(StatisticsActivity.this, "Для работы с банковскими картами необходима версия Android 4.4 или выше", 
							Toast.LENGTH_LONG).show();
				else
				{
					ItemListTask ilt = new ItemListTask(getDriverService(), null);
					startCommand(ilt).execute();
				}
			}
		});
		
		TextView driverText = (TextView)balanceDialog.findViewById(R.id.bops_driver);
		driverText.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				balanceDialog.dismiss();
				
				// The balance read here is the limit that the OK handler checks the transfer sum
				// against.
				final PassengerOrder order = getDriverService().getCurrentState();
				final Dialog dialog = new Dialog(StatisticsActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.transfer_money_dialog);
				
				Button okButton = (Button)dialog.findViewById(R.id.trans_ok_button);
				Button cancelButton = (Button)dialog.findViewById(R.id.transf_cancel_button);

				// The checks run in order: recipient call sign present, sum present, sum an
				// integer, sum not above the balance, sum above zero. With a balance of 150,
				// "200", "0" and "abc" are each rejected, while "50" sends NamedIntTask with 50.
				okButton.setOnClickListener(new android.view.View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						TextView callName = (TextView)dialog.findViewById(R.id.transf_call_name);
						TextView transfSum = (TextView)dialog.findViewById(R.id.transf_sum);
	
						CharSequence callNameText = callName.getText();
						if ( (callNameText == null) || "".equals(callName.getText().toString()) )
						{
							Toast.makeText(StatisticsActivity.this, "Позывной получателя не указан", Toast.LENGTH_SHORT).show();
							return;
						}
						
						CharSequence summa = transfSum.getText();
						if ( (summa == null) || "".equals(transfSum.getText().toString()) )
						{
							Toast.makeText(StatisticsActivity.this, "Сумма перевода не указана", Toast.LENGTH_SHORT).show();
							return;
						}
						
						int sum = 0;
						try
						{
							sum = Integer.parseInt(summa.toString());
						}
						catch (Exception ex)
						{
							Toast.makeText(StatisticsActivity.this, "Введена некорректная сумма", Toast.LENGTH_SHORT).show();
							return;
						}
						
						if ( sum > order.getBalance() )
						{
							Toast.makeText(StatisticsActivity.this, "Сумма не может быть больше "+order.getBalance()+"руб", 
									Toast.LENGTH_SHORT).show();
							return;
						}
						
						if ( sum <= 0 )
						{
							Toast.makeText(StatisticsActivity.this, "Сумма должна быть больше нуля",
									Toast.LENGTH_SHORT).show();
							return;
						}
						
						// The dialog closes only once every check has passed, so after a rejected
						// value the user can correct it in the same dialog.
						dialog.dismiss();
						
						NamedIntTask nit = new NamedIntTask(getDriverService(), null, callNameText.toString(), sum);
						startCommand(nit).execute();
					}
				});

				cancelButton.setOnClickListener(new android.view.View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});

				dialog.show();
			}
		});
		
		// The commission entry is hidden by default, and its click handler is attached only when
		// it is shown.
		TextView commistionText = (TextView)balanceDialog.findViewById(R.id.bops_comission_periods);
		commistionText.setVisibility(View.GONE);
		if ( btnOn )
		{
			commistionText.setVisibility(View.VISIBLE);
			commistionText.setOnClickListener(new android.view.View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					balanceDialog.dismiss();
					startActivity(new Intent(StatisticsActivity.this, DriverComissionPeriodsActivity.class));
				}
			});
		}
		
		PassengerOrder order = getDriverService().getCurrentState();
		// Transfers are offered only when a state exists and its balance is above zero.
		driverText.setEnabled( (order != null) && (order.getBalance() > 0) );
		
		balanceDialog.show();
	}

	/**
	 * Builds the bonus menu with three entries: convert bonuses to the bill, buy priority, or give
	 * bonuses to another driver. Each entry closes the menu before it acts.
	 */
	private void showBonusesDialog()
	{
		if ( !this.isServiceBound() )
			return;

		final Dialog bonusesDialog = new Dialog(this);
		bonusesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		bonusesDialog.setContentView(R.layout.bonuses_operations_dialog);

		TextView billText = (TextView)bonusesDialog.findViewById(R.id.bops_bill);
		TextView priorityText = (TextView)bonusesDialog.findViewById(R.id.bops_priority);
		TextView driverPassenger = (TextView)bonusesDialog.findViewById(R.id.bops_driver);
		
		billText.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final PassengerOrder order = getDriverService().getCurrentState();

				bonusesDialog.dismiss();

				final Dialog dialog = new Dialog(StatisticsActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.bonuses_to_bill_dialog);

				Button okButton = (Button)dialog.findViewById(R.id.btb_ok_button);
				Button cancelButton = (Button)dialog.findViewById(R.id.btb_cancel_button);

				cancelButton.setOnClickListener(new android.view.View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});

				// Checks that the count is present, is an integer, is above zero and does not
				// exceed the bonus balance read when the dialog opened, then sends DistanceTask
				// with that count.
				okButton.setOnClickListener(new android.view.View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						EditText btbSum = (EditText)dialog.findViewById(R.id.btb_sum);

						CharSequence summa = btbSum.getText();
						if ( (summa == null) || summa.toString().equals("") )
						{
							Toast.makeText(StatisticsActivity.this, "Количество бонусов не указано", Toast.LENGTH_SHORT).show();
							return;
						}

						int count = 0;
						try
						{
							count = Integer.parseInt(summa.toString());
						}
						catch (Exception ex)
						{
							Toast.makeText(StatisticsActivity.this, "Количество бонусов указано не верно", Toast.LENGTH_SHORT).show();
							return;
						}

						if ( count <= 0 )
						{
							Toast.makeText(StatisticsActivity.this, "Количество бонусов должно быть больше нуля", Toast.LENGTH_SHORT).show();
							return;
						}

						if ( count > order.getBonusBalance() )
						{
							Toast.makeText(StatisticsActivity.this, "Количество бонусов не должно превышать " + order.getBonusBalance(),
								Toast.LENGTH_SHORT).show();
							return;
						}

						dialog.dismiss();

						DistanceTask dt = new DistanceTask(getDriverService(), null, count);
						startCommand(dt).execute();
					}
				});
				dialog.show();
			}
		});
		
		priorityText.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				bonusesDialog.dismiss();
				// The result is a PriorityInfoTask handled in handleCommandResult, which decides
				// whether the purchase can be offered.
				PriorityInfoTask pit = new PriorityInfoTask(getDriverService(), "Запрос информации о покупке приоритета");
				startCommand(pit).execute();
			}
		});
		
		driverPassenger.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final PassengerOrder order = getDriverService().getCurrentState();

				bonusesDialog.dismiss();

				final Dialog dialog = new Dialog(StatisticsActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.bonuses_to_driver_dialog);

				Button okButton = (Button)dialog.findViewById(R.id.trans_ok_button);
				Button cancelButton = (Button)dialog.findViewById(R.id.transf_cancel_button);
				cancelButton.setOnClickListener(new android.view.View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});

				// Uses the same order of checks as the money transfer and sends KeyedTask with the
				// recipient call sign and the bonus count.
				okButton.setOnClickListener(new android.view.View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						TextView callName = (TextView)dialog.findViewById(R.id.transf_call_name);
						TextView transfCount = (TextView)dialog.findViewById(R.id.transf_sum);

						CharSequence callNameText = callName.getText();
						if ( (callNameText == null) || "".equals(callName.getText().toString()) )
						{
							Toast.makeText(StatisticsActivity.this, "Позывной получателя не указан", Toast.LENGTH_SHORT).show();
							return;
						}

						CharSequence count = transfCount.getText();
						if ( (count == null) || "".equals(transfCount.getText().toString()) )
						{
							Toast.makeText(StatisticsActivity.this, "Количество бонусов не указано", Toast.LENGTH_SHORT).show();
							return;
						}

						int cnt = 0;
						try
						{
							cnt = Integer.parseInt(count.toString());
						}
						catch (Exception ex)
						{
							Toast.makeText(StatisticsActivity.this, "Введено некорректное количество бонусов", Toast.LENGTH_SHORT).show();
							return;
						}

						if ( cnt > order.getBonusBalance() )
						{
							Toast.makeText(StatisticsActivity.this, "Количество бонусов не может быть больше " + order.getBonusBalance(),
								Toast.LENGTH_SHORT).show();
							return;
						}

						if ( cnt <= 0 )
						{
							Toast.makeText(StatisticsActivity.this, "Количество бонусов должно быть больше нуля", Toast.LENGTH_SHORT).show();
							return;
						}

						dialog.dismiss();

						KeyedTask dt = new KeyedTask(getDriverService(), null, callNameText.toString(), cnt);
						startCommand(dt).execute();
					}
				});
				dialog.show();
			}
		});
		
		bonusesDialog.show();
	}

	/**
	 * The service counts as required exactly when it is already bound.
	 */
	@Override
	protected boolean isServiceRequired()
	{
		return isServiceBound();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.statistics_activity);

		statsList = (ListView)findViewById(R.id.stats_list);
	}

	@Override
	protected boolean handleCommandResult(ApiTask task, PassengerOrder result)
	{
		// Results that arrive while the activity is not resumed are passed to the base class
		// without any dialogs or follow-up requests.
		if ( ! resumed )
			return super.handleCommandResult(task, result);

		// After these four operation tasks the account has changed, so the statistics text is
		// fetched again to redraw the list.
		if ((task instanceof NamedIntTask) || (task instanceof DistanceTask)
				|| (task instanceof SummaryTask) || (task instanceof KeyedTask))
		{
			startCommand(new TextResponseTask(getDriverService(), null)).execute();
		}
		else if ( task instanceof TextResponseTask )
			showStatistics(((TextResponseTask)task).getText());
		else if ( task instanceof PriorityInfoTask )
		{
			PriorityInfoTask pit = (PriorityInfoTask)task; 
		
			PassengerOrder order = getDriverService().getCurrentState();
			// If the priority price is above the current bonus balance, a toast is shown and no
			// purchase dialog appears. For example, a price of 300 against 200 bonuses stops here.
			if ( pit.getPriorityBuyPrice() > order.getBonusBalance() )
			{
				Toast.makeText(this, "На вашем счету недостаточно бонусов для покупки приоритета", Toast.LENGTH_SHORT).show();
				return super.handleCommandResult(task, result);
			}
			
			final Dialog dialog = UiHelper.showYesNoDialog(this, "Покупка приоритета", 
					"Приоритет: "+pit.getPriority()+"\nДлительность действия (дней): "+pit.getPriorityBuyDays() +
					"\nСтоимость (бонусов): "+pit.getPriorityBuyPrice()+
					"\nНачало действия: "+pit.getPriorityStarts()+
					"\n\nКупить?", "Купить", "Отмена");
			Button yes = (Button)dialog.findViewById(R.id.yes_button);
			yes.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
					// Confirming sends SummaryTask, and its result then triggers a statistics
					// refresh through the branch above.
					startCommand(new SummaryTask(getDriverService(), null)).execute();
				}
			});
			Button no = (Button)dialog.findViewById(R.id.no_button);
			no.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		else if ( task instanceof ItemListTask )
		{
			// Opens the card payment dialog, listing the accounts returned by ItemListTask.
			final List<Account> accounts = ((ItemListTask)task).getAccounts();
			
			final Dialog dialog = new Dialog(StatisticsActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.acquiring_dialog);

			Button ok = (Button)dialog.findViewById(R.id.acq_button_apply);
			Button cancel = (Button)dialog.findViewById(R.id.acq_button_cancel);
			final EditText amount = (EditText)dialog.findViewById(R.id.amount);
			final RadioGroup radioGroup = (RadioGroup)dialog.findViewById(R.id.cards_radioGroup);
			
			ok.setOnClickListener(new android.view.View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A value that cannot be parsed leaves the amount at 0.0, which the check
					// below then rejects.
					double amnt = 0.0;
					
					try 
					{ 
						amnt = Double.parseDouble(amount.getText().toString()); 
					}
					catch (Exception ex) 
					{ 
						// ok, zero
					}
					
					if ( amnt <= 0.0 )
					{
						Toast.makeText(StatisticsActivity.this, "Введена некорректная сумма", Toast.LENGTH_SHORT).show();
						return;
					}

					int id = radioGroup.getCheckedRadioButtonId();
					String acId = null;
					// Each radio button's id is its index in accounts, so the checked id selects
					// the account directly. The no-binding choice sends a null account id.
					if ( id != R.id.no_binding_button )
						acId = accounts.get(id).getId();
					
					dialog.dismiss();
					
					RedirectTask rt = new RedirectTask(getDriverService(), null, acId, amnt);
					startCommand(rt).execute();
				}
			});
			cancel.setOnClickListener(new android.view.View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});

			if ( (accounts != null) && !accounts.isEmpty() )
			{
				for ( int i = 0; i < accounts.size(); i++ )
				{
					RadioButton rb = new RadioButton(this);
					rb.setText(accounts.get(i).getTitle()+", "+accounts.get(i).getDetails());
					// Using the index as the view id is what makes accounts.get(id) in the OK
					// handler select the matching account.
					rb.setId(i);
					radioGroup.addView(rb);
				}
			}
			
			dialog.show();
		}
		else if ( task instanceof RedirectTask )
		{
			RedirectTask rdt = (RedirectTask)task;
			// AcquiringActivity is opened only when a redirect URL came back. The four extras are
			// passed through unchanged.
			if ( (rdt.getRurl() != null) && !rdt.getRurl().isEmpty() )
			{
				Intent intent = new Intent(this, AcquiringActivity.class);
				intent.putExtra("rurl", rdt.getRurl());
				intent.putExtra("pareq", rdt.getPareq());
				intent.putExtra("termurl", rdt.getTermUrl());
				intent.putExtra("uid", rdt.getUid());

				startActivity(intent);
			}
		}

		return super.handleCommandResult(task, result);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A finishing activity starts no request.
		if ( this.isFinishing() )
			return;

		// The statistics are fetched on every resume, so the list is up to date after returning
		// from the photo, payment or commission screens.
		startCommand(new TextResponseTask(getDriverService(), null)).execute();
	}

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only the camera request made by openTakePhoto is handled here.
        switch (requestCode) {
            case 9002: {
                // An answer with any other number of results, such as an empty array, does
                // nothing.
                if (grantResults.length == 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startActivity(new Intent(this, TakePhotoActivity.class));
                    } else {
                        // On denial, a message dialog explains that the car photo cannot be taken
                        // until camera access is allowed. Its dismiss listener does nothing.
                        UiHelper.showMessageDialog(this, "Запрет камеры",
                                "Вы запретили приложению использование камеры. Получение и отправка " +
                                        "фотографии автомобиля возможны после снятия запрета.",
                                new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(final DialogInterface dialogInterface) {
                                        
                                    }}).show();
                    }
                }
            }
        }
    }
}
