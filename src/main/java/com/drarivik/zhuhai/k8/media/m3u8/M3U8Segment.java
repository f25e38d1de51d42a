/*
 * Holds one media segment: its tag line and URI as read, that URI resolved against the playlist,
 * the duration read from the tag, and the discontinuity flag set by the parser.
 */
package com.drarivik.zhuhai.k8.media.m3u8;

import android.text.TextUtils;

import java.net.URI;

public class M3U8Segment {
    public final String mSegmentAttrLine;

    public final String mUrl;

    public Float mDuration;
    public Long mDurationMilli;
    public String mRawDuration;
    public boolean mDiscontinuity;

    public final URI mParentUri;
    public final URI mAbsoluteUri;

    public M3U8Segment(String segmentAttrLine, String url, URI parentUri) throws InvalidM3U8Exception {
        mSegmentAttrLine = segmentAttrLine;
        mUrl = url;
        mParentUri = parentUri;
        mAbsoluteUri = M3U8Helper.makeUpAbsoluteUri(parentUri, url);
    }

    /**
     * Reads the text between the first and second colon, then its part before the first comma. For
     * "#EXTINF:9.97,intro" that gives "9.97", so 9.97 seconds and 9970 milliseconds. Missing or
     * unparsable values leave both numeric fields null.
     */
    public final void parseAttrLine() {
        if (TextUtils.isEmpty(mSegmentAttrLine))
            return;
        
        final String[] segmentSplitted = mSegmentAttrLine.trim().split(":");
        if (null == segmentSplitted || segmentSplitted.length < 2)
            return;
        final String attrLineBody = segmentSplitted[1];
        if (TextUtils.isEmpty(attrLineBody))
            return;
        final String[] attrLineSplitted = attrLineBody.trim().split(",");
        if (null == attrLineSplitted || attrLineSplitted.length < 1)
            return;
        mRawDuration = attrLineSplitted[0];
        
        try {
            mDuration = Float.valueOf(mRawDuration);
            mDurationMilli = (long) Math.round(mDuration * 1000);
        } catch (NumberFormatException e) {
        }

    }
}
