/*
 * Default handlers for failed Facebook requests. Each of the four error callbacks logs the
 * exception message and prints its stack trace, and ignores the state object. The class is
 * abstract, so subclasses supply any remaining listener methods. Because these only log, callers
 * get no other notice that a request failed.
 */
package com.mirivo.bgmaps.fb;

import com.mirivo.bgmaps.develop.K_log;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Skeleton base class for RequestListeners, providing default error 
 * handling. Applications should handle these error conditions.
 *
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

    public void onFacebookError(FacebookError e, final Object state) {
    	K_log.e(e.getMessage());
    	e.printStackTrace();
    }
        
    public void onFileNotFoundException(FileNotFoundException e,
                                        final Object state) {
    	K_log.e(e.getMessage());
    	e.printStackTrace();
    }

    public void onIOException(IOException e, final Object state) {
    	K_log.e(e.getMessage());
    	e.printStackTrace();
    }

    public void onMalformedURLException(MalformedURLException e,
                                        final Object state) {
    	K_log.e(e.getMessage());
    	e.printStackTrace();
    }
}
