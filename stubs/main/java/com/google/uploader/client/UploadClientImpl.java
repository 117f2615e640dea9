// Stand-in for the outside uploader client's UploadClient implementation: makes transfers that
// upload through the given HttpClient.
package com.google.uploader.client;

import com.google.api.client.http.HttpHeaders;

import java.io.InputStream;

public class UploadClientImpl implements UploadClient {
  private final HttpClient httpClient;

  private UploadClientImpl(HttpClient httpClient) {
    this.httpClient = httpClient;
  }

  public static Builder newBuilder(HttpClient httpClient) {
    return new Builder(httpClient);
  }

  @Override
  public Transfer createTransfer(String url, String method, HttpHeaders headers, InputStream body,
      String metadata, TransferOptions options) {
    // This stub ignores options and builds every transfer with the defaults.
    return new Transfer(httpClient, url, method, headers, body, metadata);
  }

  public static class Builder {
    private final HttpClient httpClient;

    Builder(HttpClient httpClient) {
      this.httpClient = httpClient;
    }

    public UploadClient build() {
      return new UploadClientImpl(httpClient);
    }
  }
}
