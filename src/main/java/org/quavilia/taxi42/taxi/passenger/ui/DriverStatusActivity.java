/*
 * Activity base that adds a status header showing the call name, balance, bonus balance, shift
 * state with pickup place, and GPS and connection indicators. setContentView looks up these views
 * once the layout is set and wires their clicks to the QR-code screen, the log screen and a state
 * dialog. Service callbacks redraw the header from the order and the service data. The state
 * dialog stores the chosen auto-accept radius and starts a LimitTask, CodeTask or BalanceListTask
 * through startCommand, whose result comes back through BaseActivity.onFinished. Because
 * isServiceRequired follows the binder, the base lifecycle finishes this activity whenever no
 * service is bound.
 */
package org.quavilia.taxi42.taxi.passenger.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.R;
import org.quavilia.taxi42.taxi.passenger.request.BalanceListTask;
import org.quavilia.taxi42.taxi.passenger.request.CodeTask;
import org.quavilia.taxi42.taxi.passenger.request.LimitTask;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class DriverStatusActivity extends BaseActivity {

    private ImageView stateImage;
    private TextView stateText;
    private TextView placeNameText;
    private ImageView gpsImage;
    private ImageView connectionImage;
    private TextView gpsText;
    private TextView connectionText;
    private TextView callNameText, balanceCaption, balanceText, bonusesCaption, bonusBalance;

    /**
     * At most one decimal, with no trailing zero: 2.0 gives "2", and 1.25 gives "1.2" under
     * DecimalFormat's default half-even rounding.
     */
    private NumberFormat distanceFormat = new DecimalFormat("#.#");

    @Override
    public void onConnectionStatus(int status) {
        if (connectionImage != null) {
            // Status 1 shows connecting, and 2 or 3 show connected; any other value leaves the
            // previous text in place.
            switch (status) {
                case 1:
                    connectionText.setText("Подключение...");
                    break;
                case 2:
                case 3:
                    connectionText.setText("Подключен");
                    break;
            }
        }
    }

    @Override
    public void onOrderUpdated(PassengerOrder order) {
        // The base call may finish the activity or open another screen, hence the isFinishing
        // check before drawing.
        super.onOrderUpdated(order);
        if (!isFinishing()) {
            // callNameText stays null until setContentView has run, so updates that arrive before
            // the layout are skipped.
            if (callNameText != null) {
                callNameText.setText(getDriverService().getCallName());

                balanceText.setText(UiHelper.priceFormat.format(order.getBalance()));
                // The bonus caption and value appear only for a positive bonus balance; zero hides
                // both.
                if(order.getBonusBalance()>0){
                	bonusesCaption.setVisibility(View.VISIBLE);
                	bonusBalance.setVisibility(View.VISIBLE);
                	bonusBalance.setText(String.valueOf(order.getBonusBalance()));
                } else {
                	bonusesCaption.setVisibility(View.GONE);
                	bonusBalance.setVisibility(View.GONE);
                }

                // Three states: idle (red, not on shift), gone (yellow, do not assign), and
                // otherwise free (green) with the auto-accept radius, e.g. 1.5 km shows "Свободен
                // (1.5км)".
                if (order.isIdle()) {
                    stateImage.setImageResource(R.drawable.red);
                    stateText.setText("Не на смене");
                    // The place label is optional in layouts, so it is null-checked.
                    if(placeNameText!=null){
	                    placeNameText.setVisibility(View.GONE);
                    }
                } else if (order.isGone()) {
                    stateImage.setImageResource(R.drawable.yellow);
                    stateText.setText("Не назначать");
                    if(placeNameText!=null){
                    	// A place id of "0" means no place. Otherwise the name comes from the
                    	// service's place map and is shown lowercased in parentheses, so "Airport"
                    	// becomes "(airport)". An unknown id or an empty name hides the label.
                    	if(order.getPlace()!=null && !"0".equals(order.getPlace()) && isServiceBound()){
                    		String placeName = getDriverService().getPlaces().get(order.getPlace());
                    		if(placeName!=null && !"".equals(placeName)){
		                    	placeNameText.setVisibility(View.VISIBLE);
		                    	placeNameText.setText("("+placeName.toLowerCase()+")");
                    		} else {
                    			placeNameText.setVisibility(View.GONE);
                    		}
                    	} else {
                    		placeNameText.setVisibility(View.GONE);
                    	}
                    }
                } else {
                    stateImage.setImageResource(R.drawable.green);
                    stateText.setText("Свободен (" + distanceFormat.format(getDriverService().getAutoAcceptDistance())+"км)");
                    if(placeNameText!=null){
                    	if(order.getPlace()!=null && !"0".equals(order.getPlace()) && isServiceBound()){
                    		String placeName = getDriverService().getPlaces().get(order.getPlace());
                    		if(placeName!=null && !"".equals(placeName)){
		                    	placeNameText.setVisibility(View.VISIBLE);
		                    	placeNameText.setText("("+placeName.toLowerCase()+")");
                    		} else {
                    			placeNameText.setVisibility(View.GONE);
                    		}
                    	} else {
                    		placeNameText.setVisibility(View.GONE);
                    	}
                    }

                }                
                Driver42aService.binder.getService().resumePoller();
                Driver42aService.binder.getService().pausePoller();

            }
        }
    }

    @Override
    public void onLocationStatus(boolean hasLocation, boolean netOnly, boolean hasGPS) {
        if (gpsImage != null) {
            // A network-only fix counts as a location but is shown in grey as temporarily
            // unavailable; with no fix at all, the satellite-search message is shown.
            if (hasLocation) {
                if (netOnly) {
                    gpsText.setTextColor(Color.GRAY);
                    gpsText.setText("Временно недоступно");
                } else {
                    gpsText.setTextColor(Color.WHITE);
                    gpsText.setText("Подключен");
                }
            } else {
                gpsText.setText("Поиск спутников...");
                gpsText.setTextColor(Color.WHITE);
            }
        }
    }

    @Override
    protected boolean isServiceRequired() {
        // Ties the base lifecycle checks to the binder: once it is cleared, onCreate, onStart,
        // onResume and onOrderUpdated finish this activity.
        return isServiceBound();
    }

    protected void hideHeader() {
        // Layouts without a header view are left unchanged.
        View header = findViewById(R.id.header);
        if (header != null) {
            header.setVisibility(View.GONE);
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        // Views are looked up after the layout is set. Every one except place_name_text is
        // dereferenced directly, so a layout used with this class must contain them.
        super.setContentView(layoutResId);

        callNameText = (TextView) findViewById(R.id.call_name_text);
        // The name, balance and bonus views all open QRCodeActivity.
        callNameText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(DriverStatusActivity.this, QRCodeActivity.class));
			}
		});
        
        balanceCaption = (TextView) findViewById(R.id.balance_caption);
        balanceCaption.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(DriverStatusActivity.this, QRCodeActivity.class));
			}
        });
        balanceText = (TextView) findViewById(R.id.balance_text);
        balanceText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(DriverStatusActivity.this, QRCodeActivity.class));
			}
		});

        bonusesCaption = (TextView) findViewById(R.id.bonuses_caption);
        bonusesCaption.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(DriverStatusActivity.this, QRCodeActivity.class));
			}
		});

        bonusBalance = (TextView) findViewById(R.id.bonus_balance);
        bonusBalance.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(DriverStatusActivity.this, QRCodeActivity.class));
			}
		});

        
        stateText = (TextView) findViewById(R.id.state_text);
        
        placeNameText = (TextView) findViewById(R.id.place_name_text);

        stateImage = (ImageView) findViewById(R.id.state_image);

        gpsImage = (ImageView) findViewById(R.id.gps_image);
        connectionImage = (ImageView) findViewById(R.id.connection_image);

        gpsText = (TextView) findViewById(R.id.gps_text);
        connectionText = (TextView) findViewById(R.id.connection_text);

        // The GPS and connection indicators open LogActivity.
        gpsImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(DriverStatusActivity.this, LogActivity.class));
            }
        });
        gpsText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(DriverStatusActivity.this, LogActivity.class));
            }
        });

        connectionImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(DriverStatusActivity.this, LogActivity.class));
            }
        });
        connectionText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(DriverStatusActivity.this, LogActivity.class));
            }
        });

        LinearLayout stateColumn = (LinearLayout) findViewById(R.id.state_column);

        // A fresh state dialog is built on each tap.
        stateColumn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LayoutInflater inflater = getLayoutInflater();
                View stateDialog = inflater.inflate(R.layout.state_dialog, null);

                final Dialog dialog = new Dialog(DriverStatusActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(stateDialog);

                final TextView dstateText = (TextView) dialog.findViewById(R.id.dstate_text);
                final SeekBar dstateRadius = (SeekBar) dialog.findViewById(R.id.dstate_radius);
                dstateRadius.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The bar maps progress p to (p+1)/10 km, so progress 0 means 0.1 km and
                        // the radius never reaches zero.
                        dstateText.setText(distanceFormat.format((dstateRadius.getProgress()+1)/10f));
                    }
                });
                // This is the inverse of that mapping: a stored radius of 1.5 km gives round(15)-1
                // = 14, shown as (14+1)/10 = "1.5".
                dstateRadius.setProgress(Math.round(getDriverService().getAutoAcceptDistance() * 10) - 1);
                dstateText.setText(distanceFormat.format((dstateRadius.getProgress()+1)/10f));
                PassengerOrder state = getDriverService().getCurrentState();
                TextView onlineText = (TextView) dialog.findViewById(R.id.online_text);
                // The top row's label depends on whether the shift has started.
                if (state.isIdle()) {
                    onlineText.setText("Начать смену");
                } else {
                    onlineText.setText("Свободен");
                }

                // Every row saves the radius before acting. The on row sends LimitTask when idle
                // and CodeTask when gone, both with 0; when already free it only redraws.
                stateDialog.findViewById(R.id.state_on_row).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						getDriverService().setAutoAcceptDistance((dstateRadius.getProgress()+1)/10f);
						PassengerOrder order = getDriverService().getCurrentState();
						if (order.isIdle()) {
							// startCommand registers this activity as listener and shows the
							// spinner before execute starts the task.
							startCommand(new LimitTask(getDriverService(), "", 0)).execute();
						} else if (order.isGone()) {
							startCommand(new CodeTask(getDriverService(), "", 0)).execute();
						} else {
							refreshOrder();
						}
					}
				});

                // The paused row sends the same tasks with 2, but CodeTask only when the order is
                // ready for orders. In any other state the tap just closes the dialog.
                stateDialog.findViewById(R.id.state_paused_row).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						getDriverService().setAutoAcceptDistance((dstateRadius.getProgress()+1)/10f);
						PassengerOrder order = getDriverService().getCurrentState();
						if (order.isIdle()) {
							startCommand(new LimitTask(getDriverService(), "", 2)).execute();
						} else if (order.isReadyForOrders()) {
							startCommand(new CodeTask(getDriverService(), "", 2)).execute();
						}
					}
				});

                // The off row sends BalanceListTask whatever the current state.
                stateDialog.findViewById(R.id.state_off_row).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						getDriverService().setAutoAcceptDistance((dstateRadius.getProgress()+1)/10f);
						startCommand(new BalanceListTask(getDriverService(), "")).execute();
					}
				});

                dialog.show();

            }
        });

    }

    protected void showFooter() {
        // Counterpart to hideHeader; a missing footer view is ignored.
        View footer = findViewById(R.id.footer);
        if (footer != null) {
            footer.setVisibility(View.VISIBLE);
        }
    }

}
