/*
 * Shows a terms-of-use screen whose OK and Cancel buttons become the activity result, after first
 * applying the saved screen orientation. onCreate compares the orientation requested before setup
 * with the app's stored one. When they differ, it stops right after setting the layout, leaving
 * the buttons unwired and the terms text unset.
 */
package com.mirivo.bgmaps;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mirivo.bgmaps.Config.Cfg_Orientation;
import com.mirivo.bgmaps.Config.K_Storage;
import com.mirivo.bgmaps.develop.K_log;

public class FirstActivity extends Activity {

    /**
     * Static count of onCreate calls, shared by all instances and shown in both log lines.
     */
    private static int m_iCount;
    public static final String EULA_PREFIX = "eula:";

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        m_iCount++;
        K_log.i("FirstActivity -> onCreate " + m_iCount);

        // Compared before the saved orientation is loaded and applied below, so it reflects the
        // orientation the activity started with.
        boolean bSkipSettings = (getRequestedOrientation() != BGMapsApp.sInstance.GetScrOrientation());

        super.onCreate(savedInstanceState);
        // Load/Apply Screen orientation
        K_Storage st = new K_Storage();
        // Loads the stored orientation into the app-wide setting and then requests it for this
        // activity.
        BGMapsApp.sInstance.SetScrOrientation(Cfg_Orientation.Load(st));
        setRequestedOrientation(BGMapsApp.sInstance.GetScrOrientation());

        setContentView(R.layout.first_activity);

        if (bSkipSettings) {
            return;
        }

        // The title is the app name followed by the version name that DeviceInfo collected.
        setTitle(getString(R.string.app_name) + " v"
                + BGMapsApp.sInstance.m_InfoFromDevice.applicationVersion);

        final Button btn_Ok = (Button) findViewById(R.id.btn_Ok);
        btn_Ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // OK returns RESULT_OK and Cancel returns RESULT_CANCELED to the caller.
                setResult(RESULT_OK);
                finish();
            }

        });

        final Button btn_Cancel = (Button) findViewById(R.id.btn_Cancel);
        btn_Cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Bulgarian terms text with inline HTML; Html.fromHtml turns the tags into styled spans
        // and line breaks.
        Spanned about_text = Html.fromHtml("Общи условия за ползване на www.mapsite.example и BGmaps за Android. "
                + "Благодарим ви, че ползвате нашите услуги!<br/>"
                + "mapsite.example и BGmaps за Android са услуги на Примерсофт ООД, "
                + "които ще наричаме кратко <b>BGmaps</b>.<br/>Моля, "
                + "прочетете внимателно НАСТОЯЩИТЕ УСЛОВИЯ - http://www.mapsite.example/terms/android преди да ползвате нашите услуги. "
                + "Тези условия представляват договор между вас и Примерсофт ООД, с който получавате правото "
                + "да ползвате съответните услуги предоставени от сайта.С цел персонализиране съдържанието "
                + "и рекламите, функции към социални медии и анализ на трафика mapsite.example използва cookies "
                + "(\"бисквитки\")."
                + " Повече информация тук - https://www.google.com/intl/bg/policies/technologies/cookies/ "
                + "С ползване на услугите вие се съгласявате с НАСТОЯЩИТЕ УСЛОВИЯ - " +
                "http://www.mapsite.example/terms/android</big> и с всички техни промени, "
                + "като се задължавате да ги спазвате.");
        TextView tv = (TextView) findViewById(R.id.tv_terms);
        tv.setText(about_text);
        // Makes the plain web addresses inside the terms text tappable.
        Linkify.addLinks(tv, Linkify.WEB_URLS);

        // v-> to visible
        btn_Ok.setVisibility(View.VISIBLE);
        btn_Cancel.setVisibility(View.VISIBLE);
        tv.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        K_log.i("FirstActivity -> onDestroy " + m_iCount);
    }

}
