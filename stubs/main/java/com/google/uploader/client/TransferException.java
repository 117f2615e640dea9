// Stand-in for the outside uploader client's TransferException: an upload that failed.
package com.google.uploader.client;

public class TransferException extends Exception {
  public TransferException(Throwable cause) {
    super(cause);
  }
}
