/*
 * String constants for the two login kinds.
 */
package com.mirivo.bgmaps.Definitions;

public class LoginType 
{
	public static final String ANONYMOUS = "ANONYMOUS";
	public static final String BGMAPS = "BGMAPS";
}
