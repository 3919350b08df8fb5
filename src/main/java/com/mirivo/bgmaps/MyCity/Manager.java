/*
 * Keeps in-memory lists of city messages, complaints and the user's own complaints. It draws
 * messages and complaints onto a map canvas and answers distance queries against them. The setters
 * replace a list by reference. A null argument is ignored for messages and complaints, while
 * SetMyComplaints swaps in a fresh empty list. Drawing projects each element to screen pixels and
 * draws only those that fall inside the screen, purple for messages and green for complaints.
 */
package com.mirivo.bgmaps.MyCity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_Scale;
import com.mirivo.bgmaps.MapEngine.ScreenTransformations;
import com.mirivo.bgmaps.ResourceContainer.Holder;

import java.util.ArrayList;
import java.util.List;

public class Manager {

    public ArrayList<Category> MessageCategories = new ArrayList<Category>();
    private ArrayList<Complaint>  m_Complains = new ArrayList<Complaint>();
    private ArrayList<Complaint>  m_MyComplains = new ArrayList<Complaint>();
    private ArrayList<Message> m_Messages = new ArrayList<Message>();
    /**
     * Stays null until assigned from outside, unlike the list fields above.
     */
    public ArrayList<Category> ComplaintGroups;
    private Paint m_paintRed;
    private Paint m_paintYellow;

    public Manager( ) {
        m_paintRed = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_paintRed.setColor(Color.RED);
        m_paintRed.setAlpha(0x81);

        m_paintYellow = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_paintYellow.setColor(Color.YELLOW);
        m_paintYellow.setAlpha(0x81);
    }

    public void LoadMyComplaintsFromService(){
        // Stores whatever the service returns. A null result becomes an empty list through
        // SetMyComplaints.
        SetMyComplaints(BGMapsApp.m_android_dataService.GetMyComplaints(10000, 1));
    }


    /**
     * Null becomes a new empty list, so GetMyComplaints never returns null. Any other list is kept
     * by reference, not copied.
     */
    public void SetMyComplaints(ArrayList<Complaint> mycomplains) {
        if (mycomplains == null) {
            m_MyComplains = new ArrayList<Complaint>();
            return;
        }
        m_MyComplains = mycomplains;
    }

    /**
     * Clears the current list in place, which may be the caller's list passed to SetMyComplaints.
     */
    public void ClearMyComplaints() {
        m_MyComplains.clear();
    }

    /**
     * Returns the live internal list, so a caller's changes affect this manager.
     */
    public List<Complaint > GetMyComplaints(){
        return m_MyComplains;
    }

    public void ClearMessages(){
        m_Messages.clear();
    }

    /**
     * A null argument keeps the previous messages instead of clearing them.
     */
    public void SetMessages(ArrayList<Message> messages){
        if (messages != null)
            m_Messages = messages;
    }

    public void SetComplains(ArrayList<Complaint> complains){
        if (complains != null)
            m_Complains = complains;
    }

    public void ClearComplains(){
        m_Complains.clear();
    }

    /**
     * A null canvas or null entries are skipped. The screen test avoids Draw calls for off-screen
     * messages, which get no bitmap and the purple paint.
     */
    public void DrawMessages(Canvas c, K3_Scale grid, Point scrSize, K3_DPoint screenCenterGeoPoint, int circlesize){
        if (c == null)
            return;
        for (int i = 0; i< m_Messages.size(); i++){
            Message m = m_Messages.get(i);
            if (m != null){
                Point pixScr = ScreenTransformations.PixelsFromScreenTL(m.Location, grid, scrSize, screenCenterGeoPoint);
                if (ScreenTransformations.InsideScreen(pixScr, scrSize)) {
                    Bitmap b = null;
                        m.Draw(c, grid, scrSize, screenCenterGeoPoint, b, false, Holder.paintPurple, circlesize);
                }
            }
        }
    }

    /**
     * Same flow as DrawMessages, but for complaints and using the green paint.
     */
    public void DrawComplains(Canvas c, K3_Scale grid, Point scrSize, K3_DPoint screenCenterGeoPoint, int circlesize){
        if (c == null)
            return;
        for (int i = 0; i< m_Complains.size(); i++){
            Complaint m = m_Complains.get(i);
            if (m != null){
                Point pixScr = ScreenTransformations.PixelsFromScreenTL(m.Location, grid, scrSize, screenCenterGeoPoint);
                if (ScreenTransformations.InsideScreen(pixScr, scrSize)) {
                    Bitmap b = null;
                        m.Draw(c, grid, scrSize, screenCenterGeoPoint, b, false, Holder.paintGreen, circlesize);
                }
            }
        }
    }

    /**
     * Linear scan that returns a new list, in stored order, of the messages within limitMeters of
     * pt.
     */
    public List<Message> MessagesByDistance(K3_DPoint pt, double limitMeters){
        List<Message> result = new ArrayList<Message>();
        for (Message c : m_Messages){
            if (c.InsideDistance(pt, limitMeters))
                result.add(c);
        }
        return result;
    }

    /**
     * Same scan as MessagesByDistance, applied to the complaints list.
     */
    public List<Complaint> ComplaintsByDistance(K3_DPoint pt, double limitMeters){
        List<Complaint> result = new ArrayList<Complaint>();
        for (Complaint c : m_Complains){
            if (c.InsideDistance(pt, limitMeters))
                result.add(c);
        }
        return result;
    }
}
