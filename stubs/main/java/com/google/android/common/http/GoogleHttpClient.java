// Stand-in for the outside GoogleHttpClient: hands requests on to Apache HttpClient, over plain
// HTTP only, since Apache's TLS socket factory clashes with the legacy classes that Android keeps
// under the same names.
package com.google.android.common.http;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class GoogleHttpClient {
    private final CloseableHttpClient mClient;

    public GoogleHttpClient(Context context, String userAgent, boolean gzipCapable) {
        // This stub registers only the http scheme, so https requests fail, and it ignores context
        // and gzipCapable.
        mClient = HttpClients.custom()
                .setUserAgent(userAgent)
                .setConnectionManager(new PoolingHttpClientConnectionManager(
                        RegistryBuilder.<ConnectionSocketFactory>create()
                                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                                .build()))
                .build();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mClient.execute(request);
    }

    public void close() {
        try {
            mClient.close();
        } catch (IOException e) {
            // Nothing is left to release.
        }
    }
}
