package com.gardebex.android.network;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardebex.android.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a JSON object per row as an icon picked by its "color" plus its "name" text.
 */
public class ImageTextListAdapter extends ArrayAdapter<JSONObject> {
	
	public ImageTextListAdapter(Activity activity, List<JSONObject> imageAndTexts) {
		super(activity, 0, imageAndTexts);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Activity activity = (Activity) getContext();
		View rowView= activity.getLayoutInflater().inflate(R.layout.image_text_layout,null);

		// get the imageAndText
		JSONObject imageAndText = getItem(position);

		// get the image view and set the colored image
		ImageView imageView = (ImageView) rowView.findViewById(R.id.last_build_stat);
		// A missing color falls back to "grey", which matches no branch, so the image stays as the
		// layout defines it.
		String color = "grey";
		try {
			// getString gives any value as text, a JSON null as "null".
			color = imageAndText.getString("color");
		} catch (JSONException e1) {
		}
		if (color.equalsIgnoreCase("yellow")) {
			imageView.setImageResource(R.drawable.icon);
		} else if (color.equalsIgnoreCase("blue")) {
			imageView.setImageResource(R.drawable.group);
		} else if (color.equalsIgnoreCase("red")) {
			imageView.setImageResource(R.drawable.map);
		}

		// get the text view and set the text
		TextView textView = (TextView) rowView.findViewById(R.id.job_text);	
		try {
			// A missing name shows the literal text "JSON Exception".
			textView.setText(imageAndText.getString("name"));
		} catch (JSONException e) {
			textView.setText("JSON Exception");
		}
		return rowView;
	}
	
}
