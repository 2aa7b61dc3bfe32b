/*
 * Opens a URLConnection for a URL string; failures surface as IOException.
 */
package com.calvoria.android.wamo.services.interfaces;

import java.io.IOException;
import java.net.URLConnection;

public interface ISSLHelper {
    URLConnection getSSLConnectionForURL(String URL) throws IOException;
}
