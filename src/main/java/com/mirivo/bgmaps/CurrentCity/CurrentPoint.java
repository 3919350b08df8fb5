/*
 * Tracks the map's current geographic point, its region, and which of the region's scale aliases
 * is active. Scales are ordered by position: index 0 is the most detailed, so zooming in moves
 * toward 0 and zooming out moves toward the end of the list. The active position and alias are
 * static, so every instance shares them and each constructor or SetCurrentPoint call overwrites
 * them for all. The active alias is resolved to a K3_Scale through the application's global scale
 * table, which then converts between coordinates and pixels.
 */
package com.mirivo.bgmaps.CurrentCity;

import android.graphics.Point;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_Helper;
import com.mirivo.bgmaps.K3.K3_Region;
import com.mirivo.bgmaps.K3.K3_Scale;
import com.mirivo.bgmaps.develop.K_log;

public class CurrentPoint {
	private K3_DPoint m_PT;
	private K3_Region m_Region;

	/**
	 * "m5k" is used only until a constructor or SetCurrentPoint runs.
	 */
	private static int     m_CurrentGridPos = 0;
	private static String  m_CurrentGridAlias = "m5k";

	public K3_DPoint getPT() {
		return m_PT;
	}

	public String GetRegionAlias() {
		return m_Region.Alias;
	}

	public String GetRegionName() {
		return m_Region.Name;
	}

	public K3_Region GetRegion() {
		return m_Region;
	}

	public void SetCurrentPoint(K3_DPoint PT, String alias) {
		m_PT = PT;
		m_CurrentGridAlias = alias;
		// Unlike the constructor, this has no closest-scale fallback; if the lookup yields -1 for
		// an alias the region lacks, GetCurrentGrid returns null and ZoomInPossible is false.
		m_CurrentGridPos = K3_Helper.GetPositionFromAlias(m_Region.Scales, m_CurrentGridAlias);
	}

	public boolean ZoomInPossible() { return m_CurrentGridPos > 0; }
	public boolean ZoomOutPossible() { return m_CurrentGridPos < m_Region.Scales.size() - 1; }

	/**
	 * With 4 scales at position 3, Zoom(false) returns false and nothing changes, while Zoom(true)
	 * moves to position 2 and takes that alias.
	 */
	public boolean Zoom(boolean zoomin) {
		if (zoomin== true && m_CurrentGridPos > 0) {
			m_CurrentGridPos--;
			m_CurrentGridAlias = m_Region.Scales.get(m_CurrentGridPos);
			return true;
		} else {
			if (!zoomin && m_CurrentGridPos < m_Region.Scales.size() - 1) {
				m_CurrentGridPos++;
				m_CurrentGridAlias = m_Region.Scales.get(m_CurrentGridPos);
				return true;
			} else {
				return false;
			}
		}
	}
	
	public void ZoomToMostDetailed() {
		m_CurrentGridPos = 0;
		m_CurrentGridAlias = m_Region.Scales.get(m_CurrentGridPos);
	}

	public K3_Scale GetCurrentGrid() {
		if ((m_CurrentGridPos < 0) || (m_CurrentGridPos >= m_Region.Scales.size()))
			return null;
		return BGMapsApp.sInstance.m_Data.m_Scales.get(m_Region.Scales.get(m_CurrentGridPos));
	}


	public K3_DPoint GetCoordsOffsettingCurrentPoint(Point ScreenOffset) {
		// Asks the active scale to shift the current point by a pixel offset and return the
		// resulting coordinate.
		return GetCurrentGrid().GetCoordsOffsettingPix(m_PT, ScreenOffset);
	}


	public K3_DPoint NewGeoByOffsetFromCurrent(int deltaX, int deltaY) {
		K3_Scale K3_CG = GetCurrentGrid();
		// Projects the current point to pixels on the active scale, adds the deltas, and converts
		// back. E.g. deltas (10, -5) give the coordinate that lies 10 px along x and -5 px along y
		// from the current point at this scale.
		Point PT = K3_CG.CoordToPixels(m_PT);

		K3_DPoint PG = K3_CG.PixelsToCoord(new Point(PT.x + deltaX, PT.y + deltaY));
		
		return PG;
	}


	public CurrentPoint(K3_Region region, K3_DPoint pt, String scaleAlias) {
		try {
			// MPP is read first, because the closest-scale fallback below needs it when the region
			// lacks scaleAlias.
			double MPP = BGMapsApp.sInstance.m_Data.m_Scales.get(scaleAlias).MPP_Innacurate;
			m_PT = pt;
			m_Region = region;
			m_CurrentGridPos = K3_Helper.GetPositionFromAlias(m_Region.Scales, scaleAlias);
			// Region has no such scale: fall back to the closest one by meters per pixel
			if (m_CurrentGridPos == -1)
				m_CurrentGridPos = K3_Helper.GetClosestLowerAlias(
						BGMapsApp.sInstance.m_Data.m_Scales,  m_Region.Scales, MPP);

			m_CurrentGridAlias = m_Region.Scales.get(m_CurrentGridPos);
		}
		catch (Exception ex){
			// Any exception is logged and swallowed, so fields not yet assigned stay null and the
			// static grid state keeps its previous values.
			K_log.e(ex.toString());
		}
	}

}
