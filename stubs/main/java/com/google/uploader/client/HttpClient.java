// Stand-in for the outside uploader client's HttpClient: sends one request with a streamed body.
package com.google.uploader.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public interface HttpClient {
  HttpResponse execute(String url, String method, Map<String, String> headers, InputStream body)
      throws IOException;
}
