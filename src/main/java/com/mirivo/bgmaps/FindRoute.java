/*
 * Lets the user enter a start and an end address, resolves each into a point through the data
 * service, and computes a car or public-transport route into the shared
 * BGMapsApp.sInstance.m_CurrentRoute. Typing two or more characters in either field starts a
 * worker thread for suggestions. That thread hands its list back to the UI thread through a
 * weak-referenced Handler, which installs it as a new drop-down adapter. Find runs a chain that
 * must stay in order: a background task fetches candidate lists for both ends, the begin is picked
 * (directly or from a dialog), its handler then picks the end, the end handler checks the pair,
 * and a second task fetches the route. On success the activity finishes with RESULT_OK and the
 * begin point's X and Y as extras; otherwise it stays open and shows a toast.
 */
package com.mirivo.bgmaps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_Region;
import com.mirivo.bgmaps.K3.SpaceTokenizer;
import com.mirivo.bgmaps.develop.K_log;
import com.mirivo.bgmaps.routing.RoutePoint;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.analytics.HitBuilders;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Serves as the single click listener for both the Clear and Find buttons; state that spans the
 * steps lives in m_CurrentRoute.m_Params and in the fields below.
 */
public class FindRoute extends Activity implements View.OnClickListener  {

	/**
	 * Inner, not static, so it can read m_AC_Begin and write m_suggestedAutocompleteBegin
	 * directly; one is started per qualifying keystroke and none is cancelled.
	 */
	class FindSuggestBeginThread extends Thread  {

		public FindSuggestBeginThread(String name) {
			super(name);
		}
		@Override
		public void run()  {

			try  {
				// Reads the field again and trims it, so text of only spaces (e.g. "  ", which
				// passed the length-2 check) returns here without posting and leaves the old
				// drop-down in place.
				String s = m_AC_Begin.getText().toString().trim();
				if(s.length() == 0)  {
					return;
				}

				// Asks for at most m_limit (15) suggestions in the current region; this field is
				// written on the worker thread and read later by the handler on the UI thread.
				m_suggestedAutocompleteBegin = 
						BGMapsApp.m_android_dataService.FindSuggest(
								m_currentRegion, s, m_limit);

				// A null answer becomes an empty list so the handler always builds its KAdapter
				// over a non-null list.
				if(m_suggestedAutocompleteBegin == null)  {
					m_suggestedAutocompleteBegin = new ArrayList<String>();
				}

				Message msg = handlerSetBeginList.obtainMessage();
				// Posting at the front puts the adapter swap ahead of messages already waiting on
				// the UI thread.
				handlerSetBeginList.sendMessageAtFrontOfQueue(msg);
			}
			catch(Exception ex)  {
				K_log.e(ex.toString());
			}
		}
	}

	/**
	 * Works like FindSuggestBeginThread for the end field, with the same trim, empty-text return,
	 * null-to-empty rule and limit, but writes m_suggestedAutocompleteEnd and posts to
	 * handlerSetEndList.
	 */
	class FindSuggestEndThread extends Thread  {

		public FindSuggestEndThread(String name) {
			super(name);
		}
		@Override
		public void run()  {

			try  {
				String s = m_AC_End.getText().toString().trim();
				if(s.length() == 0)  {
					return;
				}

				m_suggestedAutocompleteEnd = 
						BGMapsApp.m_android_dataService.FindSuggest(
								m_currentRegion, s, m_limit);

				if(m_suggestedAutocompleteEnd == null)  {
					m_suggestedAutocompleteEnd = new ArrayList<String>();
				}

				Message msg = handlerSetEndList.obtainMessage();
				handlerSetEndList.sendMessageAtFrontOfQueue(msg);
			}
			catch(Exception ex)  {
				K_log.e(ex.toString());
			}
		}
	}	

	/**
	 * Static with a WeakReference so a queued message does not keep a closed activity alive; if
	 * the activity was collected the message is dropped. Built without a Looper during field
	 * initialisation, it binds to the creating thread's looper, so handleMessage runs on the
	 * thread that built the activity.
	 */
	static private class MyHandler_SetBeginList extends Handler  {
		private final WeakReference<FindRoute> mActivity; 
		public MyHandler_SetBeginList(FindRoute activity) { 
			mActivity = new WeakReference<FindRoute>(activity); 
		}
		@Override
		public void handleMessage(android.os.Message msg) {
			try  {
				FindRoute activity = mActivity.get();
				if (activity != null) {
					activity.ProccessHandler_SetBeginList();
				}
			}
			catch(Exception ex)  {
				K_log.e(ex.toString());
			}
		}
	};
	private final MyHandler_SetBeginList handlerSetBeginList = new MyHandler_SetBeginList(this);	

