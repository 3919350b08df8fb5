/*
 * Search dialog at the top of the screen with autocomplete fields for a city and an address. Once
 * a field holds two or more characters, each edit starts a new thread that asks the data service
 * for up to 15 suggestions, stores them in a shared list, and posts to a UI-thread handler that
 * rebuilds that field's adapter. Pressing search records both texts in static fields, and an
 * AsyncTask fetches up to m_limit locations. _ProceedSearchResult then shows a toast, a picker, or
 * the single match, which is passed to the map handler.
 */
package com.mirivo.bgmaps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.MultiAutoCompleteTextView;

import com.mirivo.bgmaps.Config.GroupName;
import com.mirivo.bgmaps.Config.K_Storage;
import com.mirivo.bgmaps.K3.K3_SearchLocation;
import com.mirivo.bgmaps.K3.SpaceTokenizer;
import com.mirivo.bgmaps.develop.K_log;

import java.util.ArrayList;

public class FindDialog extends Dialog {

	/**
	 * Static, so the last texts outlive the dialog and can be read through the getters. The
	 * constructor loads them from K_Storage, and each search click overwrites them with the
	 * current field text.
	 */
	private static String m_last_city_search;
	private static String m_last_address_search;

	Button m_FindButton;

	MultiAutoCompleteTextView m_AC_City;
	ArrayAdapter<String> m_AC_CityAdapter;
	private ArrayList<String> m_suggestedcities = new ArrayList<String>();

	MultiAutoCompleteTextView m_AC_Address;
	ArrayAdapter<String> m_AC_AddressAdapter;
	private ArrayList<String> m_suggestedaddresses = new ArrayList<String>();

	private final MainScreen m_Appcontext;
	Handler m_handlerShowFindOnMap;
	private final K_Storage m_stor;

	private final String Find_ZeroResults = "Няма намерени резултати";

	public static String GetLastCitySearch() {
		return m_last_city_search;
	}

	public static String GetLastAddressSearch() {
		return m_last_address_search;
	}

	public FindDialog(MainScreen context, K_Storage stor,
			Handler handlerShowFindOnMap) {
		super(context);

		m_Appcontext = context;
		m_handlerShowFindOnMap = handlerShowFindOnMap;

		m_stor = stor;

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_find);

		getWindow().setGravity(Gravity.TOP);

		// This check only warns when the dialog opens; the search button checks the connection
		// again before each search.
		if (BGMapsApp.sInstance.InternetAvailable() == false) {
			K_Toast.ShowPOIDetails(m_Appcontext, "Няма интернет връзка");
		}

