// Stand-in for the outside uploader client's HttpClient over HttpURLConnection: streams the body
// in chunks as it is read.
package com.google.uploader.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpUrlConnectionHttpClient implements HttpClient {
  @Override
  public HttpResponse execute(String url, String method, Map<String, String> headers,
      InputStream body) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      connection.setRequestMethod(method);
      for (Map.Entry<String, String> header : headers.entrySet()) {
        connection.setRequestProperty(header.getKey(), header.getValue());
      }
      connection.setDoOutput(true);
      connection.setChunkedStreamingMode(0);
      OutputStream out = connection.getOutputStream();
      byte[] buffer = new byte[32768];
      for (int n; (n = body.read(buffer)) >= 0; ) {
        out.write(buffer, 0, n);
      }
      out.close();
      return new HttpResponse(connection.getResponseCode());
    } finally {
      connection.disconnect();
    }
  }
}
