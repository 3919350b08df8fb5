package com.mirivo.bgmaps.routing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.K3.DoubleRect;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_Scale;
import com.mirivo.bgmaps.K3.K_Misc;
import com.mirivo.bgmaps.K3.K_String;
import com.mirivo.bgmaps.MapEngine.ScreenTransformations;
import com.mirivo.bgmaps.POI.POI_Extended;
import com.mirivo.bgmaps.POI.ShapeConfig;
import com.mirivo.bgmaps.ResourceContainer.Holder;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the route request and at most one live result, car or public transport; setting either
 * result replaces the other with an invalid one.
 */
public class Route {
	/**
	 * Selected route part index, -1 if none
	 */
	public int m_SelectedPartIndex;
	
	/**
	 * Route request parameters
	 */
	public RouteParams m_Params;
	
	private CarResult m_ResultCar;
	private PublicRouteResult m_ResultPublic;
	
	/**
	 * Map icon of begin point
	 */
	public Bitmap IconBegin;
	
	/**
	 * Map icon of end point
	 */
	public Bitmap IconEnd;

	/**
	 * Public constructor.
	 */
	public Route() {
		// Leaves params and results set to invalid placeholders rather than null, and no part
		// selected.
		ClearAll();
		
		IconBegin = null;
		IconEnd = null;		
	}
	
	/**
	 * Clears only route result, preserving parameters
	 */
	public void ClearResult()
	{		
		// Invalid objects instead of null let callers read Valid directly, unless a setter was
		// later given null.
		m_ResultCar = CarResult.Invalid();
		m_ResultPublic = PublicRouteResult.Invalid();

		// -1 means no selection. Draw also ignores any other index outside the selected result's
		// part range.
		m_SelectedPartIndex = -1;
	}
	
	private void ClearParams()
	{
		m_Params = RouteParams.Invalid();
	}
	
	/**
	 * Clears both route params and result
	 */
	public void ClearAll()
	{
		ClearParams();
		ClearResult();
	}
	
	/**
	 * Sets car based result, and clears old public transport result.
	 * @param result New result
	 */
	public void SetResultCar(CarResult result) {
		m_ResultCar = result;
		// Only one result kind is kept at a time; the Car flag in params decides which one is
		// read.
		m_ResultPublic = PublicRouteResult.Invalid();
	}

	/**
	 * Gives access to the car route result
	 * @return Route object, can be an invalid object, see CarResult.Invalid().
	 */
	public CarResult GetResultCar() {
		return m_ResultCar;
	}

	/**
	 * Sets public transport result, and clears old car-based result.
	 * @param result New result
	 */
	public void SetResultPublic(PublicRouteResult result) {
		m_ResultCar = CarResult.Invalid();
		m_ResultPublic = result;
	}

	/**
	 * Gives access to the public transport route result
	 * @return Public route object, can be an invalid object
	 */
	public PublicRouteResult GetResultPublic() {
		return m_ResultPublic;
	}
	
	/**
	 * Returns true iff both route points (begin and end) are set.
	 * @return Are begin and end set?
	 */
	public boolean RoutePointsAreSet() {
	    // Checks labels only, not coordinates. RouteParams.ValidBegin and ValidEnd check both.
	    return !K_String.IsNullOrEmpty(m_Params.Begin.Name)
			    && !K_String.IsNullOrEmpty(m_Params.End.Name);
	}
	
	/**
	 * Gets the string describing route type (car or city transport).
	 * @return Route type string
	 */
	public String GetRouteType() {
		return m_Params.Car ? "Маршрут с автомобил" : "Маршрут с градски транспорт";
	}
	
	/**
	 * Gets the string representing a fundamental route result summary.
	 * @return Route summary
	 */
	public String GetRouteSummary()	{
		// The summary follows m_Params.Car, not which result was set last, so a mismatched result
		// shows as not found.
		if (m_Params.Car) {
			if (!m_ResultCar.Valid) return "Не е намерен маршрут!";
			return K_Misc.MetersToKmM(m_ResultCar.Distance, false) + " за "
					+ K_Misc.SecondsToHMS(m_ResultCar.Duration, false);
		}

		if (!m_ResultPublic.Valid) return "Не е намерен маршрут!";
		return K_Misc.MetersToKmM(m_ResultPublic.Distance, false) + " за "
				+ K_Misc.SecondsToHMS(m_ResultPublic.Duration, false);
	}
	
