/*
 * Base for the passenger app's activities that runs one ApiTask at a time and keeps the screen in
 * step with the service reached through the static Driver42aService.binder. runCommand cancels any
 * earlier task, may show a blocking spinner and registers the activity as listener. onFinished or
 * onCancelled then clears currentCommand and dismisses the spinner, and on success pushes the
 * result into the service before redrawing or switching screens. The lifecycle methods subscribe
 * to and unsubscribe from the binder, finish the activity when isServiceRequired is false, and
 * hand the background notification task to the service handler between onPause and onResume.
 */
package org.quavilia.taxi42.taxi.passenger.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import org.quavilia.taxi42.taxi.passenger.Driver42a;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.R;
import org.quavilia.taxi42.taxi.passenger.Taximeter.State;
import org.quavilia.taxi42.taxi.passenger.request.ApiTask;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class BaseActivity extends AppCompatActivity implements ApiTask.TaskListener, Driver42aService.ServiceListener {

    /**
     * The task whose callbacks this activity acts on. It is set only by runCommand and cleared
     * when that same task finishes or is cancelled, or when the activity is destroyed.
     */
    protected ApiTask currentCommand;
    private CommandProgressDialog progressDialog = null;

    /**
     * Shared by all activities; disconnectService passes it to unbindService on the application
     * context when it is not null.
     */
    protected static ServiceConnection serviceConnection = null;

    protected Handler handler;
    /**
     * True between onResume and onPause, and false again once paused or destroyed.
     */
    protected boolean resumed = false;
    protected Toast toast;

    public void onConnectionStatus(int status) {
    }

    public void onTick(long millisLeft) {
    }

    public void onOrderUpdate(long millis, double distanceKm, double fare, int speedKmh, State state, boolean paused, boolean fixedPrice){
    }

    public void onTimes(long tripMillis, long idleMillis) {
    }
    
    /**
     * Cancels the previous toast first so a new message replaces it instead of waiting behind it.
     */
    protected void showToast(String msg, int duration){
    	if(toast!=null){
    		toast.cancel();
    		toast = null;
    	}
    	toast = Toast.makeText(this, msg, duration);
    	toast.setDuration(duration);
    	toast.show();
    }

    public void onStarted(ApiTask task) {
    }

    public void onFinished(ApiTask task, PassengerOrder result, Exception exception) {
        if (isServiceBound()) {
			getDriverService().pausePoller();
		}        
        // Identity check: a late callback from a task that runCommand has already replaced must
        // not clear the newer task or its dialog.
        if (currentCommand != null && currentCommand == task) {
            currentCommand = null;

            // Any exception from dismiss is swallowed, and the field is cleared either way.
            try {
            	if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ex) {
            }
            progressDialog = null;

            if (exception != null) {
            	showToast("Ошибка выполнения команды: " + exception.getMessage(), Toast.LENGTH_LONG);
            } else {
            	
            	// The result goes into the service before navigation, so refreshOrder and
            	// openCurrentScreen read the updated state.
            	getDriverService().applyState(result, task.isFinished());

            	if(result!=null && result.getComment()!=null && !"".equals(result.getComment())){
            		showToast(result.getComment(), Toast.LENGTH_LONG);
            	}
            	                    
                // A subclass returns true to move to the screen the service picks; false just
                // redraws with the current state.
                if (!handleCommandResult(task, result)) {
					refreshOrder();
				} else {
					openCurrentScreen();
				}
            }
        }
    }
    
    public void onOrderUpdated(PassengerOrder result){
    	if (!isFinishing() && !isServiceRequired()) {
            finish();
        } else if (isServiceBound() && getDriverApp().isInForeground()) {
            openCurrentScreen();
        }
    }
    
    public void onStateChange(PassengerOrder oldState, PassengerOrder state){
    	// While a command is running, its onFinished does the refresh, so state changes are
    	// skipped here to avoid a second redraw.
    	if(currentCommand==null){
    		refreshOrder();
    	}
    }

    public void onLocationStatus(boolean hasLocation, boolean netOnly, boolean hasGPS) {
    }

    /**
     * Hook for subclasses; the default false makes onFinished call refreshOrder rather than
     * openCurrentScreen.
     */
    protected boolean handleCommandResult(ApiTask task, PassengerOrder result) {
        return false;
    }

    public void onCancelled(ApiTask task) {
        if (isServiceBound()) {
			getDriverService().pausePoller();
		}    
        if (currentCommand != null && currentCommand == task) {
            currentCommand = null;

            try {
            	if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ex) {
            }
            progressDialog = null;
        }
    }

    public void onRefresh() {
    }

    // Cancels the running command, optionally shows a progress dialog and starts listening to the new one.
    protected ApiTask runCommand(ApiTask command, boolean showProgress) {
        // Resumed here and paused again in onFinished or onCancelled, so the poller runs while the
        // command is in flight.
        if (isServiceBound()) {
            getDriverService().resumePoller();
        }
        // The previous task is interrupted and forgotten, so its late callbacks fail the identity
        // check in onFinished and onCancelled.
        if (currentCommand != null) {
            currentCommand.cancel(true);
            currentCommand = null;
        }
        currentCommand = command;
        if (showProgress) {
            progressDialog = new CommandProgressDialog(getDriverService(), this, command);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            String commandName = command.getTag();
            if (commandName != null && !"".equals(commandName)) {
                progressDialog.setMessage("Выполнение команды '" + commandName + "'...");
            } else {
                progressDialog.setMessage("Пожалуйста, подождите...");
            }
            progressDialog.show();
        }
        // The callers in this document call execute on the returned task, so the listener is
        // registered before the task starts.
        command.addListener(this);
        return command;
    }

    protected ApiTask startCommand(ApiTask command) {
        return runCommand(command, true);
    }

    protected boolean isServiceRequired() {
        return true;
    }

    /**
     * Returns null while Driver42aService.binder is null.
     */
    protected Driver42aService getDriverService() {
        if (Driver42aService.binder != null) {
            return Driver42aService.binder.getService();
        }
        return null;
    }
       
    protected Driver42a getDriverApp() {
		return (Driver42a)getApplication();
	}

    /**
     * SINGLE_TOP plus CLEAR_TOP reuse an existing instance of the chosen activity and drop any
     * activities above it, so the intent reaches onNewIntent, which refreshes. OrderActivity also
     * gets first_run set to true.
     */
    protected void openCurrentScreen() {
        if (isServiceBound()) {
            Class activity = getDriverService().getNextActivity();
            if (activity != null) {
                Intent intent = new Intent(this, activity);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if(activity.equals(OrderActivity.class)){
            	    intent.putExtra("first_run", true);
                }
                startActivity(intent);
            }
        }
    }

    public void refreshOrder() {
        if (isServiceBound()) {
            onOrderUpdated(getDriverService().getCurrentState());        
        }
    }

    protected void showProgressDialog() {
        // Unlike runCommand, this always uses the generic wait message and ties the dialog to
        // whatever currentCommand holds, which may be null.
        progressDialog = new CommandProgressDialog(getDriverService(), this, currentCommand);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Пожалуйста, подождите...");
        progressDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with removeListener in onDestroy. If the binder is set only after this point,
        // this activity is not subscribed.
        if (isServiceBound()) {
			Driver42aService.binder.addListener(this);
		}
        
        // finish() does not end onCreate, so the handler below is still created.
        if (!isServiceRequired()) {
			finish();
		}
        
        handler = new Handler();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onDestroy() {
    	resumed = false;
    	
        try {
        	if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
 		} catch (Exception e) {
 		}
 		progressDialog = null;
 		
 		if(currentCommand!=null){
 			currentCommand.cancel(true);
 			currentCommand = null;
 		}
 		
        if (isServiceBound()) {
			Driver42aService.binder.removeListener(this);
		}
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        refreshOrder();
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        resumed = false;
        
        try {
        	if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
 		} catch (Exception e) {
 		}
 		progressDialog = null;
 		
        // On leaving the screen, the keep-screen-on flag is cleared and the notification task is
        // posted one second later on the service handler. onResume removes that callback, so a
        // resume within that second stops it from running.
        if (isServiceBound()) {
			View v = findViewById(R.id.container);

	        if (v != null) {
	            v.setKeepScreenOn(false);
	        }

	        if (Driver42aService.binder.getNotificationTask() != null) {
	        	getDriverService().getHandler().postDelayed(Driver42aService.binder.getNotificationTask(), 1000);
			}
		}
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the service is no longer needed, the activity finishes instead of resuming.
        if (!isFinishing() && !isServiceRequired()) {
            finish();
        } else {
        	resumed = true;
        	
            if (isServiceBound()) {
				View v = findViewById(R.id.container);

                if (v != null) {
                    v.setKeepScreenOn(getDriverService().isScreenOn());
                }
                // Marks the app as in the foreground and drops the service's foreground
                // notification while a screen is visible.
                getDriverApp().enterForeground();
                getDriverService().stopForeground(true);
                if (Driver42aService.binder.getNotificationTask() != null) {
                	getDriverService().getHandler().removeCallbacks(Driver42aService.binder.getNotificationTask());
                }
            }
            refreshOrder();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isFinishing() && !isServiceRequired()) {
            finish();
        } else {
            if (isServiceBound()) {
                // On start, redirects to the screen that matches the service's current state.
                openCurrentScreen();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    protected void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
	}

    protected boolean isServiceBound(){
    	// "Bound" only means the static binder is set; disconnectService clears it for every
    	// activity at once.
    	return Driver42aService.binder!=null;
    }
    
    protected void disconnectService(){
    	if(isServiceBound()){
    		// The service is shut down before unbinding, and the binder is then cleared so later
    		// isServiceBound checks return false. The activity finishes whether or not a service
    		// was bound.
    		getDriverService().shutdown();
    		if (serviceConnection != null) {
                getApplicationContext().unbindService(serviceConnection);
            }
    		Driver42aService.binder = null;
    	}
    	finish();
    }
}
