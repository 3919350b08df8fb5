/*
 * Fetches text and PNG bytes over HTTP GET with HttpURLConnection. __Execute_forXML retries only
 * while a reply comes back empty or without status 200, and it returns at once on any exception;
 * convertStreamToString reads the body as UTF-8. _get_png returns the body bytes only for a 200
 * reply whose content type is image/png, and null otherwise.
 */
package com.mirivo.bgmaps.Data_BGMaps;

import com.mirivo.bgmaps.Definitions.ServiceResponse;
import com.mirivo.bgmaps.develop.K_log;
import com.google.android.gms.common.util.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

class Service_Android_LowLevel
{
    /**
     * Default attempt count used by the one-argument __Execute_forXML.
     */
    public static final int RETRY_LIMIT = 3;
    private final String Image_Png="image/png";


//xml___________________________________________________________________

    public ServiceResponse __Execute_forXML(String url)
    {
        return __Execute_forXML(url, RETRY_LIMIT);
    }

    /**
     * Wraps the reply in a ServiceResponse whose last argument marks success. A RetryLimit of zero
     * or below skips the loop and goes straight to the failure result.
     */
    public ServiceResponse __Execute_forXML(String url, int RetryLimit)
    {
        String response = "";
        String message = "";

        for (int i = 0; i < RetryLimit; i++)
        {
            try
            {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();

                // On any status other than 200 the body is not read, so response stays empty and
                // the next attempt is tried.
                if(urlConnection.getResponseCode()==HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = urlConnection.getInputStream();
                    response = convertStreamToString(inputStream);
                }

                if(response.length()==0){
                    // The logged attempt index starts at 0.
                    K_log.e("Error getting xml after "+i+" attempt. Android service/xml/. xml = "+response);
                    continue;
                }

                return new ServiceResponse(response, "OK", "OK",
                        true);

            }
            catch (UnknownHostException ex)
            {
                // A missing host ends the loop at once and is not retried, unlike empty replies.
                message = "UnknownHostException. Network missing!  " + i + " attempt. Exception = " + ex.toString();
                K_log.e(message);
                return new ServiceResponse(response,
                        "Network missing or no connection to site!",
                        ex.toString(), false);
            }
            catch (Exception ex)
            {
                // Any other failure, such as a timeout or a malformed URL, also returns
                // immediately, with the exception text as the detail.
                message = "Exception in " + i + " attempt. Android service/xml/. Exception = " + ex.toString();
                K_log.e(message);
                return new ServiceResponse(response,
                        "Communication error. Network missing or no connection to site!",
                        ex.toString(), false);
            }
        }
        
        return new ServiceResponse(response,
                "Communication error. Network missing or no connection to site!", "No success after 3 attempts.",
                false);
    }

    private static String convertStreamToString(InputStream is) throws IOException
    {
        if (is != null)
        {
            StringBuilder sb = new StringBuilder();
            String line;
            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is,
                        StandardCharsets.UTF_8));
                // readLine strips line endings and they are not added back, so a multi-line body
                // comes back as one line.
                while ((line = reader.readLine()) != null)
                {
                    sb.append(line);
                }
            }
            finally
            {
                // The stream is closed even when reading throws. The exception still reaches the
                // caller, where __Execute_forXML turns it into a failed response.
                is.close();
            }
            return sb.toString();
        }
        else
        {
            return "";
        }
    }

//byte[]______________________________________________________________________

    public byte[] _get_png(String url)
    {
        try
        {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();

            if(urlConnection.getResponseCode()==HttpURLConnection.HTTP_OK){
                String ContentType = urlConnection.getContentType();
                // The header must equal image/png apart from case. A missing header makes
                // getContentType return null, and the exception that follows is caught below, so
                // null comes back.
                if (ContentType.equalsIgnoreCase(Image_Png)) {
                    return IOUtils.toByteArray(urlConnection.getInputStream());
                }
            }
        }
        catch(Exception ex)
        {
            K_log.e(ex.toString());
        }
        return null;
    }

}
