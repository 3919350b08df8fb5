/*
 * Builds the app's alert dialogs. The two confirmation prompts go through AskAndSend: their
 * positive button posts a fixed message id to the caller's Handler, and the negative button or a
 * cancel only closes the dialog. The code that owns the Handler decides what each message does.
 * Legend and About show plain information with a single OK button that only closes.
 */
package com.mirivo.bgmaps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.mirivo.bgmaps.Definitions.__Const__;
import com.mirivo.bgmaps.K3.K3_DeviceInfo;
import com.mirivo.bgmaps.K3.K3_InitInfo;

/**
 * The app's stock dialogs. Exit and GPSDisabled answer through the given handler.
 */
public class K_Dialogs
{
	public static void Exit(Activity activity, final Handler handler)
	{
		// Yes posts _MSG_EXIT_APP, while No, back or a touch outside post nothing.
		AskAndSend(activity, R.string.Exit, R.string.ExitDescription, R.string.Yes, R.string.No, handler, __Const__._MSG_EXIT_APP);
	}

	/** OK sends the message that opens the location settings. */
	public static void GPSDisabled(Activity activity, final Handler handler)
	{
		AskAndSend(activity, R.string._gps_, R.string.msg_unable_to_get_current_location, R.string._OK_, R.string._Cancel, handler, __Const__._MSG_GPS_ENABLE);
	}

	public static void Legend(Activity activity, String title, String text)
	{
		new AlertDialog.Builder(activity).setTitle(title).setMessage(text).setPositiveButton(R.string._OK_, null).show();
	}

	/** The app's version and, once logged in, the version the service reports. */
	public static void About(Context context, K3_InitInfo infoFromService, K3_DeviceInfo infoFromDevice)
	{
		String text=context.getString(R.string.Version)+": "+infoFromDevice.applicationVersion;
		// With a null infoFromService only the line with the device's application version is
		// shown.
		if (infoFromService!=null)
		{
			text+="\n"+context.getString(R.string.Version)+" (сървър): "+infoFromService.AppVersion;
		}
		new AlertDialog.Builder(context).setTitle(R.string.about).setMessage(text).setPositiveButton(R.string._OK_, null).show();
	}

	private static void AskAndSend(Activity activity, int title, int message, int yes, int no, final Handler handler, final int what)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// The click only queues the message, so the action runs later on the handler's
				// thread, after the dialog has closed.
				handler.sendEmptyMessage(what);
			}
		});
		// A null listener makes No just dismiss the dialog.
		builder.setNegativeButton(no, null);
		builder.create().show();
	}
}
