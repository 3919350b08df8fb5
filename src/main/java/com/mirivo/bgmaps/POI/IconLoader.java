/*
 * Loads the icon bitmap for one POI category. VIP icons come from a file in the external-storage
 * icon folder or from the data service, in the order m_bPreferDownload selects, with the other
 * source as fallback; downloads can be saved to that file. Non-VIP icons come only from a bundled
 * asset. Asset and downloaded bitmaps are scaled by the display density.
 */
package com.mirivo.bgmaps.POI;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.sd.K_ExternalStorage;

import java.io.IOException;
import java.io.InputStream;

public class IconLoader
{
	private final int m_nCategoryId;
	private final boolean m_bVip;
	
	private final boolean m_bPreferDownload;
	private final boolean m_bStoreLocal;

	public IconLoader(int m_nCategoryId, boolean m_bVip, boolean m_bPreferDownload, boolean m_bStoreLocal)
	{
		this.m_nCategoryId = m_nCategoryId;
		this.m_bVip = m_bVip;
		
		this.m_bPreferDownload = m_bPreferDownload;
		this.m_bStoreLocal = m_bStoreLocal;
	}

	private String ConstructFilename(boolean big)
	{
		String filename = "";
		// VIP icons have separate big and small files, e.g. cat_42_small.png in the icon folder,
		// while non-VIP assets use one name such as cat_42.png.
		if (m_bVip) filename = K_ExternalStorage.GetIconFolder() + "/cat_" + m_nCategoryId + (big ? "_big" : "_small") + ".png";
		else filename = "cat_" + m_nCategoryId + ".png";
		return filename;
	}

	public Bitmap Get(boolean big, Context context)
	{
		if (m_bVip)
		{
			if (m_bPreferDownload)
			{
				Bitmap b = Download(big, context);
				if (b == null) b = LoadLocal(big, context);
				return b;
			}
			else
			{
				Bitmap b = LoadLocal(big, context);
				if (b == null) b = Download(big, context);
				return b;
			}
		}
		else if (big)
			return null;	//there are no big inbuilt icons

		return LoadLocal(big, context);
	}
	
	private Bitmap LoadLocal(boolean big, Context context)
	{
		if (m_bVip)
		{
			return K_ExternalStorage.FileToBitmap(ConstructFilename(big));
		}
		else
		{
			AssetManager assetManager = context.getAssets();
			try
			{
				InputStream stream = assetManager.open(ConstructFilename(false));
				Bitmap bmp = BitmapFactory.decodeStream(stream);
				stream.close();
				float d = context.getResources().getDisplayMetrics().density;
				Matrix m = new Matrix();
				m.postScale(d, d);
				// Scaling by density turns asset pixels into device pixels, e.g. a 24x24 asset
				// becomes 48x48 at density 2.
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
				return bmp;
			}
			catch (IOException e)
			{
			}
		}
		// Null when the asset cannot be opened or read.
		return null;
	}

	private Bitmap Download(boolean big, Context context)
	{
		byte[] iconBytes = BGMapsApp.m_android_dataService.GetPOIIcon(m_nCategoryId, big);
		if (iconBytes == null) return null;
		// Saving happens before decoding, so the raw bytes are written even if decoding then
		// fails.
		if (m_bStoreLocal && m_bVip) SaveLocal(big, iconBytes);
		float d = context.getResources().getDisplayMetrics().density;
		Matrix m = new Matrix();
		m.postScale(d, d);
		Bitmap b2 = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
		if (b2 == null) return null;
		b2 = Bitmap.createBitmap(b2, 0, 0, b2.getWidth(), b2.getHeight(), m, true);
		return b2;
	}

	private void SaveLocal(boolean big, byte[] iconBytes)
	{
		K_ExternalStorage.SaveBinary(ConstructFilename(big), iconBytes);
	}

}
