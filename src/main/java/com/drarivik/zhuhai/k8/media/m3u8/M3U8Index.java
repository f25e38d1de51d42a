/*
 * Loads an HLS playlist from an HTTP URI, a file or a stream, sorts it into a variant, live or VOD
 * list, and can write simplified playlists to disk. Every loader ends in parse(Reader), which
 * pairs each tag line with the URI line after it and hands the pair to appendStream or
 * appendSegment; these advance mType and fill mStreamList or mSegmentList. getBestStream and
 * generateSimpleVod only have data to work on after a parse.
 */
package com.drarivik.zhuhai.k8.media.m3u8;

import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.drarivik.zhuhai.k8.media.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;

import tv.danmaku.ijk.media.player.DebugLog;

public class M3U8Index {
    
    public static final boolean ENABLE_VERBOSE = false;

    public static final String TAG = M3U8Index.class.getSimpleName();
    
    public final URI mUri;
    /**
     * Starts Unknown. The first stream tag makes it Variants and the first segment tag makes it
     * Live; an end-list tag makes it Vod. Mixing stream and segment tags throws
     * InvalidM3U8Exception.
     */
    public M3U8.Type mType = M3U8.Type.Unknown;
    
    /**
     * Created on the first stream tag, so it stays null for segment playlists.
     */
    public ArrayList<M3U8Stream> mStreamList;
    
    public ArrayList<M3U8Segment> mSegmentList;
    /**
     * Sum of parsed segment durations; a segment whose duration failed to parse adds nothing.
     */
    public long mTotalDurationMilli = 0;
    
    /**
     * Cleared when parse(Reader) starts and set only after all input was read without an
     * exception.
     */
    public boolean mParsedCompleted = false;
    
    /**
     * Kept verbatim for generateSimpleVod; a later matching line overwrites an earlier one.
     */
    public String mRawTagLine_TargetDuration;
    public String mRawTagLine_Version;
    
    public M3U8Index(URI uri) {
        mUri = uri;
    }

    /**
     * Returns null if no list exists. The first stream seeds the pick, and later streams without a
     * bandwidth are skipped. A seed without a bandwidth yields to the first stream that has one. A
     * higher bandwidth within the limit wins, and while the pick is over the limit any lower
     * bandwidth replaces it. With a limit of 1000, streams 800, 1500 and 600 give 800, while
     * streams 2000, 1500 and 600 give 600.
     */
    public final M3U8Stream getBestStream(long limitBitRate) {

        if (null == mStreamList)
            return null;
        
        M3U8Stream best = null;
        M3U8Stream stream;
        for (Iterator<M3U8Stream> it = mStreamList.iterator(); it.hasNext();) {
            stream = it.next();
            if (null == best) {
                best = stream;
                continue;
            }

            if (null == stream.mBandwidth)
                continue;

            if (null == best.mBandwidth) {
                best = stream;
                continue;
            }
            if (best.mBandwidth < stream.mBandwidth && stream.mBandwidth <= limitBitRate) {
                best = stream;
                continue;
            }
            if (best.mBandwidth > limitBitRate && stream.mBandwidth < best.mBandwidth)
                best = stream;
        }

        return best;
    }
    
    public final URI getUri() {
        return mUri;
    }
    
    public final void parse() throws IOException, InvalidM3U8Exception, NotM3U8Exception {

        AndroidHttpClient httpClient = AndroidHttpClient.newInstance(
                "AppleCoreMedia/1.0.0.9A405 (iPod; U; CPU OS 5_0_1 like Mac OS X; zh_cn)");

        // Redirects are followed, but segment and variant URIs still resolve against mUri, not the
        // final location.
        HttpClientParams.setRedirecting(httpClient.getParams(), true);
        
        final HttpGet httpGet = new HttpGet(mUri);
        InputStream inputStream = null;
        try {
            final HttpResponse response = httpClient.execute(httpGet);

            StatusLine statusLine = response.getStatusLine();
            if (null == statusLine)
                throw new IOException("empty status line");

            int httpStatusCode = statusLine.getStatusCode();
            // Any 3xx that was not followed, and every 4xx or 5xx, ends the load as an
            // IOException.
            if (httpStatusCode >= 300) {
                throw new IOException("http " + httpStatusCode);
            }

            HttpEntity entity = response.getEntity();

            // Gzip bodies are inflated here so that the header check sees plain text.
            inputStream = AndroidHttpClient.getUngzippedContent(entity);

            parse(inputStream);

        } finally {
            // Aborting releases the connection even when parsing threw.
            if (null != httpGet)
                httpGet.abort();
            if (null != httpClient)
                httpClient.close();
            IOUtils.closeQuietly(inputStream);
        }
              
    }
    
