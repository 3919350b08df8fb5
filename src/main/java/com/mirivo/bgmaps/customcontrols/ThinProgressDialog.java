/*
 * Shows a progress dialog with the ThinProgressDialog style, holding only a wrap-content
 * ProgressBar and a title. The shorter show overloads pass down to the full one, by default not
 * cancelable and with no cancel listener. That overload builds, shows and returns the dialog, so
 * the caller can dismiss it later.
 */
package com.mirivo.bgmaps.customcontrols;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.mirivo.bgmaps.R;

public class ThinProgressDialog extends Dialog {

	public ThinProgressDialog(Context context) {
		super(context, R.style.ThinProgressDialog);
	}

	public static ThinProgressDialog show(Context pContext,
			CharSequence pTitle) {
		return show(pContext, pTitle, false);
	}

	public static ThinProgressDialog show(Context pContext,
			CharSequence pTitle, boolean pCancelable) {
		return show(pContext, pTitle, pCancelable, null);
	}

	public static ThinProgressDialog show(Context pContext,
			CharSequence pTitle, boolean pCancelable,
			DialogInterface.OnCancelListener pCancelListener) {
		ThinProgressDialog dialog = new ThinProgressDialog(pContext);
		dialog.setTitle(pTitle);
		dialog.setCancelable(pCancelable);
		dialog.setOnCancelListener(pCancelListener);
        // The ProgressBar is added as extra content rather than set as the content view, and it is
        // sized to its own dimensions.
        dialog.addContentView(new ProgressBar(pContext), new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.show();
		return dialog;
	}
}
