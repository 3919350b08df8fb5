/*
 * Holds a private RGB_565 copy of a bitmap and draws it onto a canvas shifted by an offset, with a
 * white background behind it.
 */
package com.mirivo.bgmaps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.mirivo.bgmaps.develop.K_log;

public class BitmapForDrag
{
	private Bitmap m_BMP;
	public BitmapForDrag()
	{
	}
	/**
	 * A null argument keeps the current copy. Otherwise the old copy is recycled before the new
	 * immutable one is made, so callers may reuse or recycle their own bitmap.
	 */
	public void Set(Bitmap b)
	{
		if (b==null) return;
		long tick;
		tick=System.currentTimeMillis();
        if (m_BMP!=null)
        {
            m_BMP.recycle();
        }
		m_BMP=null;
		m_BMP=b.copy(Bitmap.Config.RGB_565, false);
		K_log.i(""+(System.currentTimeMillis()-tick)+"ms. за GrabDragBitmap");		
	}
	public void Clear()
	{
        if (m_BMP!=null)
        {
        	m_BMP.recycle();
        }
        m_BMP=null;
	    return;
	}
	public int Height()
	{
		if (m_BMP==null) return 0;
		return m_BMP.getHeight();
	}
	public int Width()
	{
		if (m_BMP==null) return 0;
		return m_BMP.getWidth();
	}
	public Bitmap Get()
	{
		return m_BMP;
	}
	public void OffsetScreenBmp(int offsetX, int offsetY,Canvas screencanvas)
	{
		if (m_BMP==null)
		{
			K_log.i("BitmapForDrag -> Attempt to use null bmp");
			return;
		}
        long t;
        try 
        {
    		t=System.currentTimeMillis();
    		Rect source = new Rect(0,0,m_BMP.getWidth(),m_BMP.getHeight());
    		// The whole bitmap is stretched to the canvas size and moved by the offset. For
    		// example, an offset of (20,-10) on a 480x800 canvas gives the destination
    		// (20,-10,500,790), and the white fill shows through the uncovered strip.
    		Rect dest= new Rect(offsetX,offsetY,offsetX+screencanvas.getWidth(),offsetY+screencanvas.getHeight());
    		screencanvas.drawColor(Color.WHITE);
    		screencanvas.drawBitmap(m_BMP, source , dest, null);
            K_log.i(""+(System.currentTimeMillis()-t)+"ms. за BitmapForDrag->OffsetScreenBmp dx="+offsetX+" dy="+offsetY);        	
	    } 
        catch (Exception e) 
        {
        	K_log.e("GetOffsetCopy exception="+e.toString());
	    }
        return;
    }	
}
