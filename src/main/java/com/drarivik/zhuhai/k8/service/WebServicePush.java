/*
 * Keeps a push WebSocket open, sends the device id once connected, and passes each flat JSON
 * object found in incoming frames to a SimpleSubscribeCallback. The socket library calls back into
 * this listener. The client field is the shared state: clearing it before closing tells
 * onDisconnect not to reconnect. onError closes the socket, blocks its thread for a back-off
 * chosen by exception type, then reconnects unless the URL was malformed.
 */
package com.drarivik.zhuhai.k8.service;

import com.codebutler.android_websockets.WebSocketClient;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.log.KLog;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public class WebServicePush implements WebSocketClient.Listener{
	
	String TAG = "web service " + WebServicePush.class.getSimpleName(); 
	/**
	 * Null means no connection is wanted; getStatus then reports 0.
	 */
	private WebSocketClient client;
	SubscribeClient.SimpleSubscribeCallback callBack;
	/**
	 * Back-off exponents for onError; each drops back to 0 when an error of another type arrives.
	 */
	int iUnknownHostEx = 0;
	int iInvalidRes = 0;
	int iConnectionEx = 0;
	
	boolean isDebug = false;

    public WebServicePush(SubscribeClient.SimpleSubscribeCallback callBack) {
    	this.callBack = callBack;
    }

	public void connect() {
		client = WebSocketClient.getInstance(URI.create(CONST.APPSVR.URL_PUSH), WebServicePush.this, null);
		
		client.connect();
	}

	public void disconnect() {
		if(client != null){
			// The field is cleared before closing so that an onDisconnect caused by this close
			// sees null and skips reconnecting.
			WebSocketClient old = client;
			client = null;
			old.disconnect();
		}
	}
	
	public int getStatus(){
		if (client != null){
			return client.getSocketStatus();
		}
		else{
			return 0;
		}
	}
	
	private boolean parseInputstream(String content)  throws IOException{
        int find_count = 0;
        boolean prompt = true; 
        // Matches objects whose values are double-quoted strings (backslash escapes allowed) or
        // digit runs; nested objects, arrays, booleans and negative numbers do not match as a
        // whole.
        Pattern pattern = Pattern.compile("\\{(?:\\s*\"[^\"]+\"\\s*:(?:(?:\"(?:[^\"\\\\]|(?:\\\\[\\s\\S]))*?\")|\\d+),?)+\\}");
        Matcher matcher = pattern.matcher(content);
		
        while (matcher.find()) {
            find_count++;            
            // Only the first match gets prompt true: content {"a":"x"}{"b":1} publishes twice,
            // prompt true then false, and returns true.
            publish(matcher.group(), prompt);
            prompt = false;
        }
        if (find_count == 0) {
            KLog.w(TAG, "Content is Invalid, ignored");
            return false;
        } else {
            return true;
        }
    }
	
	private void publish(String msg, boolean prompt){
		if(callBack != null)
			callBack.onPublishArrived("", msg, prompt);
	}
	
	public void onConnect() {
		KLog.i(TAG, "----Connected! send " + PhoneUtil.Device.getDeviceId().toUpperCase());
		
		// The first frame identifies this device to the server by its upper-cased id.
		if(isDebug)
			client.send("5284047F4FFB4E04824A2FD1D1F0CD62");
		else{
			String deviceID = PhoneUtil.Device.getDeviceId().toUpperCase();
			client.send(deviceID);
		}
	}

	public void onMessage(String message) {
		try {
			message = URLDecoder.decode(message,"UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		JSONObject item = JSONParser.parseFromString(message);
		try{			
			int ret = item.optInt("ret");			
			// The IOException only jumps to the empty catch below, so a non-zero ret drops the
			// frame silently.
			if(ret != 0)
				throw new IOException();
			
			String data = item.optString("data");
			// Stripping every backslash turns {\"k\":1} into JSON the pattern can match, but it
			// also removes backslashes inside values.
			data = data.replace("\\", "");
			// isInvalid is true when at least one object was published.
			boolean isInvalid = parseInputstream(data);
			
			KLog.i(TAG, "Got string message!:" + message + " isInvalid:" + isInvalid);
			if(!isInvalid)
				throw new IOException();
		}
		catch(IOException e){
		}
	}

	public void onMessage(byte[] data) {
		KLog.i(TAG, String.format("Got binary message! %s", ""));
	}

	public void onDisconnect(int code, String reason) {
		KLog.i(TAG, String.format("Disconnected! Code:  %d Reason: %s", code, reason));
		if(client == null)
			return;
		disconnect();
		connect();
	}

	public void onError(Exception e) {
		try{
			disconnect();
			boolean isConnectAgain = true;
			if(e instanceof MalformedURLException){
				KLog.w(TAG, "MalformedURLException in thread and return :",e);
				isConnectAgain = false;
			}
			
			else if(e instanceof WaitException) {
				KLog.w(TAG, "WaitException, resend request after 60(s) in thread: ");
				// Each sleep blocks the thread that delivered the error for the whole wait.
				Thread.sleep(60 * 1000);
			}
			else if (e instanceof InvalidResponse) {
	            KLog.w(TAG, "InvalidResponse, sleep time: " + (iInvalidRes > 11 ? ((int)Math.pow(2, iInvalidRes=8)) : (int)Math.pow(2, iInvalidRes)));
				Thread.sleep(60 * 1000);
	        }
  	        else if (e instanceof ContinueException) {
	            KLog.w(TAG, "ContinueException, resend request after 60s in thread: ");
	            Thread.sleep(60 * 1000);
	        }
			else if (e instanceof ConnectException) {
	            KLog.d(TAG, "ConnectException in thread, time= "
	                        + (iConnectionEx > 11 ? ((int)Math.pow(2, iConnectionEx=8)) : (int)Math.pow(2, iConnectionEx))
	                        + " ioExceptionCount:" + iConnectionEx);
				// Consecutive failures wait 1, 2, 4 … 2048 s; once n passes 11 the log expression
				// above resets it to 8, so the waits then cycle 256, 512, 1024, 2048 s.
				Thread.sleep(((int)Math.pow(2, iConnectionEx > 11 ? 8 : iConnectionEx++))*1000);
	        }			
	        else if (e instanceof SocketException) {
	            KLog.d(TAG, "---JUDGE is SocketException");
				Thread.sleep(60 * 1000);
	        }
	        else if (e instanceof SocketTimeoutException) {
	            KLog.d(TAG, "---JUDGE is SocketTimeoutException, sleep 60s");
				Thread.sleep(60 * 1000);
	        }
	        else if (e instanceof UnknownHostException) {
	            KLog.d(TAG, "UnknownHostException in thread, time= "
	                        + (iUnknownHostEx > 16 ? ((int)Math.pow(2, iUnknownHostEx=0)) : (int)Math.pow(2, iUnknownHostEx))
	                        + " ioExceptionCount:" + iUnknownHostEx);
	            // Consecutive failures wait 1, 2 … 2048 s; after that n is set to 8 without
	            // incrementing, so the waits cycle 256, 256, 512, 1024, 2048 s.
	            Thread.sleep(((int)Math.pow(2, iUnknownHostEx > 11 ? (iUnknownHostEx = 8) : iUnknownHostEx++))*1000);
	        }
	        else if (e instanceof EOFException) {
	            KLog.d(TAG, "---JUDGE is EOFException , sleep 60s..");
				Thread.sleep(60 * 1000);
	        }
	        else if (e instanceof SSLException) {
	            KLog.d(TAG, "---JUDGE is SSLException");
				Thread.sleep(60 * 1000);
	        }
	        else {
	            KLog.d(TAG, "---JUDGE is others");
				Thread.sleep(60 * 1000);
	        }
			
			// Resetting the other counters makes the back-off grow only across consecutive errors
			// of the same type.
			if (!(e instanceof UnknownHostException)) {
	            iUnknownHostEx = 0;
	        }
	        if (!(e instanceof InvalidResponse)) {
	            iInvalidRes = 0;
	        }
	        if (!(e instanceof ConnectException)) {
	            iConnectionEx = 0;
	        }
			if(isConnectAgain)
				connect();			
			
		}catch(InterruptedException ie){
			ie.printStackTrace();
			// An interrupted wait reconnects at once, even after a MalformedURLException.
			connect();
		}
	}
	
	private class InvalidResponse extends IOException {
        private static final long serialVersionUID = -922594302802930911L;
    }
	
	private class WaitException extends IOException { 
	   private static final long serialVersionUID = -7659096942616240614L;
	}
	
	private class ContinueException extends IOException { 
		private static final long serialVersionUID = 6200926685654314534L;
	}
}
