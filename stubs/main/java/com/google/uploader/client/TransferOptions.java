// Stand-in for the outside uploader client's TransferOptions; the defaults are all there is.
package com.google.uploader.client;

public class TransferOptions {
  public static Builder newBuilder() {
    return new Builder();
  }

  public static class Builder {
    public TransferOptions build() {
      return new TransferOptions();
    }
  }
}