	private List<K3_DPoint> GetGeometry() {
		// An invalid result yields a fresh empty list, so drawing it simply does nothing.
		if (m_Params.Car) return (m_ResultCar.Valid ? m_ResultCar.Geometry : new ArrayList<K3_DPoint>());
		return (m_ResultPublic.Valid ? m_ResultPublic.Geometry : new ArrayList<K3_DPoint>());
	}
	
	/**
	 * Is route valid?
	 * @return true iff route is valid
	 */
	public boolean IsValid() {
		if (m_Params.Car) {
			if (m_ResultCar == null)
				return false;
			else
				return m_ResultCar.Valid;
		} else {
			if (m_ResultPublic == null)
				return false;
			else
				return m_ResultPublic.Valid;			
		}
	}
	
	/**
	 * Draws the route geometry, the selected part and the begin and end points.
	 * @param canvas Target canvas
	 * @param scale Map scale
	 * @param mapCenterLocation Map location used for the screen transformation
	 * @param iconWidth Icon size for the route points
	 */
	public void Draw(Canvas canvas, K3_Scale scale, K3_DPoint mapCenterLocation, int iconWidth) {
		// Guards a null params, but Begin and End are then assumed non-null.
		if (m_Params == null)
			return;
		
		// Begin and end markers depend only on coordinates, so they are drawn even when no route
		// was found.
		boolean beginPointExists = !K3_DPoint.IsNullOrEmpty(m_Params.Begin.Point);
		boolean endPointExists = !K3_DPoint.IsNullOrEmpty(m_Params.End.Point);

		boolean carRoute = m_Params.Car;

		if (IsValid()) {
			// Draw the whole route geometry
			__DrawRouteGeometry(canvas, scale, BGMapsApp.sInstance.m_ScreenSize, mapCenterLocation, Holder.paintRoute, GetGeometry());		

			if (carRoute) {
				if (m_SelectedPartIndex != -1) { // Highlight selected route instruction if any
					CarResult cr = GetResultCar();

					int countParts = cr.Parts.size();
					if (m_SelectedPartIndex >= 0 && m_SelectedPartIndex < countParts) {
						CarRoutePart part = cr.Parts.get(m_SelectedPartIndex);

						// The bounds rectangle collapses to the single part location. The marker
						// is drawn at three times the icon width.
						POI_Extended ppoi = new POI_Extended(0, 0, "", "current route point", "", "", part.Location, "", ShapeConfig.GetRoutePointDefault(), "", new DoubleRect(part.Location.X, part.Location.Y, part.Location.X, part.Location.Y), 1);
						ppoi.Draw(canvas, scale, BGMapsApp.sInstance.m_ScreenSize, mapCenterLocation, null, true, Holder.paintRed, iconWidth * 3);
					}
				}

				// Draw the car parts locations
				__DrawCarRoutePartLocations(canvas, scale, BGMapsApp.sInstance.m_ScreenSize, mapCenterLocation, Holder.paintRoute, GetResultCar().Parts);
			} else {
				// Draw public transport parts locations (by their starting stop location)
				__DrawPublicRoutePartLocations(canvas, scale, BGMapsApp.sInstance.m_ScreenSize, mapCenterLocation, Holder.paintRoute, GetResultPublic().Parts);

				// The selected index addresses both Fragments and Parts, so it is bounds-checked
				// against each list. The fragment's x and y are passed as the range for the part's
				// geometry slice.
				if (m_SelectedPartIndex != -1) { // Highlight selected route fragment if any
					PublicRouteResult cr = GetResultPublic();

					int countParts = cr.Fragments.size();
					if (m_SelectedPartIndex >= 0 && m_SelectedPartIndex < countParts) {
						Point fragment = cr.Fragments.get(m_SelectedPartIndex);

						if (m_SelectedPartIndex < cr.Parts.size()) { // Safety check
							List<K3_DPoint> geoFragment = cr.Parts.get(m_SelectedPartIndex).GetGeometryFragment(cr.Geometry, fragment.x, fragment.y);

							// Highlight the geometry of the selected part
							__DrawRouteGeometry(canvas, scale, BGMapsApp.sInstance.m_ScreenSize, mapCenterLocation, Holder.paintRed, geoFragment);
						}
					}
				}
			}
		}

		// Endpoints are drawn after the route lines so their icons sit on top.
		if (beginPointExists) {
			// Draw begin point
			POI_Extended ppoi = new POI_Extended(0, 0, "", m_Params.Begin.Name, "", "", m_Params.Begin.Point, "", ShapeConfig.GetRoutePointDefault(), "", new DoubleRect(m_Params.Begin.Point.X, m_Params.Begin.Point.Y, m_Params.Begin.Point.X, m_Params.Begin.Point.Y), 1);
			ppoi.Draw(canvas, scale, BGMapsApp.sInstance.m_ScreenSize, mapCenterLocation, IconBegin, false, Holder.paintRed, iconWidth);
		}

		if (endPointExists) {
			// Draw end point
			POI_Extended ppoi = new POI_Extended(0, 0, "", m_Params.End.Name, "", "", m_Params.End.Point, "", ShapeConfig.GetRoutePointDefault(), "", new DoubleRect(m_Params.End.Point.X, m_Params.End.Point.Y, m_Params.End.Point.X, m_Params.End.Point.Y), 1);
			ppoi.Draw(canvas, scale, BGMapsApp.sInstance.m_ScreenSize, mapCenterLocation, IconEnd, false, Holder.paintRed, iconWidth);
		}
	}
	
