/*
 * Form-encoded HTTP entity whose Content-Type header always names a charset, replacing the header
 * the superclass constructor set.
 */
package com.drarivik.android.common.net;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.protocol.HTTP;

public class MyUrlEncodedFormEntity extends UrlEncodedFormEntity {

    public MyUrlEncodedFormEntity(
            List<? extends NameValuePair> parameters, 
            String encoding) throws UnsupportedEncodingException {
        super(parameters, encoding);

        StringBuilder sb = new StringBuilder();
        sb.append("application/x-www-form-urlencoded");
        sb.append("; charset=");
        // A null encoding falls back to ISO-8859-1, giving "application/x-www-form-urlencoded;
        // charset=ISO-8859-1".
        sb.append(encoding == null ? HTTP.ISO_8859_1 : encoding);

        setContentType(sb.toString());
    }
    
    public MyUrlEncodedFormEntity(
            List<? extends NameValuePair> parameters) 
            throws UnsupportedEncodingException {
        super(parameters);
        
        // Names ISO-8859-1, the same charset the other constructor uses for a null encoding.
        setContentType("application/x-www-form-urlencoded; charset=ISO-8859-1");
    }

}
