/*
 * Shows the current route as a tappable list inside a top-aligned, untitled dialog. The
 * constructor reads BGMapsApp.sInstance.m_CurrentRoute, flattens its car or public-transport parts
 * into PartFacade rows with a header row first, and hands them to KAdapter, which binds each row
 * through a cached ViewHolderItem. Tapping a part row writes m_SelectedPartIndex on the shared
 * current route, posts the row's location and region alias to the supplied handler, and closes the
 * dialog. The New button asks RInterfaces to open route search and also closes the dialog.
 */
package com.mirivo.bgmaps;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirivo.bgmaps.Definitions.__Const__;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.ResourceContainer.Holder;
import com.mirivo.bgmaps.routing.CarRoutePart;
import com.mirivo.bgmaps.routing.K_Enum;
import com.mirivo.bgmaps.routing.PartFacade;
import com.mirivo.bgmaps.routing.PublicRoutePart;
import com.mirivo.bgmaps.routing.RInterfaces;

import java.util.ArrayList;
import java.util.List;

class RoutingDetails extends Dialog {

	/**
	 * Row models in display order; list index equals ListView position, with the header at 0.
	 */
	private final List<PartFacade>	m_facade;
	private final Button			m_btn_New;
	private final ListView			m_List;
	private final KAdapter			m_Adapter;

	/**
	 * Receives a _MSG_SELECT_ROUTEPOINT message carrying X, Y and regionAlias when a part row is
	 * tapped.
	 */
	private final Handler			m_handlerCenterOnPoint;
	private final RInterfaces		m_rint;

