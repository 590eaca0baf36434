/*
 * Progress dialog whose Back press cancels the AsyncTask it was given, allowing interruption, and
 * then closes itself.
 */
package org.quavilia.taxi42.taxi.passenger.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class CommandProgressDialog extends ProgressDialog {
	private AsyncTask task;
	private Driver42aService service;
	
	public CommandProgressDialog(Driver42aService service, Context context, AsyncTask task) {
		super(context);
		this.task = task;
		this.service = service;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		task.cancel(true);
		// Dismissed explicitly because super.onBackPressed only closes cancelable dialogs.
		dismiss();
	}
}
