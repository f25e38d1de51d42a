/*
 * Holds one variant entry of a master playlist: its tag line and URI as read, that URI resolved
 * against the playlist, and the program id and bandwidth read from the tag. The raw strings are
 * kept even when a number fails to parse, and the Long field then stays null.
 */
package com.drarivik.zhuhai.k8.media.m3u8;

import android.text.TextUtils;

import java.net.URI;

public class M3U8Stream {
    public final String mStreamAttrLine;
    public final String mUrl;
    
    public String mRawProgramId;
    public Long mProgramId;
    public String mRawBandwidth;
    public Long mBandwidth;

    public final URI mParentUri;
    public final URI mAbsoluteUri;

    public M3U8Stream(String streamAttrLine, String url, URI parentUri) throws InvalidM3U8Exception {
        mStreamAttrLine = streamAttrLine;
        mUrl = url;
        mParentUri = parentUri;
        mAbsoluteUri = M3U8Helper.makeUpAbsoluteUri(parentUri, url);
    }

    public URI getAbsoluteUri() {
        return mAbsoluteUri;
    }

    /**
     * Reads only the text between the first and second colon, splits it on commas and each piece
     * on '=', and matches names in any case. "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=1280000"
     * gives 1 and 1280000. Pieces without '=' are skipped, and a repeated name overwrites the raw
     * value.
     */
    public final void parseAttrLine() {
        if (TextUtils.isEmpty(mStreamAttrLine))
            return;
        
        final String[] segmentSplitted = mStreamAttrLine.trim().split(":");
        if (null == segmentSplitted || segmentSplitted.length < 2)
            return;
        final String attrLineBody = segmentSplitted[1];
        if (TextUtils.isEmpty(attrLineBody))
            return;
        final String[] attrPairs = attrLineBody.trim().split(",");
        if (null == attrPairs)
            return;
        
        String[] pairParts;
        String pairName;
        String pairValue;
        for (String pair : attrPairs) {
            if (TextUtils.isEmpty(pair))
                continue;
            pairParts = pair.trim().split("=");
            if (null == pairParts || pairParts.length < 2)
                continue;
            pairName = pairParts[0].trim();
            pairValue = pairParts[1].trim();
            if (pairName.equalsIgnoreCase("PROGRAM-ID")) {
                mRawProgramId = pairValue;
                try {
                    mProgramId = Long.valueOf(mRawProgramId);
                } catch (NumberFormatException e) {
                }
            } else if (pairName.equalsIgnoreCase("BANDWIDTH")) {
                mRawBandwidth = pairValue;
                try {
                    mBandwidth = Long.valueOf(mRawBandwidth);
                } catch (NumberFormatException e) {
                }
            }
        }
    }

}
