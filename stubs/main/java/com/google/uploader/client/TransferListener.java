// Stand-in for the outside uploader client's TransferListener.
package com.google.uploader.client;

public interface TransferListener {
  void onStart(Transfer transfer);

  void onUploadProgress(Transfer transfer);

  void onResponseReceived(Transfer transfer, HttpResponse response);

  void onException(Transfer transfer, TransferException exception);
}
