// Stand-in for the outside HttpHeaders: the headers of an upload.
package com.google.api.client.http;

public class HttpHeaders {
  private String authorization;

  public HttpHeaders setAuthorization(String authorization) {
    this.authorization = authorization;
    return this;
  }

  public String getAuthorization() {
    return authorization;
  }
}
