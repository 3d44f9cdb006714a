/*
 * Holds a signed-in user's session tokens, parsed from a JSON server response, along with the
 * user's offline library and the order in which offline content is downloaded. The constructor
 * reads the token fields and works out the expiry in seconds. addContentInOffline files content
 * into one of several CopyOnWriteArrayLists by its runtime type, matching duplicates through
 * equals. For cached content it then rebuilds the shared download queue so that item comes first.
 * Cached content is either temporary or permanent ("frozen"): addContentInOffline keeps at most
 * one temporary entry, while permanent entries accumulate. freezeTracklistById and
 * unFreezeTrackListById move entries between those states, and
 * syncFrozenCacheAndDownloadWaitingList re-queues permanent content whose tracks are not all
 * available yet.
 */
package com.selrarel.android.sdk.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.selrarel.android.sdk.core.SWOfflineManager;
import com.selrarel.android.sdk.core.SWSdk;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWTopTracks;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;
import com.selrarel.android.sdk.tools.SWLog;
import com.selrarel.android.sdk.tools.SWUtils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a user.
 */

public class SWUser implements Serializable {
    /**
     * Fixed so that instances serialized earlier still deserialize after recompiling, as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = -5853282258047067400L;
    /**
     * The user_id
     */
    public String user_id;
    /**
     * The login
     */
    private String login;
    /**
     * User authentication status
     */

    public Boolean isAuthenticated = false;
    /**
     * The expiring date of the token
     */

    public long expire_date_token;
    /**
     * The delay before the token expire
     */

    public long expires_in;
    /**
     * The token type
     */

    public String token_type;
    /**
     * The refresh token
     */

    public String refresh_token;
    /***
     * The access token
     */

    public String access_token;
    /**
     * The socket channel
     */

    public String socket_channel;
    /**
     * The json string used to create the user
     */
    public String json;
    /***
     * Current user subscription
     */

    public SWSubscription subscription;
    /***
     * User albums that has been stored for offline playing
     */
    @NonNull
    private List<SWAlbum> albumsOffline = new CopyOnWriteArrayList<SWAlbum>();
    /***
     * User tracksList that has been stored for offline playing
     */
    @NonNull
    private List<SWTrackList> tracklistsOffline = new CopyOnWriteArrayList<SWTrackList>();
    /***
     * Content temporary available offline
     */
    @NonNull
    private List<SWCachedContent> cachedContentsOffline = new CopyOnWriteArrayList<SWCachedContent>();
    /***
     * Permanent content available offline
     */
    @NonNull
    private List<SWCachedContent> permanentCachedContentOffline = new CopyOnWriteArrayList<SWCachedContent>();
    /***
     * User favorite tracks that has been stored for offline playing
     */
    @Nullable
    private SWFavoriteTracks favoriteTracksOffline;
    /***
     * User top tracks that has been stored for offline playing
     */
    @Nullable
    private SWTopTracks topTracksOffline;
    /***
     * Audio quality used for offline content
     */

    private String offlineFormat = "low";
    /***
     * Contains if downloading process have to be automatically reserved for WI-FI
     */
    private boolean synchronizationWithWIFI = true;
    /***
     * Make user offline for the time he is logged
     */
    private boolean forceOffline = false;
    /***
     * Download order for offline contents that has been stored
     */
    private LinkedBlockingDeque<Object> downloadingQueue = new LinkedBlockingDeque<>();