    /**
     * This overload opens the file stream itself and closes it, unlike parse(InputStream).
     */
    public final void parse(File file) throws NotM3U8Exception, InvalidM3U8Exception, IOException {
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(file));
            parse(is);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    public final void parse(InputStream inStream) throws InvalidM3U8Exception,
            IOException, NotM3U8Exception {
        // promise not to close this InputSteam
        
        String encoding = "UTF-8";
        
        mParsedCompleted = false;
        
        
        BufferedInputStream bufInStream = new BufferedInputStream(inStream);
        final int LEADING_BUFFER_SIZE = 7;
        byte[] leadingStream = new byte[LEADING_BUFFER_SIZE];
        // The first seven bytes are consumed here, so the reader below starts right after the
        // header. A negative result raises InvalidM3U8Exception and a mismatch raises
        // NotM3U8Exception.
        int readLength = IOUtils.readFully(bufInStream, leadingStream);
        if (readLength < 0)
            throw new InvalidM3U8Exception("not text stream");
        if (!Arrays.equals(leadingStream, M3U8.LEADING__EXTM3U))
            throw new NotM3U8Exception("not m3u8");
        
        InputStreamReader reader = new InputStreamReader(bufInStream, encoding);
        parse(reader);
    }
    
    /**
     * mType, the lists and mTotalDurationMilli are not reset, so a second parse on one object adds
     * to the earlier results.
     */
    public final void parse(Reader reader) throws IOException, InvalidM3U8Exception {
        
        mParsedCompleted = false;
        
        BufferedReader lineReader = new BufferedReader(reader);
        
        String tag;
        boolean discontinuity = false;
        for (String line = lineReader.readLine(); null != line; line = lineReader.readLine()) {
            
            if (TextUtils.isEmpty(line))
                continue;

            if (line.startsWith("#EXT-X-STREAM-INF")) {
                tag = line;
                // If the line after a tag is blank, a comment or another tag, it is logged and
                // dropped together with the tag, so that line is never handled as a tag itself. At
                // end of input the read gives null, which counts as empty.
                line = lineReader.readLine();
                if (TextUtils.isEmpty(line) || line.startsWith("#")) {
                    DebugLog.efmt(TAG, "unexpected %s", line);
                    continue;
                }
                appendStream(tag, line);
            } else if (line.startsWith("#EXTINF")) {
                tag = line;
                line = lineReader.readLine();
                if (TextUtils.isEmpty(line) || line.startsWith("#")) {
                    DebugLog.efmt(TAG, "unexpected %s", line);
                    continue;
                }
                appendSegment(tag, line, discontinuity);
                // The discontinuity flag goes only to the next segment. Several discontinuity tags
                // in a row still mark just one segment.
                discontinuity = false;
            } else if (line.startsWith("#EXT-X-DISCONTINUITY")) {
                discontinuity = true;
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                markEndList();
            } else if (line.startsWith("#EXT-X-TARGETDURATION")) {
                mRawTagLine_TargetDuration = line;
            } else if (line.startsWith("#EXT-X-VERSION")) {
                mRawTagLine_Version = line;
            }
        }
        
        mParsedCompleted = true;
    }

    private final void appendStream(String streamAttrLine, String url) throws InvalidM3U8Exception  {
        switch (mType) {
        case Unknown:
            mType = M3U8.Type.Variants;
            break;
        case Variants:
            break;
        default:
            throw new InvalidM3U8Exception("unexpected #EXT-X-STREAM-INF in Vod/Live");
        }
        
        // The constructor resolves the URI against mUri and may raise InvalidM3U8Exception.
        M3U8Stream stream = new M3U8Stream(streamAttrLine, url, mUri);
        stream.parseAttrLine();
        if (null == mStreamList)
            mStreamList = new ArrayList<M3U8Stream>();
        mStreamList.add(stream);
    }
    
