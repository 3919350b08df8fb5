/*
 * Shows a dialog that lists addresses and points of interest so the user can pick one, then
 * reports the choice to a caller-supplied Handler. Show builds a flat list of ListItem__ rows in
 * which a divider row heads each non-empty section. ItemsAdapter renders those rows and gives
 * every non-address row the icon of the currently selected POI layer's category. A tap on an
 * element row stores that element in BGMapsApp.m_LastUsedObject and sends the element's bundle to
 * the handler.
 */
package com.mirivo.bgmaps.POI;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.Definitions.__Const__;
import com.mirivo.bgmaps.K3.K3_Address;
import com.mirivo.bgmaps.K3.SelectedLayer;
import com.mirivo.bgmaps.ObjectsBase.BaseElement;
import com.mirivo.bgmaps.ObjectsBase.ElementType;
import com.mirivo.bgmaps.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectFromList 
{
	public void Show(Context pContext, List<K3_Address> pAddresses, List<POI_Extended> pPOI, final Handler handlerShowSelectedPOI) 
	{
		// sorts POI by Header
		
		if(pPOI != null)
		{
			// Sorting happens in place, so the caller's list is reordered alphabetically by
			// header, ignoring case.
			Collections.sort(pPOI, new Comparator<POI_Extended>()
			{
				public int compare(POI_Extended poi1, POI_Extended poi2)
				{
					return poi1.Header.compareToIgnoreCase(poi2.Header);
				}
			});
		}
		
		final ArrayList<ListItem__> items = new ArrayList<ListItem__>();

		if(pAddresses != null && pAddresses.size() > 0) 
		{
			items.add(new ListItem__(null, true, pContext.getString(R.string.AddressPosition)));
			for(int i=0; i<pAddresses.size(); i++)
			{
				items.add(new ListItem__(pAddresses.get(i), false, ""));
			}
		}

		if(pPOI != null && pPOI.size() > 0) 
		{
			// The POI section heading uses the category of the first POI; when that lookup returns
			// null, a generic label is used.
			Category cat = BGMapsApp.sInstance.m_POI_Manager.getViewCategoryById(pPOI.get(0).CategoryId);
			items.add(new ListItem__(null, true, cat != null ? cat.Name : pContext.getString(R.string.POIs)));
			for(int i=0; i<pPOI.size(); i++)
			{
				items.add(new ListItem__(pPOI.get(i), false, ""));
			}
		}

		// When both inputs are null or empty, a lone divider carrying a fixed notice is shown,
		// which leaves nothing selectable.
		if(items.size() == 0)
		{
			items.add(new ListItem__(null, true, "Няма показани обекти на картата."));
		}

		AlertDialog.Builder dlg = new AlertDialog.Builder(pContext);
		dlg.setTitle(pContext.getString(R.string.Select));
		dlg.setIcon(android.R.drawable.ic_dialog_info);
		
		dlg.setAdapter(new ItemsAdapter(pContext, R.layout.poi_list_group, R.layout.poi_list_item, items), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Divider rows carry a null Element, so they must not reach the code below.
				if(items.get(which).Divider) return;

				BGMapsApp.m_LastUsedObject = items.get(which).Element;
				int                 iWhatMessage = __Const__._MSG_SHOW_SELECTED_OBJ_FROM_MENU;

				// Addresses always keep the default message; other elements switch to the
				// no-centre message only when the current layer is a POI layer whose ID equals
				// 123456789.
				if(BGMapsApp.m_LastUsedObject.BaseElementType != ElementType.Address)
				{
					if(BGMapsApp.sInstance.m_currentLayer.Type == SelectedLayer.Type_POI)
					{
						int                 categoryID = BGMapsApp.sInstance.m_currentLayer.ID;

						if(categoryID == 123456789) iWhatMessage = __Const__._MSG_SHOW_SELECTED_OBJ_NO_CENTER;
					}
				}

				Message msg = handlerShowSelectedPOI.obtainMessage(iWhatMessage);
				msg.setData(items.get(which).Element.ToBundle2());
				// Calling handleMessage runs the handler's code at once on this thread instead of
				// queueing the message through its Looper.
				handlerShowSelectedPOI.handleMessage(msg);
			}
		});
		
		dlg.setInverseBackgroundForced(true);
		dlg.create().show();
	}
	
	private class ItemsAdapter extends BaseAdapter 
	{
		final ArrayList<ListItem__> m_data;
		private final Context 		m_context;
		private final LayoutInflater m_li;
		private final int 			m_groupResurceID, m_itemResurceID;
        private Bitmap               m_bmpCategory;

		/**
		 * Resolves the category bitmap once per adapter. For a POI layer, a missing icon is loaded
		 * and cached on the Category object, so later dialogs reuse it. For any other layer, or an
		 * unknown category, the bitmap stays null and element rows show no image.
		 */
		public ItemsAdapter(Context pContext, int pGroupResourceID, int pItemResourceID, ArrayList<ListItem__> pData) 
		{
			m_context = pContext;
			m_data = pData;
			m_groupResurceID = pGroupResourceID;
			m_itemResurceID = pItemResourceID;
			m_li = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if(BGMapsApp.sInstance.m_currentLayer.Type == SelectedLayer.Type_POI)
			{
				Category cat = BGMapsApp.sInstance.m_POI_Manager.getViewCategoryById(BGMapsApp.sInstance.m_currentLayer.ID);
				
				if(cat != null)
				{
					if(cat.Icon == null) 
					{
						IconLoader icon = new IconLoader(cat.Id, cat.VIP, false, false);
						cat.Icon = icon.Get(false, pContext);
					}

                    m_bmpCategory = cat.Icon;
				}
			}
            else
            {
                m_bmpCategory = null;
            }
		}

		@Override
		public View getView(int pPosition, View pConvertView, ViewGroup pParent) 
		{
			View 					v;
			final ListItem__ 		item = m_data.get(pPosition);

			// A fresh view is inflated on every call, and pConvertView is not reused.
			if(item.Divider) 
			{
				v = m_li.inflate(m_groupResurceID, null);
				((TextView)v.findViewById(R.id.text1)).setText(item.Label);
			} 
			else 
			{
				final ElementType 	eType = item.Element.BaseElementType;
				v = m_li.inflate(m_itemResurceID, null);

				((TextView)v.findViewById(R.id.text1)).setText(Html.fromHtml(item.Element.Header));

				ImageView im = (ImageView)v.findViewById(R.id.image1);
				Drawable d = item.Element.TypeToIconId(m_context);
				
				// Only addresses use their type icon; every other element gets the shared category
				// bitmap, which may be null.
				if(eType == ElementType.Address)
				{
					im.setImageDrawable(d);
				}
				else
				{
					im.setImageBitmap(m_bmpCategory); 
				}
			}

			return v;
		}

		@Override
		public int getCount() 
		{
			return m_data.size();
		}

		@Override
		public java.lang.Object getItem(int pPosition) 
		{
			return m_data.get(pPosition);
		}

		@Override
		public long getItemId(int pPosition) 
		{
			// Dividers report id 0, and element rows report their element's Id.
			return m_data.get(pPosition).Divider ? 0 : m_data.get(pPosition).Element.Id;
		}

		@Override
		public boolean isEnabled(int position) 
		{
			// Disabling dividers keeps them from being clicked or highlighted in the dialog list.
			return 	m_data.get(position).Divider ? false : true;
		}
	}

	/**
	 * One dialog row: a divider has a null Element and a heading Label, while an element row has
	 * an empty Label.
	 */
	private class ListItem__ 
	{
		public final boolean 		Divider;
		public final String 		Label;
		public final BaseElement	Element;
		
		public ListItem__(BaseElement pElement, boolean pDivider, String pLabel) 
		{
			Element = pElement;
			Divider = pDivider;
			Label = pLabel;
		}
	}
}
