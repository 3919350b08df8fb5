/*
 * Lets the user search addresses within a region and returns the chosen one to the caller as the
 * activity result. Typing two or more characters starts a FindSuggestThread, which fetches
 * suggestions into m_suggested and posts to handlerSetList; ProccessHandler then rebuilds the
 * drop-down adapter on the main thread. The find button runs ProgressCtrlTask, which fills the
 * shared locations list in the background and passes it to _ProceedSearchResult. A single hit, or
 * the one picked from a dialog, goes to _ShowSingleResult, which saves the search text, sets
 * RESULT_OK with the location extras and finishes.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivo.bgmaps.Config.GroupName;
import com.mirivo.bgmaps.Config.K_Storage;
import com.mirivo.bgmaps.K3.K3_SearchLocation;
import com.mirivo.bgmaps.K3.SpaceTokenizer;
import com.mirivo.bgmaps.develop.K_log;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FindActivity extends Activity {

    private ArrayList<String> m_suggested;
    private MultiAutoCompleteTextView m_AC;
    /**
     * Upper bound on the number of results, passed to both FindSuggest and FindAddress.
     */
    private final int m_limit = 15;
    private AdManagerAdView m_adView;
    /**
     * Every text change goes to updateAdapter, so each edit that leaves two or more characters
     * starts a new suggestion thread.
     */
    private final TextWatcher textWacther = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateAdapter(s, m_AC_Adapter, m_AC);
        }

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

    };
    private ProgressBar m_PB;
    private Button m_FindButton;
    private String m_last_search;
    /**
     * Static, so it counts onCreate calls across all instances of this activity for the log line.
     */
    private static int m_iCount;
    /**
     * Shared by the find button, ProgressCtrlTask and the result dialog; it is replaced with a
     * fresh empty list before each search and then by FindAddress's result.
     */
    private ArrayList<K3_SearchLocation> locations;
    private String m_currentRegionAlias;
    private KAdapter m_AC_Adapter;


    /**
     * Holds the activity only weakly, so a message still queued after the activity is gone neither
     * keeps it alive nor touches it; handleMessage does nothing once the reference is cleared.
     */
    private static class MyHandler_SetList extends Handler {
        private final WeakReference<FindActivity> mActivity;

        public MyHandler_SetList(FindActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                FindActivity activity = mActivity.get();
                if (activity != null) {
                    activity.ProccessHandler();
                }
            } catch (Exception ex) {
                K_log.e(ex.toString());
            }
        }
    }

    // creating a local Handle sub class
    private final MyHandler_SetList handlerSetList = new MyHandler_SetList(this);

    /**
     * Runs on the main thread through handlerSetList after FindSuggestThread has stored
     * m_suggested, wrapping that list in a new KAdapter so the drop-down shows the latest
     * suggestions.
     */
    public void ProccessHandler() {
        m_AC_Adapter = new KAdapter(this, R.layout.search_city_list, m_suggested);
        m_AC_Adapter.setNotifyOnChange(true);
        m_AC.setAdapter(m_AC_Adapter);
        m_AC.setDropDownHeight(ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onDestroy() {
        if (m_adView != null) {
            m_adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (m_adView != null) {
            m_adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Get tracker.
        Tracker t = BGMapsApp.sInstance.getDefaultTracker();
        // Set screen name.
        // Where path is a String representing the screen name.
        t.setScreenName("FindDialog");
        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());

        if (m_adView != null) {
            m_adView.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Get an Analytics Tracker to track our app.
        BGMapsApp app = BGMapsApp.sInstance;

        // This call explicitly enables auto screen view tracking.
        app.getDefaultTracker().enableAutoActivityTracking(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // With no extras the region is "bg"; with extras that lack "regonAlias", getString returns
        // null.
        m_currentRegionAlias = (bundle != null) ? bundle.getString("regonAlias") : "bg";
        // Ads show when there are no extras or when "showAds" is true. Extras without that key
        // read as false, so a present bundle with the key missing gives showAd false.
        boolean showAd = !(bundle != null && !bundle.getBoolean("showAds"));

        m_iCount++;
        K_log.i("FindDialog -> onCreate " + m_iCount);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_find);
        // Canceled is the default result, so leaving with back returns no location; only
        // _ShowSingleResult replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
        m_PB = (ProgressBar) findViewById(R.id.progressbar);
        getWindow().setGravity(Gravity.TOP);
        // Only warns here; the find button checks again and does not search while offline.
        if (!BGMapsApp.sInstance.InternetAvailable()) {
            BGMapsApp.ShowNoInternet();
        }

        m_FindButton = (Button) findViewById(R.id.btn_send);
        m_FindButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(m_AC.getWindowToken(), 0);

                // Clears earlier results before the empty-text check, so an empty search leaves an
                // empty list rather than old hits.
                locations = new ArrayList<>();
                m_last_search = m_AC.getText().toString();
                if (m_last_search.length() == 0) {
                    return;
                }

                // Get tracker.
                Tracker t = BGMapsApp.sInstance.getDefaultTracker();

                // Set screen name.
                // Where path is a String representing the screen name.
                t.setScreenName("FindDialog");

                // Send an event with the search text.
                t.send(new HitBuilders.EventBuilder().setCategory("FindDialog").setAction(m_last_search).build());

                // The analytics event is sent before this check, so offline attempts still produce
                // an event but never reach FindAddress.
                if (!BGMapsApp.sInstance.InternetAvailable()) {
                    BGMapsApp.ShowNoInternet();
                    return;
                }

                // The task's parameters are unused; the search text travels through the
                // constructor.
                new ProgressCtrlTask(m_last_search).execute(null, null, null);
            }
        });

        m_AC = findViewById(R.id.search_city);
        m_AC.setVerticalScrollBarEnabled(true);
        m_AC.setVerticalFadingEdgeEnabled(true);

        // Starts with an empty KAdapter; ProccessHandler later swaps in one backed by fetched
        // suggestions.
        m_AC_Adapter = new KAdapter(this, R.layout.search_city_list, new ArrayList<String>());
        // Registered before the saved search text is restored below, so restoring two or more
        // characters fetches suggestions at once.
        m_AC.addTextChangedListener(textWacther);
        m_AC.setTokenizer(new SpaceTokenizer());
        m_AC.setAdapter(m_AC_Adapter);

        m_AC.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rejects ids outside the current adapter, which ProccessHandler may replace
                // asynchronously between the list being shown and the click.
                if (null == m_AC_Adapter || id > m_AC_Adapter.getCount() - 1 || id < 0) {
                    return;
                }
                String strFromList = m_AC_Adapter.getItem((int) id);

                if (strFromList == null) {
                    return;
                }

                // Ensures a trailing space, so picking "Sofia" sets "Sofia " and the cursor, moved
                // to the end next, sits after the space.
                if (strFromList.charAt(strFromList.length() - 1) != ' ') {
                    strFromList += " ";
                }

                m_AC.setText(strFromList);
                m_AC.setSelection(m_AC.getText().toString().length());

            }
        });

        m_AC.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of getCompoundDrawables is the right-hand drawable, in the order left,
                // top, right, bottom.
                final int DRAWABLE_RIGHT = 2;

                // A touch on the right drawable clears the text
				try {
					float x = event.getX();
					Drawable[] drVector = m_AC.getCompoundDrawables();
					// Without a right drawable this entry is null and getBounds throws; the catch
					// logs it and the touch still only requests focus.
					Rect r1 = drVector[DRAWABLE_RIGHT].getBounds();
					// Example: field width 500, drawable width 40, right padding 10. Touches with x
					// from 460 to 490 clear the text.
					if (x >= (v.getWidth() - r1.width()) && x <= (v.getWidth() - v.getPaddingRight())) {
						m_AC.setText("");
					}
                } catch (Exception ex) {
                    K_log.e(ex.toString());
                }
                // Returning false leaves the event unconsumed, so normal cursor placement and
                // editing still happen.
                m_AC.requestFocus();
                return false;
            }

        });

        // Load last search string
        K_Storage st = new K_Storage();
        // Restores the text that _ShowSingleResult saved on the last chosen result; before any
        // such search the empty default is set.
        m_last_search = st.GetString(GroupName.Find, "search", "");

        if (m_last_search != null) {
            m_AC.setText(m_last_search);
            m_AC.setSelection(m_AC.getText().toString().length());
        }
        // The ad view is looked up only when ads are shown; otherwise m_adView stays null and
        // pause, resume and destroy skip it.
        if (showAd) {
            if (m_adView == null) {
                m_adView = (AdManagerAdView) findViewById(R.id.adView);
            }
            AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
            m_adView.loadAd(adRequest);
        }
    }

    /**
     * Runs off the main thread, so it only stores results in m_suggested and leaves adapter
     * changes to handlerSetList.
     */
    class FindSuggestThread extends Thread {

        public FindSuggestThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            try {
                // Reads the field's current text, which may be newer than the text that started
                // this thread; text that is blank after trimming ends the thread without a
                // request.
                String statement = m_AC.getText().toString().trim();
                if (statement.length() == 0) {
                    return;
                }

                m_suggested = BGMapsApp.m_android_dataService.FindSuggest(m_currentRegionAlias, statement, m_limit);

                // A null result becomes an empty list, so ProccessHandler always has a list to
                // wrap.
                if (m_suggested == null) {
                    m_suggested = new ArrayList<>();
                }

                // Send a new message to the queue in order to change the list data
                Message msg = handlerSetList.obtainMessage();
                // Sent to the front of the queue, so the new list is applied before other pending
                // messages.
                handlerSetList.sendMessageAtFrontOfQueue(msg);
            } catch (Exception ex) {
                K_log.e(ex.toString());
            }
        }

    } // end Thread

    // holds the text view of a list row
    static class ViewHolder2 {
        private TextView post;
    }

    // creating the list view data source adapter
    class KAdapter extends ArrayAdapter<String> {
        private final LayoutInflater m_li;
        private final int m_textViewResourceId;
        private final ArrayList<String> m_objects;

        public KAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
            m_textViewResourceId = textViewResourceId;
            m_objects = objects;
            m_li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reuses convertView and its ViewHolder2 tag when given; only newly inflated rows look up
         * the TextView and set black text on white with gray hints.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder2 holder;
            View view;

            if (convertView == null) {
                holder = new ViewHolder2();
                view = m_li.inflate(m_textViewResourceId, null);

                holder.post = (TextView) view.findViewById(R.id.item_id);
                holder.post.setTextColor(Color.BLACK);
                holder.post.setBackgroundColor(Color.WHITE);
                holder.post.setHintTextColor(Color.GRAY);
                view.setTag(holder);

            }
            else {
                view = convertView;
                holder = (ViewHolder2) view.getTag();
            }

            // getItem reads the adapter's own data, which the drop-down's filter narrows to the
            // typed word, so the position indexes the rows shown.
            holder.post.setText(getItem(position));

            return view;
        }
    }

    /**
     * Two characters is the threshold. For "So" a FindSuggestThread starts, while for "S" or empty
     * text the view gets an empty plain ArrayAdapter, so earlier suggestions disappear.
     */
    private void updateAdapter(CharSequence s, ArrayAdapter<String> adapter, AutoCompleteTextView textView) {

        if (s.length() >= 2) {
            new FindSuggestThread("find suggest").start();
            return;
        }

        if (s.length() < 2) {

            ArrayAdapter<String> updateAdapter = new ArrayAdapter<>(this, R.layout.search_city_list,
                    new String[] {});

            updateAdapter.setNotifyOnChange(true);
            textView.setAdapter(updateAdapter);

        }

    }

    /**
     * Shows the progress bar while FindAddress runs in the background, then hands the list to
     * _ProceedSearchResult on the main thread.
     */
    private class ProgressCtrlTask extends AsyncTask<Integer, Integer, Integer> {

        private final String m_data;

        public ProgressCtrlTask(String data) {
            m_data = data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            m_PB.setVisibility(View.VISIBLE);
            // Resets results, so a failed lookup leaves an empty list and _ProceedSearchResult
            // shows the not-found message.
            locations = new ArrayList<>();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Skips all UI work when the activity closed during the search, since the toast and
            // dialog need a live activity.
            if (isFinishing() || isDestroyed()) return;
            m_PB.setVisibility(View.GONE);
            _ProceedSearchResult();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                if (m_data == null) {
                    return 0;
                }
                // Overwrites the list from the background thread; on an exception the empty list
                // from onPreExecute stays.
                locations = BGMapsApp.m_android_dataService.FindAddress(m_currentRegionAlias, m_data, m_limit);
            } catch (Exception ex) {
                K_log.e(ex.toString());
            }
            return 0;
        }
    };

    /**
     * Chooses by result count: none shows a toast, one is returned directly, and several open a
     * picker dialog.
     */
    private void _ProceedSearchResult() {
        int i;
        if (locations == null || locations.size() == 0) {
            Toast.makeText(this, getString(R.string.FindNotFoundResultMessage), Toast.LENGTH_LONG).show();
            return;
        }
        if (locations.size() == 1) {
            _ShowSingleResult(locations.get(0));
            return;
        }
        CharSequence[] items = new CharSequence[locations.size()];
        for (i = 0; i < locations.size(); i++) {
            // Each row reads "Header ; Description" and keeps the index of its location, so a
            // click on row 2 returns locations.get(2).
            items[i] = locations.get(i).Header + " ; " + locations.get(i).Description;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Information);
        builder.setIcon(R.drawable.ic_light_noaction_info);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                _ShowSingleResult(locations.get(item));
            }
        });
        builder.create().show();
    }

    private void _ShowSingleResult(K3_SearchLocation k3_SearchLocation) {

        K_Storage st = new K_Storage();
        // Saved only when a location is chosen, so the next onCreate preloads the last search that
        // produced a result.
        st.PutString(GroupName.Find, "search", m_last_search);
        Bundle bundle = k3_SearchLocation.ToBundle2();
        // Adds a Zoom flag set to true alongside the location's own extras.
        bundle.putBoolean("Zoom", true);
        // Reuses the launching intent, so the caller gets back its original extras plus these
        // location fields.
        Intent intent = getIntent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

}
