/*
 * Walks a first start the way a new user does, prints what each screen shows, and measures
 * nothing. It brings the service up, launches the app, accepts the terms, closes the news and
 * waits for the map data to initialise. It then prints how many tiles of the current grid are
 * cached, which clickable controls and notices show, and finally lays out and draws the whole
 * window into a bitmap. Each of the helpers show, buttons and texts walks the view tree
 * recursively and skips any view that is not VISIBLE, together with its children.
 */
package com.mirivo.bgmaps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirivo.bgmaps.K3.K3_Scale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (not a test): runs the app from its launcher against the replacement service
 * as a new user would, prints each screen it passes and saves target/screenshot-main.png.
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("Replacement service on 127.0.0.1:" + AppHost.serviceUp().port());
		MainScreen main = AppHost.launch();
		show(main, "launched from the launcher");
		// A new start meets the terms first, and the news only after the terms are accepted; the
		// sequence below follows that order.
		FirstActivity terms = AppHost.opened(main, FirstActivity.class);
		show(terms, "terms shown, accepting");
		AppHost.click(terms, R.id.btn_Ok);
		AppHost.returnTo(main, terms);
		NewsActivity news = AppHost.opened(main, NewsActivity.class);
		show(news, "news shown, closing");
		AppHost.click(news, R.id.btn_Ok);
		AppHost.returnTo(main, news);
		// The result of the wait is not checked: the next print reports whether init finished, so
		// an unfinished init is shown instead of stopping the run.
		AppHost.waitFor(() -> BGMapsApp.sInstance.m_Data.IsInited());
		AppHost.settle();
		Drawable map = ((ImageView) main.findViewById(R.id.imageView_map)).getDrawable();
		show(main, "initialised " + BGMapsApp.sInstance.m_Data.IsInited() + ", map "
				+ (map instanceof BitmapDrawable ? "drawn" : "not drawn"));
		// Guarded because the tile count needs a current point and its grid.
		if (BGMapsApp.sInstance.m_currentPoint != null) {
			K3_Scale grid = BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid();
			int tiles = 0;
			// Indices run from 0 to TilesCount inclusive on both axes, so a grid with TilesCount
			// (3, 2) is probed at 4 × 3 = 12 points.
			for (int x = 0; x <= grid.TilesCount.x; x++)
				for (int y = 0; y <= grid.TilesCount.y; y++)
					if (BGMapsApp.sInstance.m_Cached.IsCached(new Point(x, y))) tiles++;
			System.out.println("  grid " + grid.Alias + " of " + BGMapsApp.sInstance.m_currentPoint.GetRegionAlias()
					+ ", tiles drawn " + tiles);
		}
		StringBuilder buttons = new StringBuilder("  buttons:");
		buttons(main.getWindow().getDecorView(), buttons);
		System.out.println(buttons);
		System.out.println("  old-tiles notice: " + (main.findViewById(R.id.tv_old_map_tiles).getVisibility() == View.VISIBLE
				? ((TextView) main.findViewById(R.id.tv_old_map_tiles)).getText() : "not shown")
				+ ", no-network panel: " + (main.findViewById(R.id.m_no_net).getVisibility() == View.VISIBLE ? "shown" : "not shown"));
		View decor = main.getWindow().getDecorView();
		// Pixel size comes from the @Config qualifier; at hdpi, 1.5 px per dp, 320dp is 480 px
		// wide.
		int w = main.getResources().getDisplayMetrics().widthPixels, h = main.getResources().getDisplayMetrics().heightPixels;
		// An exact measure and layout at screen size gives every view its bounds before draw;
		// without them, views that were never laid out would have no size to draw into.
		decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, w, h);
		Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		File file = new File("target/screenshot-main.png");
		// Creates target/ when it does not exist yet, so the file can be written on a clean tree.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect here.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot (" + w + "x" + h + "): " + file.getAbsolutePath());
	}

	/** Prints the activity, its title and the texts and buttons that show. */
	private static void show(Activity a, String what) {
		StringBuilder sb = new StringBuilder(a.getClass().getSimpleName() + ": " + what + " [" + a.getTitle() + "]");
		texts(a.getWindow().getDecorView(), sb);
		System.out.println(sb);
	}

	/** Appends the id names of the clickable views that show (disabled ones marked). */
	private static void buttons(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		// Only leaf views with an id are named; getId() > 0 excludes NO_ID (-1). A clickable
		// container that has children is skipped but still descended into, so the controls inside
		// it are listed instead.
		if (v.isClickable() && v.getId() > 0 && !(v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0))
			sb.append(' ').append(v.getResources().getResourceEntryName(v.getId())).append(v.isEnabled() ? "" : "(off)");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) buttons(((ViewGroup) v).getChildAt(i), sb);
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		// Empty texts are skipped. Newlines become spaces, to keep one output line per view, and a
		// text longer than 70 characters is cut to its first 70 plus an ellipsis.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			String t = ((TextView) v).getText().toString().replace('\n', ' ');
			sb.append("\n  ").append(v.getClass().getSimpleName()).append(": ")
					.append(t.length() > 70 ? t.substring(0, 70) + "…" : t);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
	}
}
