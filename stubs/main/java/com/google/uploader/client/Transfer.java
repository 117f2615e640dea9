// Stand-in for the outside uploader client's Transfer: one upload, reported to its listener. send()
// reports onStart before it returns, then streams the body on its own thread with the metadata in
// header X-Upload-Metadata.
package com.google.uploader.client;

import com.google.api.client.http.HttpHeaders;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class Transfer {
  private final HttpClient httpClient;
  private final String url;
  private final String method;
  private final Map<String, String> headers = new HashMap<String, String>();
  private final InputStream body;
  private TransferListener listener;
  private long progressBytes;
  private volatile long bytesUploaded;

  Transfer(HttpClient httpClient, String url, String method, HttpHeaders headers, InputStream body,
      String metadata) {
    this.httpClient = httpClient;
    this.url = url;
    this.method = method;
    if (headers.getAuthorization() != null) {
      this.headers.put("Authorization", headers.getAuthorization());
    }
    this.headers.put("X-Upload-Metadata", metadata);
    this.body = body;
  }

  /** Reports to the listener, with progress after every progressBytes uploaded. */
  public void attachListener(TransferListener listener, int progressBytes) {
    this.listener = listener;
    this.progressBytes = Math.max(1, progressBytes);
  }

  public long getBytesUploaded() {
    return bytesUploaded;
  }

  public void send() {
    listener.onStart(this);
    final InputStream counted = new FilterInputStream(body) {
      private long reported;

      @Override
      public int read(byte[] buffer, int offset, int length) throws IOException {
        int n = super.read(buffer, offset, length);
        if (n > 0) {
          bytesUploaded += n;
          if (bytesUploaded - reported >= progressBytes) {
            reported = bytesUploaded;
            listener.onUploadProgress(Transfer.this);
          }
        }
        return n;
      }
    };
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          listener.onResponseReceived(Transfer.this,
              httpClient.execute(url, method, headers, counted));
        } catch (IOException e) {
          listener.onException(Transfer.this, new TransferException(e));
        }
      }
    }, "upload").start();
  }
}
