/*
 * Modal, untitled form for entering a town, street and house number, prefilled from an existing
 * Direction when one is given. Apply checks that all three fields are non-empty, showing a toast
 * and keeping the dialog open otherwise. It then fills the given Direction in place or creates a
 * new one, and hands it with the checkbox state to onDirectionApplied, which subclasses override.
 * Cancel just closes without a callback.
 */
package org.quavilia.taxi42.taxi.passenger.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import org.quavilia.taxi42.taxi.passenger.Direction;
import org.quavilia.taxi42.taxi.passenger.R;

public class DirectionDialog extends Dialog {

	/**
	 * Updated in place on apply when non-null, so the caller's object sees the edits; null means a
	 * new Direction is created.
	 */
	private Direction address;
	
	private EditText townEdit;
	private EditText streetEdit;
	private EditText houseEdit;
	
	private CheckBox autoSelectCheckBox;
	
	private Button applyButton;
	private Button cancelButton;
	
	public DirectionDialog(Context context, Direction address) {
		super(context);
		this.address = address;
		setupViews();
	}

	private void setupViews() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not cancelable, so Back or outside touches don't close it; only the two buttons do.
		setCancelable(false);

		setContentView(R.layout.direction_dialog);
		
		townEdit = (EditText)findViewById(R.id.direction_town_edit);
		// Length caps of 30, 50 and 10 characters are enforced while typing.
		townEdit.setFilters(new InputFilter[] { new LengthFilter(30) });

		streetEdit = (EditText)findViewById(R.id.direction_street_edit);
		streetEdit.setFilters(new InputFilter[] { new LengthFilter(50) });

		houseEdit = (EditText)findViewById(R.id.direction_house_edit);
		houseEdit.setFilters(new InputFilter[] { new LengthFilter(10) });

		autoSelectCheckBox = (CheckBox) findViewById(R.id.direction_auto_select_checkbox);
		
		applyButton = (Button)findViewById(R.id.apply_direction_button);
		cancelButton = (Button)findViewById(R.id.cancel_direction_button);
		
		cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		applyButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String town = townEdit.getText().toString();
				// Only empty text is rejected; whitespace-only input passes.
				if("".equals(town)){
					Toast.makeText(getContext(), "Необходимо указать город", Toast.LENGTH_SHORT).show();
					return;
				}
				
				final String street = streetEdit.getText().toString();
				if("".equals(street)){
					Toast.makeText(getContext(), "Необходимо указать улицу", Toast.LENGTH_SHORT).show();
					return;
				}
				
				final String house = houseEdit.getText().toString();
				if("".equals(house)){
					Toast.makeText(getContext(), "Необходимо указать дом", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Closed before the callback, so the callback runs with this dialog already gone.
				dismiss();
				
				if(address==null){
					address = new Direction(town, street, house);
				} else {
					address.setTown(town);
					address.setStreet(street);
					address.setHouse(house);
				}
				
				onDirectionApplied(address, autoSelectCheckBox.isChecked());
			}
		});
	
		// Auto-select starts checked only for a new (null) address and unchecked when editing one.
		autoSelectCheckBox.setChecked(address == null);
		if(address != null) {
			townEdit.setText(address.getTown()!=null ? address.getTown() : "");
			streetEdit.setText(address.getStreet()!=null ? address.getStreet() : "");
			houseEdit.setText(address.getHouse()!=null ? address.getHouse() : "");
		}
				
	}

	protected void onDirectionApplied(Direction direction, boolean autoSelect) {
	}	
	
}
