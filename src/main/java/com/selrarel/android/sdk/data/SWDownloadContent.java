package com.selrarel.android.sdk.data;

import java.io.Serializable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Model Download Content
 */
class SWDownloadContent implements Serializable {
    private static final long serialVersionUID = 3831780060123302409L;

    public long contentID; //ID of content to download
    public int contentType; //Offline type of the content to download
    public int nbTrackDownloaded = 0; //Nb tracks downloaded for the content
    public CopyOnWriteArrayList<JSONObject> history; //List of each track to download

    /**
     * nbTracks is stored as nbTrackDownloaded. history is kept by reference, so later changes to
     * the caller's list show up here.
     */
    public SWDownloadContent(long contentID,int contentType, int nbTracks,CopyOnWriteArrayList<JSONObject> history) {
        this.contentID = contentID;
        this.contentType = contentType;
        this.nbTrackDownloaded = nbTracks;
        this.history = history;
    }

    public String toString() {
        if (history != null) {
            return "[" + this.getClass().getSimpleName() + " description" + " => contentID:" + contentID + ", contentType:" + contentType + ", nbTrackDownloaded:" + nbTrackDownloaded + ", history:" + history + "]";
        }
        else {
            return "[" + this.getClass().getSimpleName() + " description" + " => contentID:" + contentID + ", contentType:" + contentType + ", nbTrackDownloaded:" + nbTrackDownloaded + ", history: null" + "]";
        }
    }
}
