/*
 * Stand-in for the NewPipe Extractor library (org.schabi.newpipe.extractor), which the package
 * registries here do not serve. It holds only what SatmidTrailerResolver calls, written from those
 * calls; it is not the library.
 */
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

/**
 * The streams of a watch page. The page is fetched through the Downloader given to NewPipe.init,
 * and its streams are read from the player data the page embeds
 * ("ytInitialPlayerResponse = {...};"): streamingData.formats are the muxed video streams,
 * streamingData.adaptiveFormats the video-only and audio-only ones (by mimeType), and
 * streamingData.hlsManifestUrl the HLS address. Formats without a plain "url" are left out.
 */
public final class StreamInfo {
    private static final String MARKER = "ytInitialPlayerResponse";

    private final List<VideoStream> videoStreams = new ArrayList<>();
    private final List<VideoStream> videoOnlyStreams = new ArrayList<>();
    private final List<AudioStream> audioStreams = new ArrayList<>();
    private String hlsUrl = "";

    private StreamInfo() {
    }

    public static StreamInfo getInfo(String url) throws IOException, ExtractionException {
        Downloader downloader = NewPipe.getDownloader();
        if (downloader == null) throw new IllegalStateException("NewPipe.init was not called");
        Response response = downloader.execute(
                new Request("GET", url, Collections.<String, List<String>>emptyMap(), null));
        if (response.responseCode() >= 400) throw new IOException("HTTP " + response.responseCode() + " for " + url);
        JSONObject streaming;
        try {
            streaming = playerData(response.responseBody()).optJSONObject("streamingData");
        } catch (JSONException e) {
            throw new ExtractionException("Unreadable player data: " + e.getMessage());
        }
        if (streaming == null) throw new ExtractionException("No streams in the player data of " + url);
        StreamInfo info = new StreamInfo();
        JSONArray formats = streaming.optJSONArray("formats");
        for (int i = 0; formats != null && i < formats.length(); i++) {
            JSONObject format = formats.optJSONObject(i);
            String address = format == null ? "" : format.optString("url", "");
            if (!address.isEmpty()) {
                info.videoStreams.add(new VideoStream(address, DeliveryMethod.PROGRESSIVE_HTTP, format.optInt("height", 0)));
            }
        }
        JSONArray adaptive = streaming.optJSONArray("adaptiveFormats");
        for (int i = 0; adaptive != null && i < adaptive.length(); i++) {
            JSONObject format = adaptive.optJSONObject(i);
            String address = format == null ? "" : format.optString("url", "");
            if (address.isEmpty()) continue;
            String mimeType = format.optString("mimeType", "");
            if (mimeType.startsWith("audio/")) {
                info.audioStreams.add(new AudioStream(address, DeliveryMethod.PROGRESSIVE_HTTP));
            } else if (mimeType.startsWith("video/")) {
                info.videoOnlyStreams.add(new VideoStream(address, DeliveryMethod.PROGRESSIVE_HTTP, format.optInt("height", 0)));
            }
        }
        info.hlsUrl = streaming.optString("hlsManifestUrl", "");
        return info;
    }

    /** The JSON object that follows the marker in the page, cut by matching its braces. */
    private static JSONObject playerData(String page) throws ExtractionException, JSONException {
        int marker = page.indexOf(MARKER);
        int start = marker < 0 ? -1 : page.indexOf('{', marker);
        if (start < 0) throw new ExtractionException("No player data in the page");
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < page.length(); i++) {
            char c = page.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return new JSONObject(page.substring(start, i + 1));
            }
        }
        throw new ExtractionException("Player data is cut short");
    }

    public List<VideoStream> getVideoStreams() {
        return videoStreams;
    }

    public List<VideoStream> getVideoOnlyStreams() {
        return videoOnlyStreams;
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }

    /** The HLS address, "" when the page gives none. */
    public String getHlsUrl() {
        return hlsUrl;
    }
}
