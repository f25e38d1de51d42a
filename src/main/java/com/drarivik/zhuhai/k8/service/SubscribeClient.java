/*
 * Thin wrapper around one WebServicePush connection. The callback must be registered first,
 * because publishToTopics passes the current handler to a new WebServicePush and connects it.
 * cancel disconnects and drops that connection.
 */
package com.drarivik.zhuhai.k8.service;

import android.content.Context;

import java.io.IOException;

public class SubscribeClient {

  private static final String TAG = "web service SubscribeClient";
  
  public interface SimpleSubscribeCallback {
    public void onPublishArrived(String channel, String msg,
                                 boolean isNotifiNeeded);
    public void onConnectionLost(String msg);
  }

  private WebServicePush ws = null;
  private SimpleSubscribeCallback mPublishHandler;
  private Context mContext;

  public SubscribeClient(Context context) {
    mContext = context;
  }
  
  public void registerSimpleHandler(SimpleSubscribeCallback callback) {
    mPublishHandler = callback;
  }
  
  /**
   * Each call builds a fresh connection and replaces the field, so cancel must be called first to
   * release the previous one.
   */
  public void publishToTopics(String[] topics) {
	  ws = new WebServicePush(mPublishHandler);
	  ws.connect();	  

  }
  
  private class WaitException extends IOException {

    private static final long serialVersionUID = -7659096942616240614L;

    public WaitException() {
    }
  }

  private class ContinueException extends IOException {

    private static final long serialVersionUID = 6200926685654314534L;

    public ContinueException() {
    }
  }
  
  public void cancel() {
	  if (ws != null) {
		  ws.disconnect();
		  // Clearing the field makes a repeated cancel a no-op.
		  ws = null;
	  }
  }


}
