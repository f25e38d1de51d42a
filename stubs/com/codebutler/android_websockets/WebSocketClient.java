/* Stand-in for the codebutler android-websockets client (a modified copy in the original app): keeps its
   API (getInstance, connect, disconnect, send, getSocketStatus, Listener) and hands the work on to
   org.java_websocket.client.WebSocketClient from the Java-WebSocket library. */
package com.codebutler.android_websockets;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketClient {

	/** 未连接或已关闭 */
	public static final int STATUS_DISCONNECTED = 0;
	/** 正在连接 */
	public static final int STATUS_CONNECTING = 1;
	/** 已连接 */
	public static final int STATUS_CONNECTED = 2;

	public interface Listener {
		public void onConnect();

		public void onMessage(String message);

		public void onMessage(byte[] data);

		public void onDisconnect(int code, String reason);

		public void onError(Exception error);
	}

	private final URI mURI;
	private final Listener mListener;
	private final Map<String, String> mHeaders = new HashMap<String, String>();
	private Impl mImpl;
	/** 调用 disconnect() 后不再回调 */
	private volatile boolean mClosedByUser = false;

	private WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
		mURI = uri;
		mListener = listener;
		if (extraHeaders != null) {
			for (BasicNameValuePair p : extraHeaders) {
				mHeaders.put(p.getName(), p.getValue());
			}
		}
	}

	/**
	 * 每次返回一个新的客户端
	 */
	public static WebSocketClient getInstance(URI uri, Listener listener,
			List<BasicNameValuePair> extraHeaders) {
		return new WebSocketClient(uri, listener, extraHeaders);
	}

	public Listener getListener() {
		return mListener;
	}

	public synchronized void connect() {
		if (mImpl != null && mImpl.getReadyState() != ReadyState.CLOSED) {
			return;
		}
		mClosedByUser = false;
		mImpl = new Impl();
		mImpl.connect();
	}

	public synchronized void disconnect() {
		mClosedByUser = true;
		if (mImpl != null) {
			mImpl.close();
		}
	}

	public synchronized void send(String data) {
		if (mImpl != null && mImpl.isOpen()) {
			mImpl.send(data);
		}
	}

	public synchronized void send(byte[] data) {
		if (mImpl != null && mImpl.isOpen()) {
			mImpl.send(data);
		}
	}

	/**
	 * @return STATUS_DISCONNECTED、STATUS_CONNECTING 或 STATUS_CONNECTED
	 */
	public synchronized int getSocketStatus() {
		if (mImpl == null) {
			return STATUS_DISCONNECTED;
		}
		ReadyState state = mImpl.getReadyState();
		if (state == ReadyState.OPEN) {
			return STATUS_CONNECTED;
		} else if (state == ReadyState.NOT_YET_CONNECTED && !mClosedByUser) {
			return STATUS_CONNECTING;
		}
		return STATUS_DISCONNECTED;
	}

	private class Impl extends org.java_websocket.client.WebSocketClient {
		/** 出错后只回调 onError，不再回调 onDisconnect（与原客户端一致） */
		private volatile boolean mErrorReported = false;

		Impl() {
			super(mURI, mHeaders);
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			if (!mClosedByUser) {
				mListener.onConnect();
			}
		}

		@Override
		public void onMessage(String message) {
			if (!mClosedByUser) {
				mListener.onMessage(message);
			}
		}

		@Override
		public void onMessage(ByteBuffer bytes) {
			if (!mClosedByUser) {
				byte[] data = new byte[bytes.remaining()];
				bytes.get(data);
				mListener.onMessage(data);
			}
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			if (!mClosedByUser && !mErrorReported) {
				mListener.onDisconnect(code, reason);
			}
		}

		@Override
		public void onError(Exception ex) {
			if (!mClosedByUser && !mErrorReported) {
				mErrorReported = true;
				mListener.onError(ex);
			}
		}
	}
}
