package cn.dradaria.music.externalutils;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * A new HTTP client for http and https (the platform's trusted certificates) that several threads
 * may share; HttpHelper sets its timeouts.
 */
public class SSLHttpClient {

    public static DefaultHttpClient getInstance() {
        return new DefaultHttpClient(new PoolingClientConnectionManager());
    }
}
