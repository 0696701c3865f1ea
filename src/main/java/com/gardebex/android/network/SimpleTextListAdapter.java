/*
 * Adapts a JSONArray of message objects to a list view, inflating one row per item and filling in
 * its name, creation time and message text.
 */
package com.gardebex.android.network;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardebex.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleTextListAdapter extends BaseAdapter {
	private JSONArray items; 
    private LayoutInflater inflater;
	
	/**
	 * Keeps the array reference, so getCount and getItem read it afresh on each call.
	 */
	public SimpleTextListAdapter(Activity activity, JSONArray items){
        this.items = items;
        inflater = LayoutInflater.from(activity);
    }
	
	@Override
    public int getCount() {
        return items.length();
    }
    
	@Override
    public JSONObject getItem(int index) {
		JSONObject jsonObject = null;

		try {
			jsonObject = items.getJSONObject(index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return jsonObject;
    }
 
    @Override
    public long getItemId(int position) {
        return position;
    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = inflater.inflate(R.layout.simple_text_item, null);
		
        JSONObject item = getItem(position);
		
		TextView textName = (TextView) rowView.findViewById(R.id.item_name);
		TextView textDate = (TextView) rowView.findViewById(R.id.item_date);
		TextView textDescription = (TextView) rowView.findViewById(R.id.item_description);
		
		// created is taken as seconds since the epoch and multiplied by 1000 for Date; a missing
		// or non-numeric value gives 0, which is the epoch itself.
		Long since = item.optLong("created");
		Date date = new Date(since * 1000);
		// Formats as 24-hour time, then abbreviated weekday, day of month and month name, using
		// the device's default locale and time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm - EEE, dd MMM"); 
		String created = dateFormat.format(date);
		
		textName.setText(item.optString("name"));
		textDate.setText(created);
		textDescription.setText(item.optString("message"));
		
		return rowView;
    }
}