    private final void appendSegment(String segmentAttrLine, String url, boolean discontinuity)
            throws InvalidM3U8Exception {
        switch (mType) {
        case Unknown:
            // A segment seen before any end-list tag marks the list Live. Once Vod is set, later
            // segments keep it Vod.
            mType = M3U8.Type.Live;
            break;
            
        case Live:
        case Vod:
            break;
        
        default:
            throw new InvalidM3U8Exception("unexpected #EXTINF in Variant");
            
        }
        
        M3U8Segment segment = new M3U8Segment(segmentAttrLine, url, mUri);
        segment.parseAttrLine();
        if (null == mSegmentList)
            mSegmentList = new ArrayList<M3U8Segment>();
        // A segment with an unparsable duration is still stored.
        if (null != segment.mDurationMilli)
            mTotalDurationMilli += segment.mDurationMilli;
        segment.mDiscontinuity = discontinuity;
        mSegmentList.add(segment);
    }

    private void markEndList() throws InvalidM3U8Exception {
        switch (mType) {
        // An end-list tag yields Vod even before any segment has appeared.
        case Unknown:
        case Live:
        case Vod:
            mType = M3U8.Type.Vod;
            break;
        default:
            throw new InvalidM3U8Exception("unexpected #EXT-X-ENDLIST in Variant");
        }
    }

    /**
     * Maps a segment's zero-based position in mSegmentList to the name written in place of its
     * URI.
     */
    public static interface SegmentFileNamer {
        String getSegmentFileName(int segmentId);
    }
    
    /**
     * Writes a one-variant master list made of the header, the stream's original attribute line
     * and variantFile. Closing the buffered writer first flushes its text into the file writer.
     */
    public static void generateSingleVariants(File targetFile,
            M3U8Stream variantStream, String variantFile) throws IOException {

        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        try {
            fileWriter = new FileWriter(targetFile);
            bufferedWriter = new BufferedWriter(fileWriter);

            bufferedWriter.write("#EXTM3U");
            bufferedWriter.write('\n');
            bufferedWriter.write(variantStream.mStreamAttrLine);
            bufferedWriter.write('\n');
            bufferedWriter.write(variantFile);
            bufferedWriter.write('\n');

        } finally {
            IOUtils.closeQuietly(bufferedWriter);
            IOUtils.closeQuietly(fileWriter);
        }
    }
    
    /**
     * Rewrites the segments as a finished VOD list, using each segment's original attribute line
     * and namer's names for ids 0, 1, 2 and so on. mSegmentList must be non-null, or the loop
     * throws NullPointerException.
     */
    public void generateSimpleVod(File targetFile, SegmentFileNamer namer) throws IOException {
        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        
        try {
            fileWriter = new FileWriter(targetFile);
            bufferedWriter = new BufferedWriter(fileWriter);
            
            bufferedWriter.write("#EXTM3U");
            bufferedWriter.write('\n');
            
            if (!TextUtils.isEmpty(mRawTagLine_TargetDuration)) {
                bufferedWriter.write(mRawTagLine_TargetDuration);
                bufferedWriter.write('\n');
            }

            if (!TextUtils.isEmpty(mRawTagLine_Version)) {
                bufferedWriter.write(mRawTagLine_Version);
                bufferedWriter.write('\n');
            }

            int segmentId = 0;
                
            for (M3U8Segment segment : mSegmentList) {
                if (segment.mDiscontinuity) {
                    bufferedWriter.write("#EXT-X-DISCONTINUITY");
                    bufferedWriter.write('\n');
                }
                bufferedWriter.write(segment.mSegmentAttrLine);
                bufferedWriter.write('\n');
                bufferedWriter.write(namer.getSegmentFileName(segmentId++));
                bufferedWriter.write('\n');
            }
            
            // Always written, so the output is a closed list even when the source was live.
            bufferedWriter.write("#EXT-X-ENDLIST");
            bufferedWriter.write('\n');
            
        } finally {
            IOUtils.closeQuietly(bufferedWriter);
            IOUtils.closeQuietly(fileWriter);
        }
    }
}
