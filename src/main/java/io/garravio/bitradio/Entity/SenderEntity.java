/*
 * Holds one radio sender's name, description, ID, image and stream URL in final fields. It
 * converts itself to and from a JSON string with Gson, so a sender can be passed around as plain
 * text. It also turns its stream URL into an ExoPlayer media source for playback.
 */
package io.garravio.bitradio.Entity;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;

import io.garravio.bitradio.R;

public class SenderEntity {

    private final String senderName;
    private final String senderDescription;
    private final Integer senderID;
    private final String senderImage;
    private final String senderURL;

    @Nullable
    public static SenderEntity getFromSerialize(String serializedJson) {
        // Gson matches JSON keys to these field names and fills the fields directly, so the
        // constructor is not run and any key missing from the JSON leaves its field null.
        return new Gson().fromJson(serializedJson, SenderEntity.class);
    }

    public String getSerialized() {
        // Writes all five fields under their Java field names, which is the form getFromSerialize
        // reads back.
        return new Gson().toJson(this);
    }

    public SenderEntity(String senderName, String senderDescription, Integer senderID, String senderImage, String senderURL) {
        this.senderName = senderName;
        this.senderDescription = senderDescription;
        this.senderID = senderID;
        this.senderImage = senderImage;
        this.senderURL = senderURL;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getSenderDescription() {
        return senderDescription;
    }

    public Integer getSenderID() {
        return senderID;
    }

    public String getSenderImage() {
        return senderImage;
    }

    public String getSenderURL() {
        return senderURL;
    }

    public MediaSource getMediaSource(Context context) {
        // Builds the HTTP user agent from the app's name resource, so stream requests identify the
        // app.
        String userAgent = Util.getUserAgent(context, context.getString(R.string.app_name));
        // Combines the default data source with the default extractors, so ExoPlayer detects the
        // container format from the stream itself. A new source is built and the URL is parsed
        // again on each call.
        return new ExtractorMediaSource.Factory(new DefaultDataSourceFactory(context, userAgent))
                .setExtractorsFactory(new DefaultExtractorsFactory())
                .createMediaSource(Uri.parse(getSenderURL()));
    }
}
