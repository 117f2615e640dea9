// Stand-in for the outside uploader client's HttpResponse.
package com.google.uploader.client;

public class HttpResponse {
  private final int responseCode;

  public HttpResponse(int responseCode) {
    this.responseCode = responseCode;
  }

  public int getResponseCode() {
    return responseCode;
  }
}
