package com.selrarel.android.sdk.core;

import android.content.Context;
import android.util.Log;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.data.SWUser;
import com.selrarel.android.sdk.data.media.SWMedia;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.interfaces.ReactDownloadEvent;
import com.selrarel.android.sdk.interfaces.SWDownloadEvent;
import com.selrarel.android.sdk.interfaces.SWWebServiceResult;
import com.selrarel.android.sdk.tools.SWLog;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SWOfflineManager
{

    // User data.
    private SWUser mCurrentUser;

    // Global objects.
    public static Context mContext;

    // Reference to the interfaces.
    private List<WeakReference<SWDownloadEvent>>    mDownloadEventCallbacks;
    private List<WeakReference<ReactDownloadEvent>> mDownloadReactEventCallbacks;

    // Data.
    private List<SWOfflineTrackReference>             mOfflineTrackReferencesList;
    private ConcurrentHashMap<Long, SWTrack>          mOfflineTracksList;
    private ConcurrentHashMap<String, List<String>> mOfflineStatsList;

    /**
     * The frozen state is saved right away so it survives a restart.
     */
    public void freezeTrackListById(long trackListId)
    {
        mCurrentUser.freezeTracklistById(trackListId);
        saveUserData();
    }

    /**
     * Saved right away, as in freezeTrackListById.
     */
    public void unFreezeTrackListById(long trackListId)
    {
        mCurrentUser.unFreezeTrackListById(trackListId);
        saveUserData();
    }

    /**
     * Returns 0 when there are no references or the content has no tracks.
     */
    public int getCountAvailableTracksForContent(SWCachedContent contentData)
    {
        int result = 0;
        if (mOfflineTrackReferencesList != null && mOfflineTrackReferencesList.size() > 0)
        {
            // List<Long> needs the cast; an int value would box to Integer, which never equals a
            // Long.
            List<Long> trackIdTempList = new CopyOnWriteArrayList<>();
            for (SWTrack track : contentData.getTracks())
            {
                trackIdTempList.add((long) track.track_id);
            }
            if (!trackIdTempList.isEmpty())
            {
                for (SWOfflineTrackReference offlineTrackReferences : mOfflineTrackReferencesList)
                {
                    // A reference counts only when it belongs to this content, points at one of
                    // its tracks and that track is among the offline tracks. The same reference
                    // listed twice is counted twice.
                    if (offlineTrackReferences.contentId == contentData.getServiceId() && trackIdTempList.contains(( offlineTrackReferences.trackId )))
                    {
                        if (mOfflineTracksList != null && mOfflineTracksList.size() > 0 && mOfflineTracksList.containsKey(offlineTrackReferences.trackId))
                            result++;
                    }
                }
                if (SWSdk.DEBUG) SWLog.i("Number of offline tracks:  " + result);
            }
        }
        return result;
    }

    // -----------------------------------------------------------------------------------------------------
    //                                         Interface for React download event
    // -----------------------------------------------------------------------------------------------------

    public synchronized void registerReactDownloadEvent(ReactDownloadEvent callback)
    {
        Log.d("Dana", "Registering registerReactDownloadEvent");
        if (callback == null)
            return;
        // Dropping collected references first keeps the list from growing with dead entries.
        cleanReactDownloadEvent();
        boolean isRef = false;
        for (WeakReference<ReactDownloadEvent> ref : mDownloadReactEventCallbacks)
        {
            if (ref.get() == callback)
                isRef = true;
        }
        if (!isRef) {
            Log.d("Dana", "Registering ReactDownloadEvent");
            mDownloadReactEventCallbacks.add(new WeakReference<>(callback));
        }
    }

    public synchronized void unregisterReactDownloadEvent(ReactDownloadEvent callback)
    {
        if (callback == null)
            return;
        try
        {
            List<WeakReference<ReactDownloadEvent>> temp = new CopyOnWriteArrayList<>();

            // Matches are collected first and removed after the loop rather than during it.
            for (WeakReference<ReactDownloadEvent> ref : mDownloadReactEventCallbacks)
            {
                if (ref.get() == callback)
                    temp.add(ref);
            }
            mDownloadReactEventCallbacks.removeAll(temp);
        }
        catch (Exception e)
        {
            if (SWSdk.DEBUG)
                SWLog.e("Catch error in unregisterPlayerEvent: " + e.toString());
        }
    }

    private synchronized void cleanReactDownloadEvent()
    {
        try
        {
            List<WeakReference<ReactDownloadEvent>> temp = new CopyOnWriteArrayList<>();

            for (WeakReference<ReactDownloadEvent> ref : mDownloadReactEventCallbacks)
            {
                if (ref == null || ref.get() == null)
                    temp.add(ref);
            }
            mDownloadReactEventCallbacks.removeAll(temp);
        }
        catch (Exception e)
        {
            SWLog.e("Catch error in unregisterDownloadEvent: " + e.toString());
        }
    }

    private void fireReactDownloadEvent(String event, String state, Object content)
    {
        Log.d("Dana", "Fire ReactDownloadEvent: " + event + "state :" + state + " content:" + content);
        cleanDownloadEvent();
        if (mDownloadReactEventCallbacks == null || mDownloadReactEventCallbacks.size() == 0)
            return;
        // With null content no listener is notified at all.
        if (content == null)
            return;
        for (WeakReference<ReactDownloadEvent> ref : mDownloadReactEventCallbacks)
        {
            if (ref.get() == null)
            {
                if (SWSdk.DEBUG)
                    SWLog.w("The reference for listener download state is null");
                continue;
            }
            // Media objects are reduced to their light event form before being passed to React
            // listeners.
            if(content instanceof SWMedia)
            {
                ref.get().onDownloadEvent(event, state, ((SWMedia) content).getLightObjectForEvent());
            }
            else
            {
                ref.get().onDownloadEvent(event, state, content);
            }

        }
    }

    // -----------------------------------------------------------------------------------------------------
    //                                                   Stats
    // -----------------------------------------------------------------------------------------------------

    void addOfflineStats(JSONObject statsData)
    {
        if (mOfflineStatsList == null)
        {
            mOfflineStatsList = new ConcurrentHashMap<>();
        }

        // Stats are grouped by the current user's id, so each user's stats are sent only while
        // that user is authenticated.
        if (!mOfflineStatsList.containsKey(SWOfflineManager.getDefault().getCurrentUser().user_id))
        {
            // A copy-on-write list lets stats be added while a batch from the same list is being
            // read for sending.
            mOfflineStatsList.put(SWOfflineManager.getDefault().getCurrentUser().user_id, new CopyOnWriteArrayList<String>());
        }

        try
        {
            mOfflineStatsList.get(SWOfflineManager.getDefault().getCurrentUser().user_id).add(statsData.toString());
        }
        catch (Exception e)
        {
            SWLog.e("addOfflineStats error : " + e.toString());
        }

        saveOfflineStatsData();
    }

    private synchronized void saveOfflineStatsData()
    {
        if (mOfflineStatsList == null)
            return;

        try
        {
            FileOutputStream fos = mContext.openFileOutput("FILE_OFFLINE_STATS.sw", Context.MODE_PRIVATE);

            // MODE_PRIVATE replaces the file, so each save writes the full stats map of every
            // user, not just the new entry.
            ObjectOutputStream of = new ObjectOutputStream(fos);

            // Protection against thread conflict ...
            ConcurrentHashMap<String, List<String>> saveList = new ConcurrentHashMap<>(mOfflineStatsList);
            of.writeObject(saveList);

            of.close();
            SWLog.d("addOfflineStats done : " + saveList.toString() + " " + "FILE_OFFLINE_STATS.sw");
        }
        catch (ConcurrentModificationException e)
        {
            SWLog.e(e.toString());
        }
        catch (Exception e)
        {
            SWLog.e("saveOfflineStatsData : " + e.toString());
        }
    }

    public void getAndSendOfflineStats()
    {
        // info : get and send stats are called only if we are not in offline mode.

        if (getNetworkState() == 0)
            return;

        if (!isAuthenticated())
            return;

        if (mOfflineStatsList == null || mOfflineStatsList.size() == 0 || !mOfflineStatsList.containsKey(mCurrentUser.user_id))
            return;

        // Protection against thread conflict ...
        ConcurrentHashMap<String, List<String>> tempStatsList = new ConcurrentHashMap<>(mOfflineStatsList);

        final List<String> userStatsOffline;

        int nbInitialStats = tempStatsList.get(mCurrentUser.user_id).size();

        if (nbInitialStats == 0)
            return;

        // At most 100 stats are sent per request.
        if (nbInitialStats >= 100)
        {
            userStatsOffline = tempStatsList.get(mCurrentUser.user_id).subList(0, 100);
        }
        else
        {
            userStatsOffline = tempStatsList.get(mCurrentUser.user_id).subList(0, nbInitialStats);
        }

        if (userStatsOffline.size() == 0)
            return;

        JSONArray stats = new JSONArray();

        // A stat that fails to parse is skipped here but stays in userStatsOffline, so it is
        // removed with the batch once the send succeeds.
        for (String stat : userStatsOffline)
        {
            if (SWSdk.DEBUG)
                SWLog.d("Stat parsed: " + stat);
            try
            {
                stats.put(new JSONObject(stat));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        if (stats.length() == 0)
            return;

        if (SWSdk.DEBUG)
        {
            SWLog.d("=============================================================================================");
            SWLog.d("Nb stats to send: " + stats.length());
        }
        SWRequestFactory.stats(stats, new SWWebServiceResult<Boolean>()
        {
            @Override
            public void onResponse(Boolean isSuccess, String message, SWError error, Object otherValue)
            {
                if (error != null)
                {
                    SWLog.e("=============================================================================================");
                    SWLog.e("!!!!!!!!!!!!!!!!!!!!! stats error");
                    SWLog.e("=============================================================================================");
                }
                else
                {
                    // If the stats was successfully received, remove the list of the offline stats
                    if (isSuccess)
                    {
                        // Only a confirmed success removes the batch; on an error or a false
                        // result the stats stay stored and are sent again on the next call.
                        SWOfflineManager.this.removeOfflineStats(userStatsOffline);
                    }
                }
            }
        }, "SWOfflineManager");
    }

    /**
     * Removal matches stats by string equality, so every stored copy of an identical stat string
     * goes, not just the sent one. The file is rewritten, then the next batch is sent, so the
     * stored list drains one batch per successful request.
     */
    private void removeOfflineStats(List<String> userStatsOffline)
    {
        if (!isAuthenticated())
            return;

        if (mOfflineStatsList == null || mOfflineStatsList.size() == 0 || !mOfflineStatsList.containsKey(mCurrentUser.user_id))
            return;

        if (userStatsOffline == null || userStatsOffline.size() == 0)
            return;

        mOfflineStatsList.get(mCurrentUser.user_id).removeAll(userStatsOffline);

        if (mOfflineStatsList.get(mCurrentUser.user_id).size() <= 0)
            mOfflineStatsList.remove(mCurrentUser.user_id);

        saveOfflineStatsData();

        getAndSendOfflineStats();
    }

}
