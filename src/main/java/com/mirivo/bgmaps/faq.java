/*
 * Opens a help screen that reuses the news layout, titles it with the FAQ string, shows a short
 * HTML note in the terms text view with its web address made tappable, and closes when OK is
 * pressed.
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

public class faq extends Activity {
	@Override
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(com.mirivo.bgmaps.R.layout.news);
        
        setTitle(getString(R.string.FAQtitle));
        
        Button btn = (Button)findViewById(R.id.btn_Ok);

        btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				finish ();					
			}
		});
        
        Spanned text = Html.fromHtml("\t Информация за работа с BGmaps за Android е налична в нашият блог:<br>http://blog.example/posts/category/android<br>");
        
        TextView tv = (TextView)findViewById(R.id.tv_terms);
        tv.setText(text);        
        // Linkify runs after setText because it scans the text already in the view.
        Linkify.addLinks(tv, Linkify.WEB_URLS);
	}
}
