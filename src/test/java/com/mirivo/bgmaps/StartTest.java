package com.mirivo.bgmaps;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void withoutServiceMainScreenShowsNoNetworkPanel() throws Exception {
		AppHost.serviceDown();
		MainScreen main = AppHost.startToMap();
		assertEquals(View.VISIBLE, main.findViewById(R.id.m_no_net).getVisibility());
		assertFalse(BGMapsApp.sInstance.m_Data.IsInited());
	}

	@Test
	public void firstStartDrawsTheMap() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		assertTrue(BGMapsApp.sInstance.m_Data.IsInited());
		assertEquals(View.GONE, main.findViewById(R.id.m_no_net).getVisibility());
		assertNotNull(((ImageView) main.findViewById(R.id.imageView_map)).getDrawable());
	}
}