		m_FindButton = (Button) findViewById(R.id.btn_send);
		m_FindButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) m_Appcontext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Both fields share the dialog window, so the city field's token hides the
				// keyboard whichever field has focus.
				imm.hideSoftInputFromWindow(m_AC_City.getWindowToken(), 0);

				locations = new ArrayList<K3_SearchLocation>();

				m_last_city_search = m_AC_City.getText().toString();
				m_last_address_search = m_AC_Address.getText().toString();

				// в случай, че търсения текст е празен, не търсим и не
				// изобразяваме съобщение за грешка
				if (m_last_city_search.length() == 0 && m_last_address_search.length() == 0)
					return;

				// Reached only when at least one field is non-empty; with both fields empty the
				// click returns without searching and without a message.
				BGMapsApp.sInstance.m_Analitycs.trackEvent("FindDialog", "searched city", m_last_city_search, 0);

				if (BGMapsApp.sInstance.InternetAvailable() == false) {
					K_Toast.ShowPOIDetails(m_Appcontext, "Няма интернет връзка");
				} else {
					// The null params are not used; city and address reach the task through its
					// constructor.
					new ProgressCtrlTask(m_last_city_search, m_last_address_search).execute(null, null, null);
				}
			}
		});

		// setup autocomplete for city
		m_AC_City = (MultiAutoCompleteTextView) findViewById(R.id.search_city);
		m_AC_City.setVerticalScrollBarEnabled(true);
		m_AC_City.setVerticalFadingEdgeEnabled(true);
		m_AC_CityAdapter = new ArrayAdapter<String>(this.getContext(),
				R.layout.search_city_list,
				new String[] {});

		m_AC_City.addTextChangedListener(textWactherCity);
		m_AC_City.setTokenizer(new SpaceTokenizer());
		m_AC_City.setAdapter(m_AC_CityAdapter);
		m_AC_City
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (m_AC_CityAdapter != null) {
							// ArrayAdapter ids equal positions, so the id works as an index into
							// the adapter.
							String selectedString = m_AC_CityAdapter
									.getItem((int) id);
							// A trailing space is appended unless one is already present: "Sofia"
							// becomes "Sofia ". The cursor then moves to the end.
							if (selectedString.charAt(selectedString.length() - 1) != ' ') {
								selectedString = selectedString + " ";
							}
							
							// setText fires the city watcher, so picking an item starts another
							// suggestion lookup for the new text.
							m_AC_City.setText(selectedString);
							m_AC_City.setSelection(m_AC_City.getText().toString().length());
							
						}
					}
				});

		m_AC_City.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//изтриваме старата стойност на полето
				m_AC_City.setText("");
				m_AC_City.requestFocus();
			}
		});

		// setup autocomplete for address
		m_AC_Address = (MultiAutoCompleteTextView) findViewById(R.id.search_address);
		m_AC_Address.setVerticalScrollBarEnabled(true);
		m_AC_Address.setVerticalFadingEdgeEnabled(true);
		m_AC_AddressAdapter = new ArrayAdapter<String>(this.getContext(),
				R.layout.search_city_list,
				new String[] {});

		m_AC_Address.addTextChangedListener(textWactherAddress);
		m_AC_Address.setTokenizer(new SpaceTokenizer());
		m_AC_Address.setAdapter(m_AC_AddressAdapter);
		m_AC_Address
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (m_AC_CityAdapter != null) {
							String selectedString = m_AC_AddressAdapter.getItem((int) id);
							if (selectedString.charAt(selectedString.length() - 1) != ' ') {
								selectedString = selectedString + " ";
							}
							
							m_AC_Address.setText(selectedString);
							m_AC_Address.setSelection(m_AC_Address.getText().toString().length());
							
						}
					}
				});
		
		m_AC_Address.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//изтриваме старата стойност на полето
				m_AC_Address.setText("");
				m_AC_Address.requestFocus();
			}
		});

		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED opens the keyboard while the dialog is being built.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		// The default "" keeps these non-null in the normal case. Restoring a city of two or more
		// characters fires the watcher and starts a suggestion thread at once.
		m_last_city_search = m_stor.GetString(GroupName.Find, "city", "");
		m_last_address_search = m_stor.GetString(GroupName.Find, "address", "");
		
		if (m_last_city_search != null) {
			m_AC_City.setText(m_last_city_search);
			m_AC_City.setSelection(m_AC_City.getText().toString().length());
		}
		
		if (m_last_address_search != null) {
			// Unlike the city field, the cursor is not moved to the end here.
			m_AC_Address.setText(m_last_address_search);
		}
	}

	private TextWatcher textWactherCity = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			updateAdapterCity(s, m_AC_CityAdapter, m_AC_City);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private void updateAdapterCity(CharSequence s,
			ArrayAdapter<String> adapter, AutoCompleteTextView aCT) {
		// With a threshold of two characters, "S" installs an empty adapter and "So" starts a
		// lookup. The thread reads the field itself rather than s.
		if (s.length() >= 2) {
			FindSuggestCityThread thread = new FindSuggestCityThread();
			thread.start();
		} else if (s.length() < 2) {
			ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(
					this.getContext(), R.layout.search_city_list,
					new String[] {});
			adapter1.setNotifyOnChange(true);
			aCT.setAdapter(adapter1);
		}
	}

	private TextWatcher textWactherAddress = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			updateAdapterAddress(s, m_AC_AddressAdapter, m_AC_Address);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private void updateAdapterAddress(CharSequence s,
			ArrayAdapter<String> adapter, AutoCompleteTextView aCT) {
		// Same threshold as for the city; the address lookup also sends the current city text.
		if (s.length() >= 2) {
			FindSuggestAddressThread thread = new FindSuggestAddressThread();
			thread.start();
		} else if (s.length() < 2) {
			ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(
					this.getContext(), R.layout.search_city_list,
					new String[] {});
			adapter1.setNotifyOnChange(true);
			aCT.setAdapter(adapter1);
		}
	}

	// ===============private functions===============
	private void _ProceedSearchResult() {

		// 0 резултат от търсенето
		if (locations == null || locations.size() == 0) {
			// locations is null when FindAddress returned null. If FindAddress threw, it is still
			// the empty list set in onPreExecute, so both cases end here.
			K_Toast.ShowSearchDetails(m_Appcontext,
					Find_ZeroResults);
			BGMapsApp.sInstance.m_Analitycs.trackEvent("FindDialog", "result", "0 found", 0);
			return;
		}

		// повече от 1 резултат от търсенето
		if (locations.size() != 1) {

			BGMapsApp.sInstance.m_Analitycs.trackEvent("FindDialog", "result", "multiple results", locations.size());
			
			// Each picker row reads "Header ; Description", and a row's index matches its index in
			// locations.
			CharSequence[] items = new CharSequence[locations.size()];

			for (int iA = 0; iA < locations.size(); iA++) {
				items[iA] = locations.get(iA).Header + " ; " + locations.get(iA).Description;
			}
			AlertDialog.Builder adb = new AlertDialog.Builder(m_Appcontext);
			adb.setTitle("Информация");
			adb.setIcon(R.drawable.ic_light_noaction_info);
			adb.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					_ShowSingleResult(locations.get(item));
				}
			});
			AlertDialog alert = adb.create();
			alert.show();
			// FindDialog closes as soon as the picker is shown. The picker's callback still reads
			// locations after this dialog is gone.
			this.dismiss();

			return;
		}
		// единствено 1 резултат
		BGMapsApp.sInstance.m_Analitycs.trackEvent("FindDialog", "result", " single result found", 0);
		
		// Exactly one match is shown directly and the dialog closes.
		K3_SearchLocation loc = locations.get(0);
		_ShowSingleResult(loc);
		this.dismiss();
	}

	private void _ShowSingleResult(K3_SearchLocation loc) {

		//запазваме данните от търсенето
		m_stor.PutString(GroupName.Find, "city", m_last_city_search);	
		// Storage is written only when a result is shown, so a search with no result leaves the
		// stored texts unchanged even though the static fields have already changed.
		m_stor.PutString(GroupName.Find, "address", m_last_address_search);	
		
		Message msg = m_handlerShowFindOnMap.obtainMessage();
		
		Bundle b = loc.ToBundle2();
		// Zoom=true is added to the location's bundle for the map handler.
		b.putBoolean("Zoom", true);
		
		msg.setData(b);
		// handleMessage is called directly, so the map update runs synchronously on this thread
		// instead of being queued.
		m_handlerShowFindOnMap.handleMessage(msg);
		
	}

	// ===============Nested classes===============
	class FindSuggestCityThread extends Thread {

		@Override
		public void run() {
			try {
				// Runs off the UI thread and reads the field text here. Whitespace-only input
				// trims to "" and sends nothing.
				String city = m_AC_City.getText().toString().trim();

				if (city.length() != 0) {
					// Reassigns the list that handlerSetCityList reads, and a null reply is
					// replaced by an empty list. Posting at the front of the queue lets the
					// adapter rebuild run ahead of other pending messages.
					m_suggestedcities = BGMapsApp.m_android_dataService.FindCitySuggest(city, 15);

					if (m_suggestedcities == null) {
						m_suggestedcities = new ArrayList<String>();
					}

					final Message msg = handlerSetCityList.obtainMessage();
					handlerSetCityList.sendMessageAtFrontOfQueue(msg);
				}
			} catch (Exception e) {
				// On failure no message is posted, so the previous suggestions stay in the
				// adapter.
				e.printStackTrace();
				K_log.e(e.toString());
			}
		}
	}

	class FindSuggestAddressThread extends Thread {

		@Override
		public void run() {
			try {
				String adr = m_AC_Address.getText().toString().trim();
				if (adr.length() != 0) {
					// The address is trimmed but the city text is sent as typed, trailing space
					// included.
					m_suggestedaddresses = BGMapsApp.m_android_dataService.FindAddressSuggest(m_AC_City.getText().toString(), adr, 15);

					if (m_suggestedaddresses == null) {
						m_suggestedaddresses = new ArrayList<String>();
					}

					final Message msg = handlerSetAddressList.obtainMessage();
					handlerSetAddressList.sendMessageAtFrontOfQueue(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				K_log.e(e.toString());
			}
		}
	}

	/**
	 * Upper bound on search results, the same count the suggestion calls pass as a literal.
	 */
	private final int m_limit = 15;
	/**
	 * Shared by the search task, the result handling and the picker callback; it is replaced in
	 * the click handler, in onPreExecute and in doInBackground.
	 */
	private ArrayList<K3_SearchLocation> locations;

	private class ProgressCtrlTask extends AsyncTask<Integer, Integer, Integer> {

		private ProgressDialog progressBar;
		private final String m_city;
		private final String m_data;

		public ProgressCtrlTask(String city, String data) {
			m_city = city;
			m_data = data;
		}

		protected void onPreExecute() {
			super.onPreExecute();

			progressBar = new ProgressDialog(FindDialog.this.getContext());
			progressBar.setIndeterminate(true);
			progressBar.setMessage("Търсене в BGMAPS .......");
			progressBar.show();

			// Reset on the UI thread so that a failed lookup ends as zero results instead of
			// showing stale ones.
			locations = new ArrayList<K3_SearchLocation>();
		}

		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			progressBar.dismiss();
			_ProceedSearchResult();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				// Both texts come from getText().toString(), so this branch is reached only if a
				// caller passes null.
				if (m_city == null || m_data == null) {
					return 0;
				} else {
					locations = BGMapsApp.m_android_dataService.FindAddress(m_city, m_data, m_limit);
				}
			} catch (Exception e) {
				e.printStackTrace();
				K_log.e(e.toString());
			}
			return 0;
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the dialog. Each
	 * message builds a new adapter over the current suggestion list instead of updating the old
	 * one.
	 */
	private Handler handlerSetCityList = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				m_AC_CityAdapter = new ArrayAdapter<String>(m_Appcontext,
						R.layout.search_city_list, m_suggestedcities);
				
				m_AC_CityAdapter.setNotifyOnChange(true);
				m_AC_City.setAdapter(m_AC_CityAdapter);
				// Only the city drop-down is stretched to full height; the address drop-down keeps
				// its default height.
				m_AC_City.setDropDownHeight(WindowManager.LayoutParams.MATCH_PARENT);
			} catch (Exception e) {
				e.printStackTrace();
				K_log.e(e.toString());
			}
		}
	};

	private Handler handlerSetAddressList = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// Same rebuild as for the city, over the shared address list.
				m_AC_AddressAdapter = new ArrayAdapter<String>(m_Appcontext,
						R.layout.search_city_list, m_suggestedaddresses);
				
				m_AC_AddressAdapter.setNotifyOnChange(true);
				m_AC_Address.setAdapter(m_AC_AddressAdapter);
			} catch (Exception e) {
				e.printStackTrace();
				K_log.e(e.toString());
			}
		}
	};
}