	public RoutingDetails(final MainScreen context, final Handler handlerCenterOnPoint, final RInterfaces rint) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.route_details);

		m_rint = rint;

		getWindow().setGravity(Gravity.TOP);
		// A missing connection only shows a notice; the dialog is still built and shown.
		if (!BGMapsApp.sInstance.InternetAvailable())
			BGMapsApp.ShowNoInternet();

		m_handlerCenterOnPoint = handlerCenterOnPoint;

		{
			((TextView) findViewById(R.id.tv_label)).setText(BGMapsApp.sInstance.m_CurrentRoute.GetRouteType());
		}

		m_List = (ListView) findViewById(R.id.listView1);
		m_List.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		m_List.setVerticalScrollBarEnabled(true);
		m_List.setVerticalFadingEdgeEnabled(true);
		m_List.setClickable(true);

		m_btn_New = (Button) findViewById(R.id.btn_new);
		m_btn_New.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_rint.openFindRouteActivity();
				RoutingDetails.this.dismiss();

			}
		});

		// The same m_Params.Car flag is checked again on tap to undo the row offset that matches
		// the list built here.
		if (BGMapsApp.sInstance.m_CurrentRoute.m_Params.Car)
			m_facade = CarRoutePart2Facade(BGMapsApp.sInstance.m_CurrentRoute.GetResultCar().Parts);
		else
			m_facade = PublicRoutePart2Facade(BGMapsApp.sInstance.m_CurrentRoute.GetResultPublic().Parts);

		m_Adapter = new KAdapter(getContext(), R.layout.route_detail_row, m_facade);
		m_List.setAdapter(m_Adapter);
		m_Adapter.setNotifyOnChange(true);

		m_List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// the first row is the route header
				if (position <= 0)
					return;

				// Car rows follow the header directly, so part index = position - 1 (position 3
				// gives part 2). Public lists also have the "A." start row, so index = position -
				// 2; tapping "A." (position 1) stores -1, and the "B." row stores the last part's
				// index.
				if (BGMapsApp.sInstance.m_CurrentRoute.m_Params.Car)
					BGMapsApp.sInstance.m_CurrentRoute.m_SelectedPartIndex = position - 1;
				else
					BGMapsApp.sInstance.m_CurrentRoute.m_SelectedPartIndex = position - 2;

				Message msg = m_handlerCenterOnPoint.obtainMessage(__Const__._MSG_SELECT_ROUTEPOINT);
				// Facade rows line up with ListView positions, so position indexes m_facade
				// without any offset.
				PartFacade part = m_facade.get(position);

				Bundle b = new Bundle();
				b.putDouble("X", part.Location.X);
				b.putDouble("Y", part.Location.Y);
				b.putString("regionAlias", BGMapsApp.sInstance.m_Data.m_Regions.Get(part.Location).Alias);
				msg.setData(b);

				m_handlerCenterOnPoint.sendMessage(msg);

				RoutingDetails.this.dismiss();
			}
		});

	}

	private final static int	TopRecordLayoutCAR			= 1000;
	private final static int	TopRecordLayoutBUS			= 2000;
	private final static int	InsideRecordLayoutCAR		= 3000;
	private final static int	InsideRecordLayoutBUS		= 4000;

	/**
	 * Builds one header row plus one numbered row per car part. Each label comes from res.size()
	 * before the add, so the first part is "1." and the second "2.".
	 */
	private static List<PartFacade> CarRoutePart2Facade(List<CarRoutePart> p) {
		List<PartFacade> res = new ArrayList<PartFacade>();

		res.add(new PartFacade(TopRecordLayoutCAR, new K3_DPoint(0.0, 0.0), "", " От: " + BGMapsApp.sInstance.m_CurrentRoute.m_Params.Begin.Name + " =>  До: "
				+ BGMapsApp.sInstance.m_CurrentRoute.m_Params.End.Name, BGMapsApp.sInstance.m_CurrentRoute.GetRouteSummary(), 0, 0, 0));
		for (int i = 0; i < p.size(); ++i) {
			CarRoutePart part = p.get(i);

			// the turn image comes from the previous part
			int img1 = 0;
			// Part 0 has no predecessor, so it gets the Turn_None image; a null predecessor leaves
			// img1 at 0.
			if (i > 0) {
				CarRoutePart pp = p.get(i - 1);

				if (pp != null)
					img1 = Holder.GetTurnImageID(pp.Turn);
			} else
				img1 = Holder.GetTurnImageID(K_Enum.Turn_None);

			res.add(new PartFacade(InsideRecordLayoutCAR, part.Location, res.size() + ".", part.Name, part.Summary(), img1, 0, 0));

		}

		return res;
	}

	/**
	 * Produces a header, an "A." row at the first stop of part 0, one row per part except the
	 * last, and a "B." row at the final stop of the last part. With three parts: header, A., 1.,
	 * 2., B.; the third part appears only through B. Needs at least one part and a stop in each
	 * part used, else get() throws IndexOutOfBoundsException.
	 */
	private static List<PartFacade> PublicRoutePart2Facade(List<PublicRoutePart> p) {
		List<PartFacade> res = new ArrayList<PartFacade>();

		res.add(new PartFacade(TopRecordLayoutBUS, new K3_DPoint(0.0, 0.0), "", " От: " + BGMapsApp.sInstance.m_CurrentRoute.m_Params.Begin.Name + " =>  До: "
				+ BGMapsApp.sInstance.m_CurrentRoute.m_Params.End.Name, BGMapsApp.sInstance.m_CurrentRoute.GetRouteSummary(), 0, 0, 0));
		{
			PublicRoutePart part = p.get(0);
			res.add(new PartFacade(InsideRecordLayoutCAR, part.Stops.get(0).Location, "A.", part.Stops.get(0).Name, "", 0, 0, 0));
		}

		for (int i = 0; i < p.size() - 1; ++i) {
			PublicRoutePart part = p.get(i);
			// res already holds the header and "A.", so size - 1 numbers the first transport row
			// "1.".
			res.add(new PartFacade(InsideRecordLayoutCAR, part.Stops.get(0).Location, (res.size() - 1) + ".", "c " + part.Transport.toString() + " до: "
					+ part.Stops.get(part.Stops.size() - 1).Name, part.Summary(), part.Transport.Type.Icon, 0, 0));

		}

		{
			PublicRoutePart part = p.get(p.size() - 1);
			res.add(new PartFacade(InsideRecordLayoutCAR, part.Stops.get(part.Stops.size() - 1).Location, "B.", part.Stops.get(part.Stops.size() - 1).Name, "", 0, 0, 0));
		}

		return res;
	}

	// Adapter for the route part rows
	private class KAdapter extends ArrayAdapter<PartFacade> {
		private final int				m_textViewResourceId;
		private final List<PartFacade>	m_parts;
		private final LayoutInflater	m_li;

		public KAdapter(final Context context, final int textViewResourceId, final List<PartFacade> parts) {
			super(context, textViewResourceId, parts);

			m_textViewResourceId = textViewResourceId;
			m_parts = parts;

			m_li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			ViewHolderItem h;
			// A fresh row is inflated and its four child views cached in a ViewHolderItem tag;
			// recycled rows reuse the tag and skip findViewById.
			if (v == null) {
				v = m_li.inflate(m_textViewResourceId, null);

				h = new ViewHolderItem();

				h.row0text = (TextView) v.findViewById(R.id.tv_row0);
				h.row01img = (ImageView) v.findViewById(R.id.iv_row01);
				h.row1text = (TextView) v.findViewById(R.id.tv_row1);
				h.row2text = (TextView) v.findViewById(R.id.tv_row2);

				v.setTag(h);
			} else {
				h = (ViewHolderItem) v.getTag();
			}

			final PartFacade p = m_parts.get(position);
			if (p == null)
				return v;

			// Both header kinds get a solid grey background and part rows the list-item drawable;
			// setting it on every bind keeps a recycled row from showing the previous row's
			// background.
			if (p.LayoutType == TopRecordLayoutCAR) {
				v.setBackgroundColor(0xFFCCCCCC);
			} else if (p.LayoutType == TopRecordLayoutBUS) {
				v.setBackgroundColor(0xFFCCCCCC);
			} else if (p.LayoutType == InsideRecordLayoutCAR) {
				v.setBackgroundResource(R.drawable.route_list_item_background);
			} else if (p.LayoutType == InsideRecordLayoutBUS) {
				v.setBackgroundResource(R.drawable.route_list_item_background);
			}

			// All four fields are set on each bind for the same recycling reason.
			h.row01img.setImageResource(p.Img0);
			h.row0text.setText(p.Text0);
			h.row1text.setText(p.Text1);
			h.row2text.setText(p.Text2);

			return v;
		}

	}

	static class ViewHolderItem {
		ImageView	row01img;
		TextView	row0text;
		TextView	row1text;
		TextView	row2text;
	}

}