	/**
	 * Reads m_suggestedAutocompleteBegin at handling time, so if a later worker has replaced it
	 * since posting, the newer list is the one installed.
	 */
	private void ProccessHandler_SetBeginList()  {
		try  {
			m_AC_BeginAdapter =
					new KAdapter(FindRoute.this, R.layout.search_city_list, m_suggestedAutocompleteBegin);
			m_AC_BeginAdapter.setNotifyOnChange(true);
			m_AC_Begin.setAdapter(m_AC_BeginAdapter);
			// This is set for the begin list only.
			m_AC_Begin.setDropDownHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		}
		catch(Exception ex)  {
			K_log.e(ex.toString());
		}	
	}	

	/**
	 * Same weak-reference pattern as MyHandler_SetBeginList, for the end field.
	 */
	static private class MyHandler_SetEndList extends Handler  {
		private final WeakReference<FindRoute> mActivity; 
		public MyHandler_SetEndList(FindRoute activity) { 
			mActivity = new WeakReference<FindRoute>(activity); 
		}
		@Override
		public void handleMessage(android.os.Message msg) {
			try  {
				FindRoute activity = mActivity.get();
				if (activity != null) {
					activity.ProccessHandler_SetEndList();
				}
			}
			catch(Exception ex)  {
				K_log.e(ex.toString());
			}
		}
	};
	private final MyHandler_SetEndList handlerSetEndList = new MyHandler_SetEndList(this);	

	private void ProccessHandler_SetEndList()  {
		try  {
			m_AC_EndAdapter =
					new KAdapter(FindRoute.this, R.layout.search_city_list, m_suggestedAutocompleteEnd);
			m_AC_EndAdapter.setNotifyOnChange(true);
			m_AC_End.setAdapter(m_AC_EndAdapter);
		}
		catch(Exception ex)  {
			K_log.e(ex.toString());
		}	
	}	

	/**
	 * Receives the message posted once SelectEndAddress has set or cleared End, and runs the final
	 * checks on the UI thread.
	 */
	static private class MyHandler_EndAddressSelected extends Handler  {

		private final WeakReference<FindRoute> mActivity;

		public MyHandler_EndAddressSelected(FindRoute activity) { mActivity = new WeakReference<FindRoute>(activity); }

		@Override
		public void handleMessage(android.os.Message msg) {
			try  {
				FindRoute activity = mActivity.get();
				if (activity != null) {
					activity.ProccessHandler_EndAddressSelected();
				}
			}
			catch(Exception ex)  {
				K_log.e(ex.toString());
			}
		}
	};

	private final MyHandler_EndAddressSelected handlerEndAddressSelected = new MyHandler_EndAddressSelected(this);

