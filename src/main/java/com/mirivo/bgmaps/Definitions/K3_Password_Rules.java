/*
 * Checks a new password and its repeat. It shows a long Toast that names the first rule broken,
 * and returns true when the pair is invalid.
 */
package com.mirivo.bgmaps.Definitions;

import android.content.Context;
import android.widget.Toast;

import com.mirivo.bgmaps.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class K3_Password_Rules 
{
	private static final int MinLength = 5;
	/**
	 * This text is only shown to the user; the rule actually enforced is RegexPattern.
	 */
	private static final String AllowedChars = "a-z,A-Z,0-9";
	private static final String RegexPattern = "^[a-zA-Z0-9]*$";
	
	
	
	public static boolean Invalid(Context context, String pass, String repass)
	{
		// A null in either string also fails here, so the later checks never see null.
		if (pass == null || repass == null || pass.length() < MinLength || repass.length() < MinLength) {
			String msg = context.getString(R.string.EnterPassAtLeast) + MinLength + context.getString(R.string.charsslash);
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			return true;
		}
		
		if(pass.compareTo(repass) != 0)	{
			Toast.makeText(context, context.getString(R.string.PasswordNotMatch), Toast.LENGTH_LONG).show();
			return true;
		}
		
		// Only pass is checked, which is enough because pass and repass were just found equal.
		if (! ValidChars(pass)) {
			Toast.makeText(context, context.getString(R.string.AllowedCharsForPasswordAre)  + AllowedChars, Toast.LENGTH_LONG).show();
			return true;
		}
		
		return false;
	}
	
	private static boolean ValidChars(String in) 
	{
		Pattern pattern = Pattern.compile(RegexPattern);
		Matcher matcher = pattern.matcher(in);
		// The pattern admits only ASCII letters and digits, and matches() requires the whole
		// string to fit it.
		return matcher.matches();
	}

	public static String GetPasswordRequirements() 
	{
		return "* Минимум " + MinLength + " символа(" + AllowedChars+ ")";
	}
}
