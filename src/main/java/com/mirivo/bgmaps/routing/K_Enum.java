/*
 * Integer codes for travel modes and turn kinds, plus Bulgarian compass-direction labels with one
 * lookup from a direction number to its label.
 */
package com.mirivo.bgmaps.routing;

public class K_Enum
{
	/**
	 * PublicRoutePart compares a vehicle's Type.Index against Walk to choose its summary text.
	 */
	public final static int Walk 		= 0;
	public final static int Auto 		= 1;
	public final static int CityTransport 	= 2;
	
	/**
	 * Turn codes run clockwise from straight ahead: 1 forward, 3 right, 5 back, 7 left, with the
	 * half steps between them; 0 means no turn.
	 */
	public final static int Turn_Forward = 1;
	public final static int Turn_SemiRight = 2;
	public final static int Turn_Right = 3;
	public final static int Turn_BackRight = 4;
	public final static int Turn_Back = 5;
	public final static int Turn_BackLeft = 6;
	public final static int Turn_Left = 7;
	public final static int Turn_SemiLeft = 8;
	public final static int Turn_None = 0;
	
	public final static String Direction_None = "";
	public final static String Direction_Nord = "север";
	public final static String Direction_NordEast = "североизточно";
	public final static String Direction_East = "източно";
	public final static String Direction_SouthEast = "югоизточно";
	public final static String Direction_South = "южно";
	public final static String Direction_SouthWest = "югозападно";
	public final static String Direction_West = "западно";
	public final static String Direction_NordWest = "северозападно";
	
	/**
	 * Maps 1 to 8 clockwise starting at north, so 2 is north-east and 6 is south-west; 0,
	 * negatives and anything above 8 fall through to the empty Direction_None.
	 */
	public static String DirectionToString(int direction)
	{
		switch(direction)
		{
			case 1: return "северно";
			case 2: return Direction_NordEast;
			case 3: return Direction_East;
			case 4: return Direction_SouthEast;
			case 5: return Direction_South;
			case 6: return Direction_SouthWest;
			case 7: return Direction_West;
			case 8: return Direction_NordWest;
		}
		
		return Direction_None;
	}
}