	/**
	 * Last gate before the route request; each failed check shows a toast and returns, leaving the
	 * screen open for another try.
	 */
	private void ProccessHandler_EndAddressSelected()  {
		try  {
			// An End emptied by an empty candidate list or a cancelled dialog (both set new
			// RoutePoint()) stops here.
			if (K3_DPoint.IsNullOrEmpty(BGMapsApp.sInstance.m_CurrentRoute.m_Params.End.Point)) {
				Toast.makeText(FindRoute.this, "Не е избрана крайна точка", Toast.LENGTH_SHORT).show();
			} else {
				// Car false means public transport, allowed only when the regions of both points
				// have the alias "sofia", compared ignoring case; a begin in "Sofia" with an end
				// in any other alias is refused.
				if (BGMapsApp.sInstance.m_CurrentRoute.m_Params.Car == false) {
					K3_Region reg_begin = BGMapsApp.sInstance.m_Data.m_Regions.Get(BGMapsApp.sInstance.m_CurrentRoute.m_Params.Begin.Point);
					K3_Region reg_end = BGMapsApp.sInstance.m_Data.m_Regions.Get(BGMapsApp.sInstance.m_CurrentRoute.m_Params.End.Point);
					if (!reg_begin.Alias.equalsIgnoreCase("sofia") || !reg_end.Alias.equalsIgnoreCase("sofia")) {
						Toast.makeText(FindRoute.this, "Маршрут с градски транспорт е наличен само за София!", Toast.LENGTH_SHORT).show();
						return;
					}
				}

				// Exact equality of both X and Y means the points coincide; e.g. both at (23.32,
				// 42.69) is refused, while a difference in either coordinate passes.
				if(BGMapsApp.sInstance.m_CurrentRoute.m_Params.Begin.Point.X == BGMapsApp.sInstance.m_CurrentRoute.m_Params.End.Point.X)  {
					if(BGMapsApp.sInstance.m_CurrentRoute.m_Params.Begin.Point.Y == BGMapsApp.sInstance.m_CurrentRoute.m_Params.End.Point.Y)  {
						Toast.makeText(FindRoute.this, "Началната и крайната точки съвпадат!", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// Both points are resolved and checked, so the route is fetched in the background;
				// the three nulls are not read by doInBackground.
				new ProgressCtrlTask_Findroute().execute(new Integer[] { null, null, null });
			}
		}
		catch(Exception ex)  {
			K_log.e(ex.toString());
		}	
	}	   

	/**
	 * Receives the message posted once SelectBeginAddress has set or cleared Begin.
	 */
	static private class MyHandler_BeginAddressSelected extends Handler  {

		private final WeakReference<FindRoute> mActivity; 

		public MyHandler_BeginAddressSelected(FindRoute activity) { mActivity = new WeakReference<FindRoute>(activity); }

		@Override
		public void handleMessage(android.os.Message msg) {
			try  {
				FindRoute activity = mActivity.get();
				if (activity != null) {
					activity.ProccessHandler_BeginAddressSelected();
				}
			}
			catch(Exception ex)  {
				K_log.e(ex.toString());
			}
		}
	};

	private final MyHandler_BeginAddressSelected handlerBeginAddressSelected = new MyHandler_BeginAddressSelected(this);

	/**
	 * Only a resolved begin lets the chain go on; with an empty begin the end list gathered by the
	 * same Find is not used.
	 */
	private void ProccessHandler_BeginAddressSelected()  {
		try  {
			if (K3_DPoint.IsNullOrEmpty(BGMapsApp.sInstance.m_CurrentRoute.m_Params.Begin.Point))  {
				Toast.makeText(FindRoute.this, "Не е избрана начална точка", Toast.LENGTH_SHORT).show();
			}
			else  {
				// end_select_adr was filled by the same ProgressCtrlTask_FindBeginEndLists run, so
				// the end choice always comes after the begin choice, whether that was immediate
				// or made through a dialog.
				SelectEndAddress(end_select_adr);
			}
		}

		catch(Exception ex)  {
			K_log.e(ex.toString());
		}
	}	

	/**
	 * s is the whole field text. Two characters is the threshold: "So" starts a suggestion thread,
	 * while "S" or empty text installs an empty adapter so the drop-down has nothing to show.
	 */
	private void updateAdapterBegin(CharSequence s, 
			ArrayAdapter<String> adapterAutocomplete, 
			AutoCompleteTextView actv)  {

		if (s.length() >= 2) {
			FindSuggestBeginThread t = new FindSuggestBeginThread("find suggest begin");
			t.start();    
		} else if (s.length() < 2) {
			ArrayAdapter<String> tempArrayAdapter =
					new ArrayAdapter<String>(FindRoute.this, R.layout.search_city_list, new String[] {});
			tempArrayAdapter.setNotifyOnChange(true);
			actv.setAdapter(tempArrayAdapter);
		}
	}

	/**
	 * Same two-character threshold and behaviour for the end field.
	 */
	private void updateAdapterEnd(CharSequence s, 
			ArrayAdapter<String> adapterAutocomplete, 
			AutoCompleteTextView actv)  {

		if (s.length() >= 2) {
			FindSuggestEndThread t = new FindSuggestEndThread("find suggest end");
			t.start();    
		} else if (s.length() < 2) {
			ArrayAdapter<String> tempArrayAdapter =
					new ArrayAdapter<String>(FindRoute.this, R.layout.search_city_list, new String[] {});
			tempArrayAdapter.setNotifyOnChange(true);
			actv.setAdapter(tempArrayAdapter);
		}
	}

	/**
	 * Any edit, including setText from Clear, a suggestion pick or the clear icon, discards the
	 * resolved Begin. It is replaced by an unresolved point at (0,0) named after the full text
	 * with Final false, and the flag is set so Find looks the text up again.
	 */
	private final TextWatcher textWactherBegin = new TextWatcher() {

		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {

			BGMapsApp.sInstance.m_CurrentRoute.m_Params.Begin = new RoutePoint(new K3_DPoint(0, 0), s.toString(), false);
			m_bBeginTextChanged = true;
			updateAdapterBegin(s, m_AC_BeginAdapter, m_AC_Begin);

		}
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void afterTextChanged(Editable s) {}
	};

	/**
	 * Same reset for End on every edit of the end field.
	 */
	private final TextWatcher textWactherEnd = new TextWatcher() {


		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
			BGMapsApp.sInstance.m_CurrentRoute.m_Params.End = new RoutePoint(new K3_DPoint(0, 0), s.toString(), false);
			m_bEndTextChanged = true;
			updateAdapterEnd(s, m_AC_EndAdapter, m_AC_End);
		}
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void afterTextChanged(Editable s) {}

	};

	/**
	 * Shown while either background task runs and hidden in its onPostExecute.
	 */
	private ProgressBar m_PB;

	/**
	 * Checked means a car route; copied into m_Params.Car when Find is pressed and restored from
	 * it in onCreate.
	 */
	private ToggleButton m_TransportTypeButton;

	private MultiAutoCompleteTextView m_AC_Begin;		
	private MultiAutoCompleteTextView m_AC_End;

	/**
	 * Replaced wholesale by the suggestion workers and by Clear, never edited in place.
	 */
	private ArrayList<String> m_suggestedAutocompleteBegin = new ArrayList<String>();
	private ArrayList<String> m_suggestedAutocompleteEnd = new ArrayList<String>();

	/**
	 * Cap passed to both the suggestion lookup and the address lookup.
	 */
	private final int m_limit = 15;

	private Button m_ClearButton;
	private Button m_FindButton;

	/**
	 * Replaced by each suggestion result; item clicks read from whichever adapter is current.
	 */
	private KAdapter m_AC_BeginAdapter;
	private KAdapter m_AC_EndAdapter;

	@Override
	public void onClick(View v) {

		// Both buttons share this listener, so the view id decides the action.
		final int buttonId = v.getId();

		if(buttonId == m_ClearButton.getId()) {
			// Clearing the text fires the watchers, which set Begin and End to unresolved points
			// with empty names and install empty adapters; the flags force the next Find to look
			// both fields up again.
			BGMapsApp.sInstance.m_CurrentRoute.ClearAll();
			m_AC_Begin.setText("");
			m_AC_End.setText("");

			m_suggestedAutocompleteBegin = new ArrayList<String>();
			m_suggestedAutocompleteEnd = new ArrayList<String>();
			m_bBeginTextChanged = true;
			m_bEndTextChanged = true;
		}
		else if(buttonId == m_FindButton.getId()) {

			// Emptied here and again in onPreExecute, so no candidates from an earlier Find reach
			// the dialogs.
			begin_select_adr = new ArrayList<RoutePoint>();
			end_select_adr = new ArrayList<RoutePoint>();
			BGMapsApp.sInstance.m_CurrentRoute.m_SelectedPartIndex = -1;

			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard through the begin field's window token; both fields share one
			// window.
			imm.hideSoftInputFromWindow(m_AC_Begin.getWindowToken(),0); 

			// Without internet nothing is sent; only the lists and part index above have been
			// reset.
			if(!BGMapsApp.sInstance.InternetAvailable())  {
				BGMapsApp.ShowNoInternet();
				return;
			}

			// Stored before the lookups so the end handler's region check sees the current toggle.
			BGMapsApp.sInstance.m_CurrentRoute.m_Params.Car = m_TransportTypeButton.isChecked();

			String begin = m_AC_Begin.getText().toString();
			String end = m_AC_End.getText().toString();

			// Uses the untrimmed length, so a field holding only spaces passes and its text is
			// sent as a name to look up.
			if(begin.length() == 0)  {
				Toast.makeText(FindRoute.this, "Няма въведено начало!", Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(end.length() == 0)  {
				Toast.makeText(FindRoute.this, "Няма въведен край!", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// The analytics event is sent only after both fields are non-empty.
			BGMapsApp.sInstance.getDefaultTracker().send(new HitBuilders.EventBuilder()
			.setCategory("FindRoute")
			.setAction("route_clicked")
			.build());

			RoutePoint beginPoint;
			// A stored valid begin, e.g. one shown in onCreate, is reused with its point only
			// while the field is unedited (the flag is never reset to false); otherwise the typed
			// text becomes an unresolved point to look up.
			if(BGMapsApp.sInstance.m_CurrentRoute.m_Params.ValidBegin())  {
				if(m_bBeginTextChanged)  {
					beginPoint = new RoutePoint(new K3_DPoint(0, 0), begin, false);
				}
				else  {
					beginPoint = BGMapsApp.sInstance.m_CurrentRoute.m_Params.Begin;
				}
			}
			else  {
				beginPoint = new RoutePoint(new K3_DPoint(0, 0), begin, false);
			}

			RoutePoint endPoint;
			if(BGMapsApp.sInstance.m_CurrentRoute.m_Params.ValidEnd())  {
				if(m_bEndTextChanged)  {
					endPoint = new RoutePoint(new K3_DPoint(0, 0), end, false);
				}
				else  {
					endPoint = BGMapsApp.sInstance.m_CurrentRoute.m_Params.End;
				}
			}
			else  {
				endPoint = new RoutePoint(new K3_DPoint(0, 0), end, false);
			}

			// Starts the lookup chain; the Integer array is not read by the task.
			new ProgressCtrlTask_FindBeginEndLists(
					beginPoint, 
					endPoint).execute(new Integer[] { null, null, null });

			return;
		}   
	} // public void onClick(View v)

	/**
	 * getView reads the adapter's own items, which the drop-down's filter narrows to the typed
	 * word. Each suggestion result gets a new KAdapter rather than a change to the old list.
	 */
	class KAdapter extends ArrayAdapter<String> {

		private final ArrayList<String> m_objects;
		private final LayoutInflater m_li;
		private final int m_textViewResourceId;

		/**
		 * Keeps the row layout id for getView; the list goes to ArrayAdapter, which filters it and
		 * serves items through getItem.
		 */
		public KAdapter(Context context, int textViewResourceId,  ArrayList<String> objects) {
			super(context, textViewResourceId, objects);
			m_textViewResourceId = textViewResourceId; 
			m_objects = objects;
			m_li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View v;

			// Inflates and styles a row only when no recycled view is given; a recycled row
			// carries its ViewHolder in its tag, so the lookup and colour setup run once per row
			// view.
			if (convertView == null) {
				holder = new ViewHolder();
				// The layout must contain a TextView with id item_id, otherwise holder.post is
				// null and setText below throws.
				v = m_li.inflate(m_textViewResourceId, null);
				holder.post = (TextView) v.findViewById(R.id.item_id);
				holder.post.setTextColor(Color.BLACK);
				holder.post.setBackgroundColor(Color.WHITE);
				holder.post.setHintTextColor(Color.GRAY);
				v.setTag(holder);			        
			} 
			else {				
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}

			// getItem reads the adapter's current, possibly filtered, items by position.
			holder.post.setText(getItem(position));

			return v;
		}
	}

	// static class for the drop down list
	static class ViewHolder {
		/**
		 * The row's text view, found once at inflation and reused for every item the row later
		 * shows.
		 */
		private TextView post;		
	}

	/**
	 * Candidates from the last Find: filled by the first task; the begin list is read in its
	 * onPostExecute, the end list later by the begin handler.
	 */
	private ArrayList<RoutePoint> begin_select_adr;
	private ArrayList<RoutePoint> end_select_adr;

	/**
	 * Points that are not Final are looked up by name; Final ones pass through as lists of one
	 * item.
	 */
	private class ProgressCtrlTask_FindBeginEndLists extends AsyncTask<Integer,Integer,Integer>  {

		private final RoutePoint m_begin;
		private final RoutePoint m_end;

		public ProgressCtrlTask_FindBeginEndLists(RoutePoint begin, RoutePoint end)  {
			m_begin = begin;
			m_end = end;
		}

		@Override
		protected void onPreExecute()  {

			super.onPreExecute();
			m_PB.setVisibility(View.VISIBLE);
			// Reset on the UI thread before doInBackground runs, so a Final point is added to an
			// empty list.
			begin_select_adr = new ArrayList<RoutePoint>();
			end_select_adr = new ArrayList<RoutePoint>();
		}

		@Override
		protected void onPostExecute(Integer pp)  {

			super.onPostExecute(pp);
			// If the screen closed during the lookup, no dialog is shown and the progress bar is
			// left as it was.
			if (isFinishing() || isDestroyed()) return;
			m_PB.setVisibility(View.GONE);		
			// Starts with the begin list only; the end list is taken up by the begin handler.
			SelectBeginAddress(begin_select_adr);		
		}

		@Override
		protected Integer doInBackground(Integer... integers)  {

			try  {
				// Both points are always non-null when the task comes from onClick.
				if(m_begin != null && m_end != null)  {
					if(!m_begin.Final)  {
						// One match is then taken without asking and several open a chooser; a
						// null or empty result, or an exception that leaves the empty list, clears
						// Begin and ends in a toast.
						begin_select_adr = BGMapsApp.m_android_dataService.FindAddressForRoute(
								m_currentRegion, m_begin.Name, m_limit);
					}
					else  {
						// A Final point needs no lookup; a list of one makes SelectBeginAddress
						// use it without a dialog.
						begin_select_adr.add(m_begin);
					}

					if(!m_end.Final)  {
						end_select_adr = BGMapsApp.m_android_dataService.FindAddressForRoute(
								m_currentRegion, m_end.Name, m_limit);
					}
					else  {
						end_select_adr.add(m_end);
					}
				}
			}
			catch(Exception ex)  {
				K_log.e(ex.toString());
			}			
			// The return value is unused. Unless the screen has closed, onPostExecute goes on to the
			// begin choice, even after an exception here that was only logged.
			return 0;
		}			 
	}

	/**
	 * Computes the route for m_Params as left by the selection chain and stores the result in
	 * m_CurrentRoute.
	 */
	private class ProgressCtrlTask_Findroute extends AsyncTask<Integer,Integer,Integer>  {

		@Override
		protected void onPreExecute()  {
			super.onPreExecute();
			m_PB.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Integer pp)  {

			super.onPostExecute(pp);
			// Background exceptions are only logged, so IsValid on the shared route decides
			// between the toast and returning.
			m_PB.setVisibility(View.GONE);

			if (!BGMapsApp.sInstance.m_CurrentRoute.IsValid()) {
				Toast.makeText(FindRoute.this, "Не е намерен маршрут!", Toast.LENGTH_SHORT).show();
			}
			else {	
				double X1 = 0, Y1 = 0;
				// Only the begin point's coordinates go back to the caller, as doubles under "X"
				// and "Y"; the route stays in m_CurrentRoute.
				X1 = BGMapsApp.sInstance.m_CurrentRoute.m_Params.Begin.Point.X;
				Y1 = BGMapsApp.sInstance.m_CurrentRoute.m_Params.Begin.Point.Y;

				Intent intent = new Intent();
				intent.putExtra("X", X1);
				intent.putExtra("Y", Y1);
				// Replaces the RESULT_CANCELED set in onCreate; any other exit from the screen
				// keeps that result.
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}

		@Override
		protected Integer doInBackground(Integer... integers)  {
			try  {
				// The toggle value copied in onClick picks both the service call and the setter;
				// both read the same m_Params.
				if (BGMapsApp.sInstance.m_CurrentRoute.m_Params.Car) {
					BGMapsApp.sInstance.m_CurrentRoute.SetResultCar(BGMapsApp.m_android_dataService.GetCarRoute(
							BGMapsApp.sInstance.m_CurrentRoute.m_Params));
				}
				else {
					BGMapsApp.sInstance.m_CurrentRoute.SetResultPublic(
							BGMapsApp.m_android_dataService.GetPublicRoute(
									BGMapsApp.sInstance.m_CurrentRoute.m_Params));
				}

			}
			catch (Exception ex) {
				K_log.e(ex.toString());
			} 

			return 0;
		}
	}

	/**
	 * Every path sets Begin and then posts to handlerBeginAddressSelected, so the next step runs
	 * through the handler even after a dialog pick or cancel: a null or empty list clears Begin,
	 * one item is used directly, and two or more open a chooser.
	 */
	private void SelectBeginAddress(final ArrayList<RoutePoint> list)  {

		if(list != null && list.size() != 0)  {
			if(list.size() == 1)  {
				BGMapsApp.sInstance.m_CurrentRoute.m_Params.Begin = list.get(0);
				handlerBeginAddressSelected.sendEmptyMessage(0);										
			}
			else  {		    
				final CharSequence[] s = new CharSequence[list.size()];
				for(int i = 0; i < list.size(); i++)  {
					// Rows show each RoutePoint.Name in list order, so the tapped index maps
					// straight into list.
					s[i] = list.get(i).Name;				
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Изберете начална точка:");
				builder.setIcon(android.R.drawable.ic_menu_help);

				builder.setItems(s, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// list is captured as final, so the pick reads the same candidates that
						// were shown.
						BGMapsApp.sInstance.m_CurrentRoute.m_Params.Begin = list.get(which);
						handlerBeginAddressSelected.sendEmptyMessage(0);
					}
				});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						//cancel
						BGMapsApp.sInstance.m_CurrentRoute.m_Params.Begin = new RoutePoint();
						handlerBeginAddressSelected.sendEmptyMessage(0);
						return;
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		else  {
			// No candidates: Begin is emptied, so the handler shows the "no begin point" toast.
			BGMapsApp.sInstance.m_CurrentRoute.m_Params.Begin = new RoutePoint();
			handlerBeginAddressSelected.sendEmptyMessage(0);										
		}
	}

	/**
	 * Same three-way choice for End; its handler runs the final checks and starts the route task.
	 */
	private void SelectEndAddress(final ArrayList<RoutePoint> list)  {

		if(list != null && list.size() != 0)  {
			if(list.size() == 1)  {
				BGMapsApp.sInstance.m_CurrentRoute.m_Params.End = list.get(0);
				handlerEndAddressSelected.sendEmptyMessage(0);										
			}
			else  {		    
				final CharSequence[] s = new CharSequence[list.size()];
				for(int i = 0; i < list.size(); i++)  {
					s[i] = list.get(i).Name;				
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Изберете крайна точка:");
				builder.setIcon(android.R.drawable.ic_menu_help);
				builder.setItems(s, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Indexes the captured list in the same order as the dialog rows.
						BGMapsApp.sInstance.m_CurrentRoute.m_Params.End = list.get(which);
						handlerEndAddressSelected.sendEmptyMessage(0);
					}
				});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						//cancel
						BGMapsApp.sInstance.m_CurrentRoute.m_Params.End = new RoutePoint();
						handlerEndAddressSelected.sendEmptyMessage(0);
						return;
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		else  {
			// No candidates: End is emptied, which stops the chain at the end handler's first
			// check.
			BGMapsApp.sInstance.m_CurrentRoute.m_Params.End = new RoutePoint();
			handlerEndAddressSelected.sendEmptyMessage(0);										
		}
	}

	/**
	 * Stays null unless ads are enabled in onCreate; each lifecycle method skips it then.
	 */
	private AdManagerAdView m_adView;

	/**
	 * Set true by any edit after the watchers are attached and by Clear; never reset, so once true
	 * Find always looks that field's text up again.
	 */
	private boolean m_bBeginTextChanged;
	private boolean m_bEndTextChanged;	

	/**
	 * Alias from the launching intent's "CurrentRegionAlias" extra, passed to every suggestion and
	 * address lookup.
	 */
	private String m_currentRegion;


	@Override 
	public void onPause() {

		// The ad is paused before the activity pauses, resumed after it resumes and destroyed
		// before it is destroyed.
		if(m_adView != null)  {
			m_adView.pause();
		}
		super.onPause();
	}

	@Override 
	public void onResume() {

		super.onResume();
		if(m_adView != null)  {
			m_adView.resume();
		}
	}


	@Override 	
	protected void onDestroy() {

		if(m_adView != null)  {
			m_adView.destroy();
		}
		super.onDestroy();
	}    

	@Override
	protected void onStart() {

		super.onStart();
		// Lets the default analytics tracker record this activity automatically from now on.
		BGMapsApp.sInstance.getDefaultTracker().enableAutoActivityTracking(true);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)  {

		super.onCreate(savedInstanceState);
		// Default result, so Back or any failed path reports a cancel to the caller.
		setResult(RESULT_CANCELED);

		// Drops any earlier route result before the screen is shown.
		BGMapsApp.sInstance.m_CurrentRoute.ClearResult();
		setContentView(R.layout.find_route);
		this.setTitle("Търсене на маршрут");

		Bundle extras = getIntent().getExtras();
		// Without extras the method returns before any view is found or any listener attached.
		if(extras == null)  {
			return;
		}

		m_currentRegion = extras.getString("CurrentRegionAlias");  

		begin_select_adr = new ArrayList<RoutePoint>();
		end_select_adr = new ArrayList<RoutePoint>();

		m_PB = ((ProgressBar)findViewById(R.id.progressbar));

		// Only a warning here; Find checks the connection again.
		if(!BGMapsApp.sInstance.InternetAvailable())
			BGMapsApp.ShowNoInternet();

		// The ad view is found and loaded only when the service flag ad2 is set.
		if(BGMapsApp.sInstance.m_InfoFromService.ad2)  {

			if(m_adView == null)  {
				m_adView = (AdManagerAdView) this.findViewById(R.id.adView);
			}

			AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
			m_adView.loadAd(adRequest);
		}


		m_TransportTypeButton = ((ToggleButton)findViewById(R.id.tb_car) );

		m_ClearButton = (Button)findViewById(R.id.btn_clear);
		m_ClearButton.setOnClickListener(this);	

		m_FindButton = (Button)findViewById(R.id.btn_calculate);
		m_FindButton.setOnClickListener(this);

		m_AC_Begin = (MultiAutoCompleteTextView) findViewById(R.id.point1);
		m_AC_Begin.setVerticalScrollBarEnabled(true);
		m_AC_Begin.setVerticalFadingEdgeEnabled(true);

		// Starts empty; each suggestion result later installs a new adapter.
		m_AC_BeginAdapter =
				new KAdapter(FindRoute.this, R.layout.search_city_list, new ArrayList<String>());        	       
		m_AC_Begin.setTokenizer(new SpaceTokenizer());
		m_AC_Begin.setAdapter(m_AC_BeginAdapter);

		m_AC_Begin.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// For an ArrayAdapter the item id equals the position, so getItem((int) id)
				// returns the tapped suggestion from the adapter that was showing.
				if (m_AC_BeginAdapter != null) {
					String temp = m_AC_BeginAdapter.getItem((int) id);
					// Ensures one trailing space: "Vitosha" becomes "Vitosha ", while "Vitosha "
					// stays. The pick replaces the whole field, and the watcher then marks it
					// changed and may start another lookup.
					if (temp.charAt(temp.length()-1)!= ' ') {
						temp += " ";
					}
					m_AC_Begin.setText(temp);
					// Puts the cursor at the end so typing continues after the picked text.
					m_AC_Begin.setSelection(m_AC_Begin.getText().toString().length());
				}
			}
		});

		m_AC_Begin.setOnTouchListener(new View.OnTouchListener() {

	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	                // getCompoundDrawables returns left, top, right and bottom, so index 2 is the
	                // right drawable; if it is null, the exception is caught and logged and
	                // nothing is cleared.
	                final int DRAWABLE_RIGHT = 2;
	                
	                final float rawX = event.getX();
	                Drawable[] drawables = m_AC_Begin.getCompoundDrawables();
	                try { 
	                    Rect drawableRect = drawables[DRAWABLE_RIGHT].getBounds();
	                    // The icon is hit when x lies between its left edge and the right padding;
	                    // e.g. width 600, icon 48 and padding 16 give a range of 552 to 584.
	                    if(rawX >= (v.getWidth() - drawableRect.width()) &&  rawX <= (v.getWidth() - v.getPaddingRight())) {
	                        // tap on the right drawable clears the text
	                    	m_AC_Begin.setText("");
	                    }
	                } catch(Exception ex) {
	                	K_log.e(ex.toString());
	                }
	                m_AC_Begin.requestFocus();
	                // Returning false passes the event on to the field, so normal cursor and
	                // keyboard handling still happen.
	                return false;
	        }
	});      
		

		m_AC_End = (MultiAutoCompleteTextView) findViewById(R.id.point2);
		m_AC_End.setVerticalScrollBarEnabled(true);
		m_AC_End.setVerticalFadingEdgeEnabled(true);

		m_AC_EndAdapter =
				new KAdapter(FindRoute.this, R.layout.search_city_list, new ArrayList<String>());
		m_AC_End.setTokenizer(new SpaceTokenizer());
		m_AC_End.setAdapter(m_AC_EndAdapter);

		// Same whole-field replacement and trailing-space rule as the begin field.
		m_AC_End.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (m_AC_EndAdapter != null) {
					String temp = m_AC_EndAdapter.getItem((int) id);
					if (temp.charAt(temp.length()-1)!= ' ') {
						temp += " ";
					}
					m_AC_End.setText(temp);
					m_AC_End.setSelection(m_AC_End.getText().toString().length());
				}
			}
		});
		
		m_AC_End.setOnTouchListener(new View.OnTouchListener() {

	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	                final int DRAWABLE_RIGHT = 2;
	                
	                final float rawX = event.getX();
	                Drawable[] drawables = m_AC_End.getCompoundDrawables();
	                try { 
	                    Rect drawableRect = drawables[DRAWABLE_RIGHT].getBounds();
	                    // Same hit range for the end field's right drawable.
	                    if(rawX >= (v.getWidth() - drawableRect.width()) &&  rawX <= (v.getWidth() - v.getPaddingRight())) {
	                        // tap on the right drawable clears the text
	                    	m_AC_End.setText("");
	                    }
	                } catch(Exception ex) {
	                	K_log.e(ex.toString());
	                }
	                m_AC_End.requestFocus();
	                return false;
	        }
	});      

		// Restores the transport choice and the addresses from the shared m_Params.
		m_TransportTypeButton.setChecked(BGMapsApp.sInstance.m_CurrentRoute.m_Params.Car);


		// Filled before the watchers are attached, so this setText does not reset the stored
		// points or set the flags; an unedited field lets Find reuse the stored point.
		if(BGMapsApp.sInstance.m_CurrentRoute.m_Params.Begin.Name != null)  {
			m_AC_Begin.setText(BGMapsApp.sInstance.m_CurrentRoute.m_Params.Begin.Name);
			m_AC_Begin.setSelection(m_AC_Begin.getText().toString().length());
		}
		if(BGMapsApp.sInstance.m_CurrentRoute.m_Params.End.Name != null)  {
			m_AC_End.setText(BGMapsApp.sInstance.m_CurrentRoute.m_Params.End.Name);
		}


		// From here on every change to either field resets its point and may start a suggestion
		// lookup.
		m_AC_Begin.addTextChangedListener(textWactherBegin);
		m_AC_End.addTextChangedListener(textWactherEnd);
	} // onCreate
}
