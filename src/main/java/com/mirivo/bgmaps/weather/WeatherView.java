/*
 * Shows a weather icon and temperature on a mostly opaque white panel, and refreshes them on a
 * timer. Each tick moves to the activity's UI thread and reads the current region alias. It then
 * either hides the panel or has WeatherTask fill both views from a URL built with that region's
 * cached name. Hiding clears the views and makes the background transparent, and a refresh
 * restores the alpha. StartUpdater must run before Update() or StopUpdater have anything to act
 * on.
 */
package com.mirivo.bgmaps.weather;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.R;
import com.mirivo.bgmaps.develop.K_log;

import java.util.Timer;
import java.util.TimerTask;

public class WeatherView extends RelativeLayout {

    /**
     * Background alpha on the 0–255 scale, so 220 leaves the white panel mostly opaque; _resetUI
     * drops it to 0.
     */
    private final int m_transparent = 220;

    private Timer m_timer;
    private TimerTask m_updateTask;
    private Activity m_Activity;
    private ImageView myImageView=null;
    private TextView myTempView=null;

    public WeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.weather, this);
        loadViews();
    }

    public WeatherView(Context context) {
        super(context);
        loadViews();
    }

    public WeatherView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadViews();
    }

    private void loadViews() {
        myTempView = (TextView) findViewById(R.id.txt);
        myImageView = (ImageView) findViewById(R.id.img);
        setBackgroundColor(Color.WHITE);
        getBackground().setAlpha(m_transparent);
        m_timer = new Timer();
    }

    public void StartUpdater(Activity activity, int delay) {
        // A cancelled Timer cannot schedule again, so each start needs a new one; the previous one
        // is cancelled first.
        if (m_timer != null)
            m_timer.cancel();
        m_timer = new Timer();
        m_Activity = activity;
        // Timer tasks run on the timer's own background thread, so the body is posted to the
        // activity's UI thread before any view is touched.
        m_updateTask = new TimerTask() {
            @Override
            public void run() {
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {                    
                    try {
                        String regionAlias = BGMapsApp.sInstance.m_currentPoint.GetRegionAlias();
                        // Regions that IsBG accepts get no weather, so the panel is hidden for
                        // them.
                        if (BGMapsApp.sInstance.m_Data.m_Regions.IsBG(regionAlias)) {
                            _resetUI();
                        }
                        else {

                            // A region with no cached name, or an empty one, also hides the panel
                            // instead of sending a request.
                            String sinName = BGMapsApp.sInstance.m_WeatherCache.Get(regionAlias);
                            // The base URL can be overridden through a system property, and the
                            // region's cached name is appended to it.
                            if (sinName != null && !sinName.isEmpty())
                                Update(System.getProperty("bgmaps.weatherUrl", "http://sinoptik.bg/api/bgmaps/") + sinName);
                            else
                                _resetUI();

                        }
                        
                    } catch (Exception e) {
                        // Any failure, such as a missing point or missing cache data, hides the
                        // panel rather than leaving stale values shown.
                        _resetUI();
                        e.printStackTrace();
                    }
                }
            });
            }
        };
        
        // the period is given in seconds
        m_timer.schedule(m_updateTask, 100, delay * 1000);
        K_log.i("Start weather updater");
    }

    public void StopUpdater() {
        if (m_timer != null)
            m_timer.cancel();
        K_log.i("Stop weather updater");
    }

    private void Update(String request) {
        // Undoes an earlier _resetUI so the fetched result is visible.
        getBackground().setAlpha(m_transparent);
        new WeatherTask(getContext(), myImageView, myTempView).execute(request);
    }

     
     private void _resetUI() {
         myImageView.setImageBitmap(null);
         myTempView.setText((String)null);
         getBackground().setAlpha(0);
     }
 
    /**
     * Runs the last scheduled task at once on the caller's thread, which only posts work to the UI
     * thread; before StartUpdater it does nothing.
     */
    public void Update() {
        if (m_updateTask != null)
            m_updateTask.run();
    }

}
