/*
 * Adapts a JSONArray of photo objects to list rows, each with an asynchronously loaded image from
 * "url_small" and its "title". The row count is the array length and a row's id is its position.
 */
package com.gardebex.android.network;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardebex.android.R;

import greendroid.widget.AsyncImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One row per photo of a JSON array: its small image, loaded by AsyncImageView, and its title.
 */
public class PhotoListAdapter extends BaseAdapter {
	private JSONArray items;
	private LayoutInflater inflater;

	public PhotoListAdapter(Activity activity, JSONArray items) {
		this.items = items;
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return items.length();
	}

	@Override
	public JSONObject getItem(int index) {
		return items.optJSONObject(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new row on every call, so convertView is never reused; with a null parent the
		// layout's own root layout parameters are not applied.
		View rowView = inflater.inflate(R.layout.image_item_view, null);
		JSONObject item = getItem(position);

		((AsyncImageView) rowView.findViewById(R.id.async_image)).setUrl(item.optString("url_small"));
		((TextView) rowView.findViewById(R.id.text)).setText(item.optString("title"));

		return rowView;
	}
}