	private static void __DrawRouteGeometry(Canvas canvas, K3_Scale scale, Point screenSize,
	                                        K3_DPoint mapCenterLocation, Paint paintStyle, List<K3_DPoint> geopoints) {
		if (canvas == null) return;

		// At least two points are needed to draw one segment.
		if (geopoints.size() < 2) return;

		Point[] pixels = ScreenTransformations.PixelsFromScreenTL(geopoints, scale, screenSize, mapCenterLocation);

		int pnum = pixels.length;
		// i0 trails i by one, so n pixels give n-1 segments, for example 5 points give 4 lines.
		for (int i = 1, i0 = 0; i < pnum; i++, i0++) {
			canvas.drawLine(pixels[i0].x, pixels[i0].y, pixels[i].x, pixels[i].y, paintStyle);
		}
	}

	private static void __DrawCarRoutePartLocations(Canvas canvas, K3_Scale scale, Point screenSize,
	                                                K3_DPoint mapCenterLocation, Paint paintStyle, List<CarRoutePart> parts) {
		if (canvas == null) return;

		if (parts == null) return;

		for (int i = 0; i < parts.size(); i++) {
			Point pixel = ScreenTransformations.PixelsFromScreenTL(parts.get(i).Location, scale, screenSize, mapCenterLocation);

			canvas.drawCircle(pixel.x, pixel.y, 5.0f, paintStyle);
		}
	}

	private static void __DrawPublicRoutePartLocations(Canvas canvas, K3_Scale scale, Point screenSize,
	                                                   K3_DPoint mapCenterLocation, Paint paintStyle, List<PublicRoutePart> parts) {
		if (canvas == null) return;
		if (parts == null) return;

		for (int i = 0; i < parts.size(); i++) {
			// Each part is marked at its first stop, so a part with no stops throws
			// IndexOutOfBoundsException.
			Point pixel = ScreenTransformations.PixelsFromScreenTL(parts.get(i).Stops.get(0).Location, scale, screenSize, mapCenterLocation);
			canvas.drawCircle(pixel.x, pixel.y, 5.0f, paintStyle);
		}
	}
}
