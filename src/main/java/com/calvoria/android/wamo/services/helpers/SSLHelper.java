package com.calvoria.android.wamo.services.helpers;

import com.calvoria.android.wamo.services.interfaces.ISSLHelper;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sets up https for the API calls, using the platform's default TLS settings and trust store.
 */
public class SSLHelper implements ISSLHelper {

    private static final int HTTPS_PORT = 443;

    /**
     * Registers https on the client's own connection manager, with the platform's default TLS
     * socket factory (default trust store and host name checks), and returns the same client. Plain
     * http keeps the client's default scheme, so http URLs go through unchanged.
     */
    @SuppressWarnings("deprecation")
    public static HttpClient convertToHTTPSClient(DefaultHttpClient client) {
        client.getConnectionManager().getSchemeRegistry()
                .register(new Scheme("https", SSLSocketFactory.getSocketFactory(), HTTPS_PORT));
        return client;
    }

    /**
     * Opens a connection for an https URL. Any other scheme is refused with an IOException.
     */
    @Override
    public URLConnection getSSLConnectionForURL(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpsURLConnection)) {
            throw new IOException("Not an https URL: " + url);
        }
        return connection;
    }
}