    /**
     * Constructor for SWUser class. Create a new user.
     *
     * @param json : server response (if call valid).
     */
    public SWUser(String json) {
        // Only the JSONObject constructor can throw here; if it fails, every field keeps its
        // default and isAuthenticated stays false, and no exception reaches the caller.
        try {
            if (!SWUtils.isStringEmpty(json)) {
                this.json = json;
            }
            JSONObject jsonObject = new JSONObject(json);

            // optString returns an empty string for a missing key, so absent fields become ""
            // rather than null.
            user_id = jsonObject.optString("id");
            login = jsonObject.optString("login");
            token_type = jsonObject.optString("token_type");
            refresh_token = jsonObject.optString("refresh_token");
            access_token = jsonObject.optString("access_token");
            socket_channel = jsonObject.optString("socket_channel");

            // Both values are in seconds, and whichever is missing is derived from the other. For
            // example, at now = 1000600 s with expire_date_token 1003600, expires_in is 3000; with
            // only expires_in 3600 at now = 1000000, expire_date_token becomes 1003600. A token
            // date already in the past gives a negative expires_in.
            if (jsonObject.has("expire_date_token")) {
                expire_date_token = jsonObject.optLong("expire_date_token");
                expires_in = expire_date_token - System.currentTimeMillis() / 1000;
            } else {
                expires_in = jsonObject.optLong("expires_in");
                expire_date_token = System.currentTimeMillis() / 1000 + expires_in;
            }

            // A "subscription" value that is not a JSON object makes optJSONObject return null,
            // which leaves subscription null; the nested object is turned back into text for
            // SWSubscription to parse.
            if (jsonObject.has("subscription")) {
                JSONObject subscriptionJSON = jsonObject.optJSONObject("subscription");
                if (subscriptionJSON != null) {
                    subscription = new SWSubscription(String.valueOf(jsonObject.optJSONObject("subscription")));
                }
            }
            // Reached only after parsing succeeds, so a failed parse leaves the user
            // unauthenticated.
            isAuthenticated = true;
        } catch (JSONException e) {
            Log.e("Marlow", "ERROR while creating user - message:" + e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "[" + this.getClass().getSimpleName() + " description => user_id:" + user_id + ", login:" + login + ", isAuthenticated:" + isAuthenticated + ", expires_in:" + expires_in + ", token_type:" + token_type + ", refresh_token:" + refresh_token + ", access_token:" + access_token + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;

        if (this == o) return true;
        if (getClass() != o.getClass()) return false;

        SWUser user = (SWUser) o;
        // Users are equal by user_id alone, whatever their tokens; a null id on the other side is
        // never equal, except for the same instance through the identity check above.
        if (user.user_id == null) return false;
        return user.user_id.equals(this.user_id);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since equal users share a non-null user_id.
        return user_id != null ? user_id.hashCode() : 0;
    }

    @NonNull
    public LinkedBlockingDeque<Object> getDownloadingQueue() {
        return downloadingQueue;
    }

    /**
     * The getters hand out the live lists rather than copies, so callers' changes alter this
     * user's state directly; CopyOnWriteArrayList lets those lists be iterated while other threads
     * modify them.
     */
    @NonNull
    public List<SWAlbum> getAlbumsOffline() {
        return albumsOffline;
    }

    @NonNull
    public List<SWTrackList> getTracklistsOffline() {
        return tracklistsOffline;
    }

    @NonNull
    public List<SWCachedContent> getCachedContentsOffline() {
        return cachedContentsOffline;
    }

    @NonNull
    public List<SWCachedContent> getPermanentCachedContentOffline() {
        return permanentCachedContentOffline;
    }

    @Nullable
    public SWFavoriteTracks getFavoriteTracksOffline() {
        return favoriteTracksOffline;
    }

    public void setFavoriteTracksOffline(@Nullable SWFavoriteTracks favoriteTracksOffline) {
        this.favoriteTracksOffline = favoriteTracksOffline;
    }

    @Nullable
    public SWTopTracks getTopTracksOffline() {
        return topTracksOffline;
    }

    public void setTopTracksOffline(@Nullable SWTopTracks topTracksOffline) {
        this.topTracksOffline = topTracksOffline;
    }

    @NonNull
    public String getOfflineFormat() {
        return offlineFormat;
    }

    public void setOfflineFormat(@NonNull String offlineFormat) {
        this.offlineFormat = offlineFormat;
    }

    public boolean getSynchronizationWithWIFI() {
        return synchronizationWithWIFI;
    }

    public void setSynchronizationWithWIFI(boolean synchronizationWithWIFI) {
        this.synchronizationWithWIFI = synchronizationWithWIFI;
    }

    public boolean getForceOffline() {
        return forceOffline;
    }

    public void setForceOffline(boolean forceOffline) {
        this.forceOffline = forceOffline;
    }


    /**
     * Content of any other type is ignored. Favorites are replaced outright, while albums and
     * tracklists are upserted: an equal entry is overwritten in place and keeps its position,
     * otherwise the new one is appended.
     */
    public void addContentInOffline(@NonNull Object content) {
        if (content instanceof SWFavoriteTracks) {
            this.favoriteTracksOffline = (SWFavoriteTracks) content;
        } else if (content instanceof SWAlbum) {
            int indexOfAlbum = albumsOffline.indexOf(content);
            if (indexOfAlbum == -1) {
                albumsOffline.add((SWAlbum) content);
            } else {
                albumsOffline.set(indexOfAlbum, (SWAlbum) content);
            }
        } else if (content instanceof SWTrackList) {
            int indexOfTracklist = tracklistsOffline.indexOf(content);
            if (indexOfTracklist == -1) {
                tracklistsOffline.add((SWTrackList) content);
            } else {
                tracklistsOffline.set(indexOfTracklist, (SWTrackList) content);
            }
        } else if (content instanceof SWCachedContent) {
            SWCachedContent cachedContent = (SWCachedContent) content;
            // The offline manager is asked to delete unused tracks before the temporary list is
            // cleared and refilled, so the list ends up holding only this entry.
            if (cachedContent.isTemporaryCached) {
                SWOfflineManager.getDefault().deleteUnusedOfflineTracks(content);
                this.cachedContentsOffline.clear();
                this.cachedContentsOffline.add(cachedContent);
            } else {
                // Permanent entries are upserted the same way as albums, so repeated adds of equal
                // content never grow the list.
                if (permanentCachedContentOffline.indexOf(content) == -1) {
                    permanentCachedContentOffline.add(cachedContent);
                } else {
                    this.permanentCachedContentOffline.set(permanentCachedContentOffline.indexOf(content), cachedContent);
                }
            }
            // Runs for both temporary and permanent content, so whatever was just added moves to
            // the head of the download queue.
            prioritizeObjectInDownloadingQueueWithCacheContent(cachedContent);
        }
    }

    @Nullable
    public Object getOfflineContentFromContent(@NonNull Object content) {
        // Returns the stored instance equal to the given content, which may differ in data from
        // the argument, or null when nothing matches.
        if (content instanceof SWFavoriteTracks) {
            return favoriteTracksOffline;
        } else {
            List<?> listRetrieved = null;
            int indexOfContent;

            if (content instanceof SWAlbum) {
                // Searching a snapshot keeps indexOf and get on the same contents even if the live
                // list changes in between.
                listRetrieved = new CopyOnWriteArrayList<>(albumsOffline);
            } else if (content instanceof SWTrackList) {
                listRetrieved = new CopyOnWriteArrayList<>(tracklistsOffline);
            } else if (content instanceof SWCachedContent) {
                // We need to look into Freezed List
                List<SWCachedContent> newList = new CopyOnWriteArrayList<>(permanentCachedContentOffline);
                // Permanent entries are matched by call type and service id instead of equals, and
                // they are checked before the temporary list, so a frozen copy wins.
                for (SWCachedContent cachedContent : newList) {
                    if (cachedContent.getCallType() == ((SWCachedContent) content).getCallType() && cachedContent.getServiceId() == ((SWCachedContent) content).getServiceId()) {
                        return cachedContent;
                    }
                }
                listRetrieved = new CopyOnWriteArrayList<>(cachedContentsOffline);
            }
            if (listRetrieved != null) {
                indexOfContent = listRetrieved.indexOf(content);
                if (indexOfContent != -1) {
                    return listRetrieved.get(indexOfContent);
                }
            }

            return null;
        }
    }

    /**
     * The exact class check means a subclass of SWCachedContent takes the plain append path
     * instead of being prioritized. Other content is appended only when no equal item is queued,
     * except favorites, which are appended again, so the queue can hold them twice.
     */
    public void addContentToDownloadingQueue(@NonNull Object content) {
        if (content.getClass() == SWCachedContent.class) {
            prioritizeObjectInDownloadingQueueWithCacheContent((SWCachedContent) content);
        } else {
            if (!downloadingQueue.contains(content)) {
                try {
                    // The deque is created without a capacity bound, so putLast does not wait for
                    // room in practice, and an interrupt is ignored.
                    downloadingQueue.putLast(content);
                } catch (InterruptedException ignored) {
                }
            } else {
                if (content instanceof SWFavoriteTracks) {
                    Log.d("AddContentToQueue", "FavTracks already inside, add new");
                    try {
                        Log.d("AddContentToQueue|old", downloadingQueue.toString());
                        downloadingQueue.putLast(content);
                        Log.d("AddContentToQueue|new", downloadingQueue.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d("AddContentToQueue", content.toString() + " is already inside");
                }
            }
        }
    }

    /**
     * Rebuilds the queue so the given content is downloaded first, followed by each permanent
     * entry once (queued albums, tracklists and favorites included). Temporary entries other than
     * the given one drop out. For example, with [P1, T1, P2] and T2 given, the queue becomes
     * [T2, P1, P2].
     */
    private void prioritizeObjectInDownloadingQueueWithCacheContent(SWCachedContent cachedContent) {
        if (cachedContent == null) {
            return;
        }
        // Syncing first places permanent content that still misses tracks into the queue, so it
        // survives the rebuild below.
        syncFrozenCacheAndDownloadWaitingList();
        if (downloadingQueue.size() > 0) {
            CopyOnWriteArrayList<Object> listCached = retrievePermanentContentFromDownloadQueue();
            // Dropped here because it is re-inserted at the head, which keeps permanent content
            // from appearing twice.
            if (listCached.contains(cachedContent)) {
                listCached.remove(cachedContent);
            }
            downloadingQueue.clear();
            downloadingQueue.addFirst(cachedContent);
            downloadingQueue.addAll(listCached);
        } else {
            downloadingQueue.addFirst(cachedContent);
        }
    }

    /**
     * Keeps queue order and collapses equal items, so [F, A, F, T] with T temporary yields [F, A];
     * this also removes duplicate favorites.
     */
    private CopyOnWriteArrayList<Object> retrievePermanentContentFromDownloadQueue() {
        CopyOnWriteArrayList<Object> listCached = new CopyOnWriteArrayList<>();
        for (Object obj : downloadingQueue) {
            boolean isTemporary = obj instanceof SWCachedContent && ((SWCachedContent) obj).isTemporaryCached;
            if (!isTemporary && !listCached.contains(obj)) {
                listCached.add(obj);
            }
        }
        return listCached;
    }

    /**
     * Moves the first temporary entry with a matching service id into the permanent list and
     * clears its temporary flag; with no match, nothing changes.
     */
    public void freezeTracklistById(long trackListId) {
        SWCachedContent cacheToFreeze = null;
        for (SWCachedContent cachedContent : cachedContentsOffline) {
            if (trackListId == cachedContent.getServiceId()) {
                cacheToFreeze = cachedContent;
                break;
            }
        }

        if (cacheToFreeze != null) {
            cacheToFreeze.isTemporaryCached = false;
            permanentCachedContentOffline.add(cacheToFreeze);
            cachedContentsOffline.remove(cacheToFreeze);
        }
    }

    /**
     * The entry is removed from the permanent list and its stored data is deleted through the
     * offline manager; it is not put back into the temporary list.
     */
    public void unFreezeTrackListById(long trackListId) {
        SWCachedContent cacheToUnfreeze = null;
        for (SWCachedContent cachedContent : permanentCachedContentOffline) {
            if (trackListId == cachedContent.getServiceId()) {
                cacheToUnfreeze = cachedContent;
                break;
            }
        }
        if (cacheToUnfreeze != null) {
            cacheToUnfreeze.isTemporaryCached = true;
            permanentCachedContentOffline.remove(cacheToUnfreeze);
            SWOfflineManager.getDefault().deleteCachedContentFromOffline(cacheToUnfreeze);
        }
    }

    /**
     * The list searched is chosen by the argument's isTemporaryCached flag, and the entry is found
     * by equals. The track's presence is checked in the argument's tracks, but it is removed from
     * the stored copy, which is then written back at the same index.
     */
    public void removeTrackFromCacheContent(SWTrack trackToRemove, SWCachedContent cachedContent) {
        int indexOfContent = -1;
        SWCachedContent cacheContentToStore = null;
        if (cachedContent.isTemporaryCached) {
            indexOfContent = cachedContentsOffline.indexOf(cachedContent);
            if (indexOfContent != -1) {
                cacheContentToStore = cachedContentsOffline.get(indexOfContent);
            }
        } else {
            indexOfContent = permanentCachedContentOffline.indexOf(cachedContent);
            if (indexOfContent != -1) {
                cacheContentToStore = permanentCachedContentOffline.get(indexOfContent);
            }
        }
        if (cacheContentToStore != null) {
            if (cachedContent.getTracks().indexOf(trackToRemove) != -1) {
                cacheContentToStore.getTracks().remove(trackToRemove);
            }
            if (cachedContent.isTemporaryCached) {
                cachedContentsOffline.set(indexOfContent, cacheContentToStore);
            } else {
                permanentCachedContentOffline.set(indexOfContent, cacheContentToStore);
            }
        }
    }

    /**
     * Appends to the tail each permanent content with fewer available tracks than the distinct
     * tracks it lists that can be had offline, unless it is already queued.
     */
    public void syncFrozenCacheAndDownloadWaitingList() {
        // Logged only when the SDK debug flag is set.
        if (SWSdk.DEBUG) {
            SWLog.d("Sync frozen" + permanentCachedContentOffline.toString());
        }
        if (permanentCachedContentOffline.size() != -1) {
            for (SWCachedContent cachedContent : permanentCachedContentOffline) {
                // The offline manager reports how many of this content's tracks are already
                // available.
                int countAvailableTracks = SWOfflineManager.getDefault().getCountAvailableTracksForContent(cachedContent);
                // Tracks without offline rights are never downloaded, and a track listed twice is
                // stored once.
                Set<Long> tracksToHave = new HashSet<>();
                for (SWTrack track : cachedContent.getTracks()) {
                    if (track.right_offline && track.right_stream) tracksToHave.add(track.track_id);
                }
                // For example, tracks A, B, A again and C, with C lacking offline rights, give a
                // set of size 2; the content is queued if only 1 track is available and skipped if
                // 2 are.
                if (countAvailableTracks < tracksToHave.size()) {
                    // An equal item already queued is not added again, so repeated syncs do not
                    // grow the queue.
                    if (!downloadingQueue.contains(cachedContent)) {
                        downloadingQueue.add(cachedContent);
                    }
                }
            }
        }
    }
}
