/*
 * Fetches a weather report in the background and shows it in an image view and a text view.
 * doInBackground sends a POST to the first URL, parses the returned XML with WeatherHandler into a
 * WeatherResponse, then downloads the icon it names. onPostExecute runs on the UI thread and sets
 * the icon and the temperature with a Celsius suffix. It also makes both views open the report's
 * external page when tapped. The bitmap and link are handed from the background step to the UI
 * step through instance fields, which relies on AsyncTask running those steps in that order.
 */
package com.mirivo.bgmaps.weather;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirivo.bgmaps.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

class WeatherTask extends AsyncTask<String, Integer, WeatherResponse>
{
	private final Context m_context;
	/**
	 * Weak references let the views be collected if the screen goes away before the download ends;
	 * onPostExecute then skips the missing view.
	 */
	private final WeakReference<ImageView> m_imageViewReference;
	private final WeakReference<TextView> m_textViewReference;
	/**
	 * Written on the background thread and read later on the UI thread by onPostExecute and the
	 * click handlers.
	 */
	private Bitmap m_img;
	private String m_external_url = "";

	public WeatherTask(Context context, ImageView imageView, TextView textView)
	{
		m_context = context;
		m_imageViewReference = new WeakReference<ImageView>(imageView);
		m_textViewReference = new WeakReference<TextView>(textView);
	}

	@Override
	protected WeatherResponse doInBackground(String... urls)
	{
		try
		{
			// Only the first URL is used; a failed download yields "", whose parse throws and
			// leads to the empty response below.
			String sAdvice = getXML(urls[0]);
			WeatherResponse wr = parseResponse(sAdvice);  
			m_img = getBitmapFromURL(wr.ImageURL);   
			this.m_external_url = wr.ExternalURL;  
			return wr;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// On failure the image is cleared, the text shows only the Celsius suffix, and
		// m_external_url stays "", so taps do nothing.
		m_img = null;
		return new WeatherResponse();
	} 

	private WeatherResponse parseResponse(String sXMLAdvice)
			throws ParserConfigurationException, SAXException, IOException
	{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true); // the handlers match on localName
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		try
		{
			// Do not resolve external entities from the downloaded XML.
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (SAXException ex)
		{
			// The parser does not support these features.
		}
		WeatherHandler myXMLHandler = new WeatherHandler();
		xr.setContentHandler(myXMLHandler);
		// The whole document is parsed from memory, and the handler builds the response as the
		// parse proceeds.
		xr.parse(new InputSource(new StringReader(sXMLAdvice)));
		return myXMLHandler.response();
	}

	@Override
	protected void onPostExecute(WeatherResponse wr)
	{
		// Both views get the same click action, so tapping either opens the same page.
		if (m_imageViewReference != null && m_textViewReference != null)
		{
			ImageView imageView = m_imageViewReference.get();
			TextView textView = m_textViewReference.get();
			if (imageView != null)
			{
				imageView.setImageBitmap(m_img);

				imageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						_proceedClick_();
					}
				});
			}

			if (textView != null)
			{
				textView.setText(wr.Temperature+this.m_context.getString(R.string._Celsius_));

				textView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						_proceedClick_();
					}
				});
			}
		}
	}

	private void _proceedClick_()
	{
		// Nothing opens when no link was parsed, which includes every failed fetch.
		if(m_external_url == null || m_external_url.length() == 0)
			return;

		// Open the external weather page.
		Intent i = new Intent("android.intent.action.VIEW", Uri.parse(m_external_url));
		m_context.startActivity(i);
	}

	/**
	 * Returns null on any IO error, including a malformed URL; decodeStream itself yields null
	 * when the data is not an image.
	 */
	private Bitmap getBitmapFromURL(String src)
	{
		try
		{
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			Bitmap myBitmap =  BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();
			return myBitmap;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * readLine strips line endings, so lines are joined with no separator; the stream is closed
	 * even if reading fails, and null input gives "".
	 */
	private static String convertStreamToString(InputStream is) throws IOException
	{
		if (is != null)
		{
			StringBuilder sb = new StringBuilder();
			String line;

			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
				while ((line = reader.readLine()) != null)
				{
					sb.append(line);
				}
			}
			finally
			{
				is.close();
			}
			return sb.toString();
		}
		else
		{
			return "";
		}
	}

	/**
	 * Sends a POST with no body; a non-200 status or any exception gives "" instead of throwing.
	 */
	private String getXML(String sURL)
	{
		try
		{
			URL url = new URL(sURL);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.connect();
			if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				return convertStreamToString(connection.getInputStream());
			}

			return "";
		}catch(Exception er)
		{
			er.printStackTrace();	
			return "";
		}
	} 
}
