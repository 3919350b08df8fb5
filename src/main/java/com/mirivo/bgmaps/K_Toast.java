/*
 * Shows a long, vertically centred toast whose custom layout holds an icon and the given text.
 * Search details use a dimmed info icon, while POI details use a place icon and turn links in the
 * text into clickable spans.
 */
package com.mirivo.bgmaps;

import android.app.Activity;
import android.content.Context;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class K_Toast 
{
	public static void ShowSearchDetails (Context con, String description)
	{
		// Casts con to Activity, so passing any other kind of context throws ClassCastException.
		LayoutInflater inflater = ((Activity) con).getLayoutInflater();
		ViewGroup vg = (ViewGroup) ((Activity) con).findViewById(R.id.toast_layout_root);
		// The root is looked up in the current activity. If the id is not found there, vg is null
		// and the layout is inflated detached.
		View layout = inflater.inflate(R.layout.toast_layout, vg);

		ImageView image = (ImageView) layout.findViewById(R.id.image);
		image.setImageResource(R.drawable.ic_light_noaction_info);
		// ImageView.setAlpha takes 0 to 255, so 50 leaves the icon mostly transparent.
		image.setAlpha(50);


		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(description);
		  
		Toast toast = new Toast(con);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
		return;
	}

	public static void ShowPOIDetails (Context con, String description)
	{
		LayoutInflater inflater = ((Activity) con).getLayoutInflater();
		ViewGroup vg = (ViewGroup) ((Activity) con).findViewById(R.id.poi_layout_root);
		View layout = inflater.inflate(R.layout.poi_layout, vg);

		ImageView image = (ImageView) layout.findViewById(R.id.image);
		image.setImageResource(R.drawable.ic_noaction_place);


		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(description);
		// Linkify.ALL marks web addresses, email addresses, phone numbers and map addresses found
		// in the description.
		Linkify.addLinks(text, Linkify.ALL);

		Toast toast = new Toast(con);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
		return;
	}
}
