package com.mirivo.bgmaps.customcontrols;

import android.graphics.drawable.Drawable;

/**
 * One entry of a K_QuickAction: id passed back on click, title, icon, and whether it can be
 * tapped.
 */
public class K_ActionItem {

	final int ActionId;
	final String Title;
	final Drawable Icon;
	final boolean Enabled;

	public K_ActionItem(int actionId, String title, Drawable icon, boolean enabled) {
		ActionId = actionId;
		Title = title;
		Icon = icon;
		Enabled = enabled;
	}
}
