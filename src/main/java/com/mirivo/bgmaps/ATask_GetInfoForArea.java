/*
 * Finds what lies near a tapped map position off the UI thread, then presents it. doInBackground
 * fills two member lists with the nearest address and the nearby POIs and returns them joined.
 * onPostExecute, which AsyncTask runs on the UI thread afterwards, closes the progress dialog and
 * then either shows the single hit through the handler or hands both lists to a chooser.
 */
package com.mirivo.bgmaps;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.mirivo.bgmaps.Definitions.__Const__;
import com.mirivo.bgmaps.K3.K3_Address;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.ObjectsBase.BaseElement;
import com.mirivo.bgmaps.POI.POI_Extended;
import com.mirivo.bgmaps.POI.SelectFromList;
import com.mirivo.bgmaps.customcontrols.ThinProgressDialog;
import com.mirivo.bgmaps.develop.K_log;

import java.util.ArrayList;
import java.util.List;

class ATask_GetInfoForArea extends AsyncTask<Integer, Integer, ArrayList<BaseElement>> {
    private final K3_DPoint m_geo;
    private final Handler m_handler;
    private final MainScreen m_mainscreen;
    private ThinProgressDialog progressBar;
    private final List<K3_Address> m_listAdr;
    private final List<POI_Extended> m_listPOI;

    public ATask_GetInfoForArea(MainScreen ms, Handler handler, K3_DPoint GEO) {
        m_mainscreen = ms;
        m_handler = handler;
        m_geo = GEO;
        m_listAdr = new ArrayList<K3_Address>();
        m_listPOI = new ArrayList<POI_Extended>();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressBar = ThinProgressDialog.show(m_mainscreen, "");
    }

    @Override
    protected void onPostExecute(ArrayList<BaseElement> result) {
        super.onPostExecute(result);

        try {
            if (progressBar != null) {
                progressBar.dismiss();
                progressBar = null;
            }
        } catch (Exception ex) {
            K_log.e(ex.toString());
        }

        // An empty result, including the one returned before the map data is initialised, shows
        // nothing.
        if (0 == result.size()) {
            return;
        }
        else if (1 == result.size()) {
            BGMapsApp.m_LastUsedObject = result.get(0);
            Message msg = m_handler.obtainMessage(__Const__._MSG_SHOW_SELECTED_OBJ_FROM_MENU);
            msg.setData(result.get(0).ToBundle2());
            // Calling handleMessage directly processes the message at once on this thread instead
            // of queuing it.
            m_handler.handleMessage(msg);
        } else {
            SelectFromList selectFromList = new SelectFromList();
            selectFromList.Show(m_mainscreen, m_listAdr, m_listPOI, m_handler);
        }
    }

    @Override
    protected ArrayList<BaseElement> doInBackground(Integer... params) {
        if (!BGMapsApp.sInstance.m_Data.IsInited())
            return new ArrayList<BaseElement>();

        // The 50-pixel radius is turned into map distance with the current grid's MPP_Innacurate
        // factor, so a factor of 2.5 gives a search distance of 125.
        double dist;

        //max distance for searching POIs = 50 px
        dist = 50.0 * BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid().MPP_Innacurate;

        ArrayList<BaseElement> arr = new ArrayList<BaseElement>();

        K3_Address NearestAddress = BGMapsApp.m_android_dataService.GetNearestAddressByPosition2(
                m_geo, BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid().OriginalAlias);
        if (NearestAddress != null)
            m_listAdr.add(NearestAddress);

        // The address goes first, followed by the POIs, so a lone address or a lone POI becomes
        // the single result.
        arr.addAll(m_listAdr);
        m_listPOI.clear();

        m_listPOI.addAll(BGMapsApp.sInstance.m_POI_Manager.POIsByDistance(m_geo, dist));
        arr.addAll(m_listPOI);

        return arr;
    }
}
