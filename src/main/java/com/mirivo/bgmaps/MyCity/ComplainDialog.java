/*
 * Activity screen where the logged-in user sends a complaint about a map point. onCreate reads the
 * point and region alias from the intent extras, falling back to (-1,-1) and "bg". It then shows
 * the user's name and phone and wires up the send button. onClick requires a non-empty header,
 * hides the keyboard and starts ProgressCtrlTask. That task shows a progress dialog, sends the
 * region, header, trimmed message and point to the data service on a background thread, then shows
 * a failure alert or a success alert whose OK closes the screen.
 */
package com.mirivo.bgmaps.MyCity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.R;
import com.mirivo.bgmaps.develop.K_log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ComplainDialog extends Activity implements OnClickListener {

    private Button  m_button_send;
    private EditText m_edittext_Message;
    private EditText m_edittext_Header;
    private TextView m_UserData;
    /**
     * Default point used when the intent carries no extras at all.
     */
    private K3_DPoint m_Point = new K3_DPoint(-1, -1);
    private String m_RegionAlias = "bg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Bundle.getDouble returns 0.0 for a missing key, so extras without "X" or "Y" give
        // coordinate 0 rather than -1.
        if (extras != null){
            m_Point = new K3_DPoint(extras.getDouble("X"), extras.getDouble("Y"));
            m_RegionAlias = extras.getString("RegionAlias");
        }

        // getString returns null when "RegionAlias" is absent, so the default is restored here.
        if (m_RegionAlias == null)
            m_RegionAlias = "bg";

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mycity);


        m_UserData = (TextView)findViewById(R.id.tv_user);
        // Expects a logged-in user to be set on the application before this screen opens.
        m_UserData.setText(BGMapsApp.sInstance.m_LoggedUser.GetFirstName() + " "
                + BGMapsApp.sInstance.m_LoggedUser.GetLastName() + " тел."
                + BGMapsApp.sInstance.m_LoggedUser.GetPhone());

        m_edittext_Message = (EditText)findViewById(R.id.mycity_edittext_message);

        m_edittext_Header = (EditText)findViewById(R.id.mycity_edittext_header);

        m_button_send  = (Button)findViewById(R.id.btn_send);

        m_button_send.setOnClickListener(this);
    }


    /**
     * Only the header is required; an empty message passes. The header field's hint text is reused
     * as the toast prompt.
     */
    private boolean __CheckForm() {
        boolean result = true;
        if (m_edittext_Header.getText().length() == 0) {
            Toast.makeText(this, m_edittext_Header.getHint().toString(), Toast.LENGTH_LONG).show();
            result = false;
        }
        return result;
    }

    @Override
    public void onClick(View v) {

        // The send button is the only view registered with this listener in onCreate.
        if (v.getId() == m_button_send.getId())
            if (__CheckForm()) {


                try {
                    // The keyboard is closed before the progress dialog appears.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(m_edittext_Message.getWindowToken(), 0);

                    // The three null arguments are never read by doInBackground.
                    new ProgressCtrlTask().execute(new Integer[] { null, null, null });
                } catch (Exception e) {
                }

            }
    }

    /**
     * Reads the whole file at path into an array sized from the file's length, using a single read
     * call.
     */
    private byte[] GetImage(String path) throws IOException {
        File file = new File(path);
        byte[] b = new byte[(int) file.length()];
        FileInputStream fs = new FileInputStream(file);
        fs.read(b);
        fs.close();
        return b;
    }


    /**
     * Resolves a media content URI to a file path by reading the MediaStore DATA column of the
     * first row.
     */
    public String getPath(Uri uri)
    {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Runs the send request off the UI thread and reports the outcome as an alert on the activity.
     */
    private class ProgressCtrlTask extends AsyncTask<Integer, Integer, Integer> {

        private ProgressDialog progressBar;
        /**
         * Starts at -1, so if the service call throws, the result still counts as a failure in
         * onPostExecute.
         */
        private int m_result = -1;



        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar = new ProgressDialog(ComplainDialog.this);
            progressBar.setIndeterminate(true);
            progressBar.setMessage("Изпращане на сигнал до общината...");
            progressBar.show();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The progress dialog is dismissed first. No alert is shown if the activity is already
            // finishing.
            progressBar.dismiss();
            if (isFinishing()) return;
            // Any value below 1 counts as failure, for example -1 after an exception or 0 returned
            // by the service.
            if (m_result < 1) {
                AlertDialog.Builder bu = new AlertDialog.Builder(ComplainDialog.this);
                bu.setMessage("Грешка при изпращане!");
                bu.setCancelable(true);
                bu.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                AlertDialog a = bu.create();
                a.show();
            }
            else {
                AlertDialog.Builder bu = new AlertDialog.Builder(ComplainDialog.this);
                bu.setMessage("Вашият сигнал ще бъде разгледан от модератор и изпратен!");
                bu.setCancelable(true);
                // Only the success alert closes the activity. The failure alert's OK just
                // dismisses it and leaves the form filled in for another try.
                bu.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ComplainDialog.this.finish();
                    }
                });
                AlertDialog a = bu.create();
                a.show();
            }
        }

        @Override
        protected Integer doInBackground(Integer... arg0) {

            try {
                // The header is sent untrimmed and the message trimmed. Exceptions are logged and
                // leave m_result unchanged.
                m_result = BGMapsApp.m_android_dataService.MyCityAddComplaintPoi(m_RegionAlias, m_edittext_Header.getText().toString(), m_edittext_Message.getText().toString().trim(), m_Point);
            } catch (Exception e) {
                e.printStackTrace();
                K_log.e(e.toString());
            }
            return m_result;
        }
    }

}
