/* Stand-in for android.net.http.AndroidHttpClient, which Android 15's framework jar no longer has
 * (it lives only in the optional org.apache.http.legacy library). It hands every call on to the
 * Apache HttpClient 4.5 on the class path, with the given User-Agent and gzip decoding. */
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient implements HttpClient {

    private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

    private final DefaultHttpClient mDelegate;

    private AndroidHttpClient(String userAgent) {
        // A plain DefaultHttpClient with Apache's single-connection manager and default redirect
        // handling. Android's AndroidHttpClient builds its client on a thread-safe connection
        // manager with redirects turned off, so here redirects are followed, and one instance is
        // not meant for requests from several threads at once.
        mDelegate = new DefaultHttpClient();
        HttpParams params = mDelegate.getParams();
        HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
        if (userAgent != null) {
            HttpProtocolParams.setUserAgent(params, userAgent);
        }
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    /**
     * The entity's content, unzipped when its Content-Encoding is gzip; null for a null entity.
     */
    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        if (entity == null) {
            return null;
        }
        InputStream responseStream = entity.getContent();
        if (responseStream == null) {
            return responseStream;
        }
        Header header = entity.getContentEncoding();
        if (header != null && header.getValue() != null
                && header.getValue().toLowerCase().contains("gzip")) {
            responseStream = new GZIPInputStream(responseStream);
        }
        return responseStream;
    }

    public void close() {
        mDelegate.getConnectionManager().shutdown();
    }

    @Override
    public HttpParams getParams() {
        return mDelegate.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return mDelegate.getConnectionManager();
    }

    @Override
    public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
        return mDelegate.execute(request);
    }

    @Override
    public HttpResponse execute(HttpUriRequest request, HttpContext context)
            throws IOException, ClientProtocolException {
        return mDelegate.execute(request, context);
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request)
            throws IOException, ClientProtocolException {
        return mDelegate.execute(target, request);
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context)
            throws IOException, ClientProtocolException {
        return mDelegate.execute(target, request, context);
    }

    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler)
            throws IOException, ClientProtocolException {
        return mDelegate.execute(request, responseHandler);
    }

    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler,
            HttpContext context) throws IOException, ClientProtocolException {
        return mDelegate.execute(request, responseHandler, context);
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request,
            ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
        return mDelegate.execute(target, request, responseHandler);
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request,
            ResponseHandler<? extends T> responseHandler, HttpContext context)
            throws IOException, ClientProtocolException {
        return mDelegate.execute(target, request, responseHandler, context);
    }
}
