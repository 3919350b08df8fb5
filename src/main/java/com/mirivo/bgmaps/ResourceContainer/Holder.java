/*
 * Sets up the shared drawing paints and the bitmap set for the position arrow, and maps a heading
 * and speed, or a turn code, to the image to show. The constructor fills the static paints and
 * loads the nine arrow bitmaps from resources, so it must run before any code reads the paints or
 * calls Arrow. Arrow needs an instance for the loaded bitmaps, while GetTurnImageID only returns a
 * drawable id and needs no instance.
 */
package com.mirivo.bgmaps.ResourceContainer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import com.mirivo.bgmaps.R;

public class Holder {

	/**
	 * Nine bitmaps: indices 0 to 7 are compass directions clockwise from north, and index 8 is the
	 * no-movement icon.
	 */
	private final Bitmap[] GPSDirection;
	/**
	 * These paints are static but are set in the constructor, so each new Holder replaces them for
	 * every reader.
	 */
	public static Paint paintBlueObject;
	public static Paint paintRoute;
	public static Paint paintLightPurple;
	public static Paint paintRed;
	public static Paint paintBlue;
	private static Paint paintYellow;
	public static Paint paintGreen;
	public static Paint paintPurple;
	
	public Holder(Resources res)
	{
		paintBlueObject = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The color has no alpha byte and so is fully transparent. The setAlpha call on the next
		// line must come after it to make the paint visible (192 of 255, about 75% opaque).
		paintBlueObject.setColor(0x225fa1);
		paintBlueObject.setAlpha(192);
		paintRoute = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintRoute.setColor(0x0000ff); 
		paintRoute.setStrokeWidth(5);
		paintRoute.setAlpha(192);

		paintRed = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintRed.setColor(0xff0000);
		paintRed.setStrokeWidth(7);
		// For this paint and the ones after it, alpha 129 is about half opacity, and 75 for the
		// light purple paint is about 30%.
		paintRed.setAlpha(129);

		paintBlue = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintBlue.setColor(0x0000ff);
		paintBlue.setAlpha(129);
		
		paintYellow = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintYellow.setColor(0xffff00);
		paintYellow.setAlpha(129);

		paintGreen = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintGreen.setColor(0x00ff00);
		paintGreen.setAlpha(129);

		paintPurple = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintPurple.setColor(0x0a1283);
		paintPurple.setAlpha(129);

		paintLightPurple = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintLightPurple.setColor(0x0a1283);
		paintLightPurple.setAlpha(75);
		
		// Arrow icons
		GPSDirection = new Bitmap[] {
				BitmapFactory.decodeResource(res, R.drawable.n), // North
				BitmapFactory.decodeResource(res, R.drawable.ne), // North-East
				BitmapFactory.decodeResource(res, R.drawable.e), // East
				BitmapFactory.decodeResource(res, R.drawable.se), // South-East
				BitmapFactory.decodeResource(res, R.drawable.s), // South
				BitmapFactory.decodeResource(res, R.drawable.sw), // South-West
				BitmapFactory.decodeResource(res, R.drawable.w), // West
				BitmapFactory.decodeResource(res, R.drawable.nw), // North-West
				BitmapFactory.decodeResource(res, R.drawable.o), // GPS OFF
		};
	}
	
	/**
	 * Picks the arrow for a heading in degrees by testing thresholds from high to low, so each
	 * 45-degree sector is centred on a compass point. For example, 100 is not above 112.5 but is
	 * above 67.5, so it gives index 2 (east); 350 is above 337.5 and wraps to north.
	 */
	public Bitmap Arrow(float direction, float speed) {
		// Below a speed of 1 the heading is ignored and the no-movement icon is shown.
		if (speed < 1)
		{
			return GPSDirection[8]; // GPS OFF - speed
		}
		else if (direction > 292.5+45)
		{
			return GPSDirection[0]; // Север
		}
		else if (direction > 247.5+45)
		{
			return GPSDirection[7]; // Северо Запад
		}
		else if (direction > 202.5+45)
		{
			return GPSDirection[6]; // Запад
		}
		else if (direction > 157.5+45)
		{
			return GPSDirection[5]; // Юго Запад
		}
		else if (direction > 112.5+45)
		{
			return GPSDirection[4]; // ЮГ
		}
		else if (direction > 67.5+45)
		{
			return GPSDirection[3]; // Юго Източ
		}
		else if (direction > 22.5+45)
		{
			return GPSDirection[2]; // Източ
		}
		else if (direction > 22.5)
		{
			return GPSDirection[1]; // Северо Източ
		}
		else
		{
			return GPSDirection[0]; // Север
		}
	}

	/**
	 * Maps turn codes 0 to 8 to turn drawables; any other code falls back to d_none, the same
	 * image as code 0.
	 */
	static public int GetTurnImageID(int turnCode){
		
		switch (turnCode)
		{
		case 0:
			return R.drawable.d_none;
		case 1:
			return R.drawable.d_ahead;
		case 2:
			return R.drawable.d_semiright;	
		case 3:
			return R.drawable.d_right;
		case 4:
			return R.drawable.d_backright;
		case 5:
			return R.drawable.d_back;
		case 6:
			return R.drawable.d_backleft;
		case 7:
			return R.drawable.d_left;		
		case 8:
			return R.drawable.d_semileft;	
		}	
		return R.drawable.d_none;
	}
}
