/*
 * Shows a popup of rows, one inflated per K_ActionItem, at a point over the anchor view, with an
 * up or down arrow depending on whether it opens below or above that point. Clicking a row first
 * dismisses the popup and then reports the row's position and action id to the listener. The geo
 * point given to the constructor can later be replaced, together with a region alias, by
 * RememberClickedPosition.
 */
package com.mirivo.bgmaps.customcontrols;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.R;

import java.util.ArrayList;

/**
 * Popup list of action items shown at a point over the anchor view. It remembers the tapped geo
 * point and region, so the actions and the route callbacks can read them later.
 */
public class K_QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(K_QuickAction source, int pos, int actionId);
	}

	private final Context m_Context;
	private final View m_Anchor;
	private final View m_Root;
	private final ViewGroup m_Tracks;
	private final PopupWindow m_Window;
	/**
	 * m_Items and m_ItemViews run in parallel: index i of one belongs to index i of the other,
	 * because addActionItem appends to both together.
	 */
	private final ArrayList<K_ActionItem> m_Items = new ArrayList<K_ActionItem>();
	private final ArrayList<View> m_ItemViews = new ArrayList<View>();
	private OnActionItemClickListener m_Listener;
	private K3_DPoint m_Geo;
	/**
	 * Null until RememberClickedPosition is called.
	 */
	private String m_RegionAlias;
	private int m_AnimStyle;

	public K_QuickAction(Context context, View anchor, K3_DPoint geo) {
		m_Context = context;
		m_Anchor = anchor;
		m_Geo = geo;
		m_Root = LayoutInflater.from(context).inflate(R.layout.popup_vertical, null);
		m_Tracks = (ViewGroup) m_Root.findViewById(R.id.tracks);
		// Passing true makes the popup focusable, so it takes key events such as back, which
		// closes it.
		m_Window = new PopupWindow(m_Root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the popup dismiss it.
		m_Window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		m_Window.setOutsideTouchable(true);
	}

	public void addActionItem(final K_ActionItem item) {
		// The row's position is fixed when it is added and captured for its click callback, so the
		// first item added reports 0.
		final int pos = m_Items.size();
		// Inflating against m_Tracks with attachToRoot false gives the row the layout params of
		// m_Tracks without adding it; addView below adds it.
		View view = LayoutInflater.from(m_Context).inflate(R.layout.action_item_vertical, m_Tracks, false);
		((ImageView) view.findViewById(R.id.iv_icon)).setImageDrawable(item.Icon);
		((TextView) view.findViewById(R.id.tv_title)).setText(item.Title);
		// A disabled row does not fire its click listener, so disabled items never reach
		// m_Listener.
		view.setEnabled(item.Enabled);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is dismissed before the listener runs, so whatever the listener opens
				// is not covered by it.
				m_Window.dismiss();
				if (m_Listener != null) m_Listener.onItemClick(K_QuickAction.this, pos, item.ActionId);
			}
		});
		m_Items.add(item);
		m_ItemViews.add(view);
		m_Tracks.addView(view);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		m_Listener = listener;
	}

	public void SetIcon(int actionId, Drawable icon) {
		// Every item with a matching id gets the icon, since ids are not checked for uniqueness;
		// an unknown id changes nothing.
		for (int i = 0; i < m_Items.size(); i++) {
			if (m_Items.get(i).ActionId == actionId) {
				((ImageView) m_ItemViews.get(i).findViewById(R.id.iv_icon)).setImageDrawable(icon);
			}
		}
	}

	public void RememberClickedPosition(K3_DPoint geo, String regionAlias) {
		m_Geo = geo;
		m_RegionAlias = regionAlias;
	}

	public K3_DPoint GetGeo() {
		return m_Geo;
	}

	public String GetRegionAlias() {
		return m_RegionAlias;
	}

	public void setAnimStyle(int animStyle) {
		m_AnimStyle = animStyle;
	}

	/**
	 * Shows the popup with its arrow at p, a point in the anchor's coordinates: below p, or above
	 * it when there is no room below.
	 */
	public void show(Point p) {
		int[] anchorPos = new int[2];
		m_Anchor.getLocationOnScreen(anchorPos);
		// The popup must be measured before it is shown, because its natural height decides
		// whether it opens above or below.
		m_Root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int x = anchorPos[0] + p.x;
		int y = anchorPos[1] + p.y;
		// Example: the anchor at screen y 100, p.y 900, a popup 300 high and a root view 1200 high
		// give 1000 + 300 > 1200, so it opens above, at y 700, with the down arrow.
		boolean above = y + m_Root.getMeasuredHeight() > m_Anchor.getRootView().getHeight();
		m_Root.findViewById(R.id.arrow_up).setVisibility(above ? View.GONE : View.VISIBLE);
		m_Root.findViewById(R.id.arrow_down).setVisibility(above ? View.VISIBLE : View.GONE);
		// With NO_GRAVITY, x and y are taken as the popup's top-left corner on screen.
		m_Window.showAtLocation(m_Anchor, Gravity.NO_GRAVITY, x, above ? y - m_Root.getMeasuredHeight() : y);
	}
}
