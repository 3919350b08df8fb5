/*
 * Shows fixed release notes rendered from HTML and closes when OK is pressed. The title is built
 * from the app name and the "Title" intent extra.
 */
package com.mirivo.bgmaps;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class NewsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.news);

        String version = getIntent().getStringExtra("Title");        
        // A missing extra gives a title that ends in " v" with no version after it.
        if (version == null){
            version = "";
        }
        setTitle(getString(R.string.app_name) + " v" + version);
        
        Button btnOk = (Button) findViewById(R.id.btn_Ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		finish();
        	}
		});
        
        CharSequence news =
        	Html.fromHtml(
        "<p><b><u> Промени</u></p>" +
        "<p>1. (поправено) - Отстранени грешки.</p>" +
        "<p>2. (ново) - Актуализирана е информацията за Синя и Зелена зони за паркиране в София.</p>" +
        "<p>3. (ново) - Избор къде да се запазва картата - външна или вътрешна памет.</p>" +
        "");
        TextView tvTerms = (TextView) findViewById(R.id.tv_terms);
        tvTerms.setText(news);
        // Runs after setText, so it adds link spans to any web addresses in the displayed notes.
        Linkify.addLinks(tvTerms, Linkify.WEB_URLS);
    }
}
