/*
 * Lists the titles of the SOS entries held by the driver service, rebuilding the list on every
 * resume.
 */
package org.quavilia.taxi42.taxi.passenger.ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.taxi.passenger.R;

public class SosesActivity extends DriverStatusActivity {

	@Override
	protected boolean isServiceRequired() {
		return isServiceBound();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            setContentView(R.layout.soses_activity);
        }
    }
    
    @Override 
    protected void onResume() {
   	 super.onResume();
        if (!isFinishing()) {
	   	    // Only the map's values are shown, in its iteration order; keys are dropped, and an
	   	    // empty map gives an empty list.
	   	    Map<String,String> soses = getDriverService().getSoses();
	   	    List<String> sosesTitles = new ArrayList<String>();
	   	    for (String value:soses.values()) {
	   	    	sosesTitles.add(value);
	   	    }
	   	    ListView sosesList = (ListView) findViewById(R.id.soses_list);
	   	    // Each title is drawn with the simple_text_list_item row layout.
	   	    sosesList.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_text_list_item, sosesTitles));
        }
    }
}
