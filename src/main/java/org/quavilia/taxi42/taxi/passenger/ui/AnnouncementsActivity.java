/*
 * Lists the driver service's announcements and rebuilds the list on every onResume, so changes in
 * read state appear after returning to the screen. Each Notification2 becomes a string map of
 * sender, formatted date, message and a "1" or "0" read flag. SimpleAdapter binds the first three
 * to the item layout. The getView override reads the flag to choose dimmer colours for items
 * already processed.
 */
package org.quavilia.taxi42.taxi.passenger.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.model.Notification2;
import org.quavilia.taxi42.taxi.passenger.R;

public class AnnouncementsActivity extends DriverStatusActivity {
	private void showAnnouncements() {
		final List<Notification2> nots = getDriverService().getAnnouncements();
		// A null or empty list leaves the ListView untouched, so any adapter set on an earlier
		// resume stays in place.
		if (nots != null && !nots.isEmpty()) {
			final ListView list = (ListView)findViewById(R.id.announcements_list);
			getDriverService().getCurrentState();
			
			final List<Map<String, String>> rows = new ArrayList<Map<String,String>>();
			for (final Notification2 nt : nots) {
				Map<String, String> row = new HashMap<String, String>();
				row.put("sender", nt.getSender());
				row.put("date", UiHelper.dateTimeFormat.format(nt.getCreationDate()));
				row.put("message", nt.getMessage());
				// The flag is stored as a string because every row is a string map. It is not
				// bound to any view and is read only in getView.
				row.put("read", nt.isProcessed() ? "1" : "0");
				rows.add(row);
			}
			
			final String[] from = { "sender", "date", "message" };
			final int[] to = { R.id.ann_sender, R.id.ann_date, R.id.ann_message };
			list.setAdapter(new SimpleAdapter(this, rows, R.layout.announcement_list_item, from, to) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Rows can be recycled, so every colour is set on each call. Otherwise a
					// reused row would keep the previous item's colours.
					View v = super.getView(position, convertView, parent);
					if (v != null) {
						Map<String, String> data = (Map<String, String>) getItem(position);
						if (data != null && !data.isEmpty()) {
							TextView msg = (TextView)v.findViewById(R.id.ann_message),
									 from = (TextView)v.findViewById(R.id.ann_sender),
									 date = (TextView)v.findViewById(R.id.ann_date);
							if (msg != null) {
								msg.setTextColor("1".equals(data.get("read")) ? getResources().getColor(R.color.t42_primary_white_done) : Color.WHITE);
							}
							if (from != null) {
								from.setTextColor("1".equals(data.get("read")) ? getResources().getColor(R.color.t42_primary_yellow_done) : getResources().getColor(R.color.t42_primary_yellow));
							}
							if (date != null) {
								date.setTextColor("1".equals(data.get("read")) ? getResources().getColor(R.color.t42_primary_white_done) : Color.parseColor("#CCCCCC"));
							}
						}
					}
					return v;
				}
			});
		}
	}
	
	@Override
	protected boolean isServiceRequired() {
		return isServiceBound();
	}
	
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is skipped when the base class is already finishing.
        if (isFinishing()) {
        	return;
        }
        
        setContentView(R.layout.announcements_activity);
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        
        if (isFinishing()) {
        	return;
        }
        
		showAnnouncements();
    }
}
