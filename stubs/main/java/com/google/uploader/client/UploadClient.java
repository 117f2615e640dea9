// Stand-in for the outside uploader client's UploadClient.
package com.google.uploader.client;

import com.google.api.client.http.HttpHeaders;

import java.io.InputStream;

public interface UploadClient {
  Transfer createTransfer(String url, String method, HttpHeaders headers, InputStream body,
      String metadata, TransferOptions options);
}
