/*
 * Builds and queues the SDK's web-service calls as Volley requests and turns their raw string
 * responses into data objects delivered through SWWebServiceResult callbacks. Most public calls
 * validate their arguments, ask getWsBlockerError whether the initialized flag, force-offline mode
 * or the stored token forbid the call, then fill a Bundle with base URL, path, HTTP method and
 * optional cache and token flags. That Bundle goes to getUrl and the SWRequest constructor, and
 * the request is tagged and added to the queue held by SWSdk. Static state used by every call
 * (host, scheme prefix, territory, language, login path, project id and the initialized flag) is
 * set through the setters near the end, so setSdkInitialized and setWsBaseURL have to run before
 * requests are built. Authentication state and the current user come from SWOfflineManager, and
 * several successful responses are passed back to it for offline synchronization.
 */
package com.selrarel.android.sdk.core;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.selrarel.android.sdk.data.SWArtist;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.data.SWFavoriteTracks;
import com.selrarel.android.sdk.data.SWUser;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWTopTracks;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;
import com.selrarel.android.sdk.interfaces.SWWebServiceResult;
import com.selrarel.android.sdk.tools.SWLog;
import com.selrarel.android.sdk.tools.SWUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class without creating an instance; the shared fields
 * below act as process-wide configuration for every request this class builds.
 */
public class SWRequestFactory {

    /**
     * Character set handed to URLEncoder when getWebServiceParams is asked to encode values; it
     * has no effect on the unencoded branch.
     */
    private final static String CHARSET = "UTF-8";

    /**
     * Language code that getUrl appends as a language= query parameter whenever it is non-null;
     * setLanguage also pushes it into the app's resource configuration, while a direct assignment
     * to this public field only changes the query parameter.
     */
    public static String sLanguage;

    /**
     * Path used by login(); setProjectId overwrites it with a project-specific or generic endpoint
     * from SWConfigManager, so login should only be called after the project id has been applied.
     */
    private static String sLoginPath = "me/login/";
    /**
     * Replaced by setProjectId only when SWConfigManager returns a simple-auth endpoint, so a
     * missing endpoint leaves the previous value in place.
     */
    private static String sSimpleAuthPath = "me/simpleauth/";
    /**
     * Set by setProjectId and returned unchanged by getProjectId; may be null when no project is
     * configured.
     */
    private static Long sProjectId;

    /**
     * Host and path without the scheme, as stored by setWsBaseURL. Request paths such as
     * "me/login/" are concatenated straight onto it, so any separating slash has to come from this
     * value.
     */
    private static String wsBaseURL;
    /**
     * Territory code that getUrl appends as territory= before the language parameter; null means
     * no territory parameter is added.
     */
    private static String sTerritory;
    private static String REQUEST_WS_PREFIX = "https://";

    /**
     * Checked first by getWsBlockerError; while false, every call that consults the blocker fails
     * with SWError(10000) before any request is built.
     */
    private static boolean sdkIsInitialized = false;

    /**
     * Request
     */
    public interface SWRequestConfig {
        /**
         * Keys for the per-request Bundle each method fills; getUrl and getUrlWithParams read the
         * base URL, path and token entries, and the same Bundle is passed whole into SWRequest.
         */
        public static final String REQUEST_WS_PARAMS = "REQUEST_WS_PARAMS";
        public static final String REQUEST_WS_BASE_URL = "REQUEST_WS_BASE_URL";
        public static final String REQUEST_WS_PATH = "REQUEST_WS_PATH";
        public static final String REQUEST_WS_METHOD = "REQUEST_WS_METHOD";
        public static final String REQUEST_WS_PREFIX = "https://";
        public static final String REQUEST_WS_PREFIX_HTTP = "https://";
        /**
         * Holds a cache duration in seconds taken from SWCache; getTracks leaves it out when it is
         * called for offline synchronization.
         */
        public static final String REQUEST_WS_CACHE = "REQUEST_WS_CACHE";
        /**
         * getUrlWithParams only tests whether this key exists with containsKey, so its stored
         * boolean value is never consulted there; putting false would still count as present.
         */
        public static final String REQUEST_WS_TOKEN = "REQUEST_WS_TOKEN";

        /** nb retry, 0 means no retry */
        public static final int REQUEST_NB_RETRY = 0;
        /** request timeout in milliseconds */
        public static final int REQUEST_TIMEOUT = 30 * 1000;

    }

    /**
     * Cache
     */
    protected interface SWCache {
        /**
         * Durations in seconds: 24 * 60 * 60 = 86400 (one day) for albums, 60 * 60 = 3600 (one
         * hour) for artists and tracks.
         */
        public static final int CACHE_DURATION_ALBUM = 24 * 60 * 60;
        public static final int CACHE_DURATION_ARTIST = 60 * 60;
        public static final int CACHE_DURATION_TRACK = 60 * 60;
    }

    /**
     * Cancels every queued or running request whose tag equals pRequestTag, which works because
     * the request methods call setTag with the same tag they receive.
     */
    public static void cancelRequestWithTag(final Object pRequestTag) {

        // Volley's cancelAll(Object) rejects a null tag with an exception, and a missing queue has
        // nothing to cancel, so both cases simply return.
        if (SWSdk.getDefault().getRequestQueue() == null || pRequestTag == null) {
            return;
        }
        SWSdk.getDefault().getRequestQueue().cancelAll(pRequestTag);

    }

    /**
     * Sends a batch of statistics items as one POST on a new minimum-priority thread, so the
     * caller never blocks. Unlike most calls it skips getWsBlockerError, so it is sent whatever
     * the initialized flag or force-offline state. The listener receives true when the server body
     * is non-null, false when it is null, and null plus an SWError on failure; argument and JSON
     * failures are reported from the worker thread itself.
     */
    protected static void stats(final JSONArray stats, final SWWebServiceResult<Boolean> listenerResponse, final Object pRequestTag) {
        final Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d("stat", "thread run 1");
                // A null or empty array is rejected before any URL is resolved, so no request is
                // queued for an empty batch.
                if (stats == null || stats.length() == 0) {
                    SWError error = new SWError(SWError.Errors.MISSING_ARGUMENTS_CODE);
                    if (listenerResponse != null) {
                        listenerResponse.onResponse(null, null, error, pRequestTag);
                    }
                    return;
                }
                Log.d("stat", "thread run 3");
                // get WS
                final String webService = SWConfigManager.getInstance().getEndpoint("stats");

                // params for request
                final Bundle dataSpe = new Bundle();
                // Base URL and scheme are read on the worker thread at run time, so a later
                // setWsBaseURL call made before the thread starts is picked up.
                dataSpe.putString(SWRequestConfig.REQUEST_WS_BASE_URL, REQUEST_WS_PREFIX + getWsBaseURL());
                dataSpe.putString(SWRequestConfig.REQUEST_WS_PATH, webService);
                dataSpe.putInt(SWRequestConfig.REQUEST_WS_METHOD, Method.POST);

                // Presence of the token flag marks the request as one that should carry the user's
                // access token.
                dataSpe.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);

                // The array is wrapped as the "items" member, so the body sent is {"items":[...]}
                // with the stats array unchanged.
                JSONObject jsonStats = new JSONObject();
                try {

                    jsonStats.put("items", stats);
                    Log.d("stat", "thread run 4");
                } catch (Exception e) {
                    if (listenerResponse != null) {
                        listenerResponse.onResponse(null, null, new SWError(e), pRequestTag);
                    }
                    return;
                }
                Log.d("stat", "thread run 5");
                // The Bundle's method value is read back instead of using Method.POST directly,
                // keeping the constructor arguments in step with what was stored for getUrl.
                SWRequest<String> request = new SWRequest<String>(dataSpe.getInt(SWRequestConfig.REQUEST_WS_METHOD), getUrl(dataSpe),
                        jsonStats, dataSpe, new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String result, String jsonResult, SWError error, Object pRequestTag) {
                        Log.d("stat", "onResponse : " + jsonResult);
                        if (error != null) {
                            if (listenerResponse != null) {
                                listenerResponse.onResponse(null, jsonResult, error, pRequestTag);
                            }
                            return;
                        }

                        // A null body without an error is reported as false rather than as an
                        // error, letting callers tell an empty reply from a transport failure.
                        if (result == null) {
                            if (listenerResponse != null) {
                                listenerResponse.onResponse(false, jsonResult, null, pRequestTag);
                            }
                            return;
                        }

                        if (listenerResponse != null) {
                            listenerResponse.onResponse(true, jsonResult, null, pRequestTag);
                        }
                    }

                }, false, pRequestTag);
                // Tagging lets cancelRequestWithTag remove the stats request together with the
                // caller's other requests.
                request.setTag(pRequestTag);
                SWSdk.getDefault().getRequestQueue().add(request);
                Log.d("stat", "thread run 6");
            }
        });
        // Minimum priority keeps the JSON wrapping and queueing from competing with UI work; the
        // actual network call still runs on Volley's own threads.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        Log.d("stat", "thread run 8");
    }

    /**
     * Cancels every request in the shared queue and then stops the queue itself, so nothing is
     * dispatched afterwards until the queue is started again elsewhere.
     */
    public static void cancelAllRequests() {
        if (SWSdk.getDefault().getRequestQueue() != null) {
            // A filter that returns true for every request matches all of them, which is how
            // Volley cancels everything regardless of tag.
            SWSdk.getDefault().getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {

                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }

            });
            // Any exception from stop() is swallowed so that cancellation already performed is not
            // undone by a failure to stop dispatchers.
            try {
                SWSdk.getDefault().getRequestQueue().stop();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Get ws base URL without the ending '/'
     *
     * @return ws base URL without the ending '/'
     */
    public static String getWsBaseURLWithoutEndingSlash() {
        // Strips exactly one trailing slash: "abc/" becomes "abc" and "abc//" becomes "abc/". An
        // empty wsBaseURL makes charAt(-1) throw StringIndexOutOfBoundsException, and a null one
        // throws NullPointerException, so setWsBaseURL must have stored a non-empty host first.
        String rc = null;
        if (wsBaseURL.charAt(wsBaseURL.length() - 1) == '/') {
            rc = wsBaseURL.substring(0, wsBaseURL.length() - 1);
        } else {
            rc = wsBaseURL;
        }

        return rc;
    }

    /**
     * Retrieve metadata for an album
     *
     * @param pAlbumPath album path
     * @param listenerResponse listener/callback for asynch response
     * @param pRequestTag
     */
    public static void getAlbum(String pAlbumPath, final SWWebServiceResult<SWAlbum> listenerResponse, final Object pRequestTag) {
        // An empty path fails synchronously on the caller's thread with MISSING_ARGUMENTS_CODE,
        // before any SDK state is examined.
        if (SWUtils.isStringEmpty(pAlbumPath)) {
            SWError error = new SWError(SWError.Errors.MISSING_ARGUMENTS_CODE);
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, error, pRequestTag);
            }
            return;
        }
        // Passing false skips the token test, so album metadata can be fetched anonymously as long
        // as the SDK is initialized and the user is not forced offline.
        SWError wsError = getWsBlockerError(false);
        if (wsError == null) {
            // params for request
            final Bundle dataSpe = new Bundle();
            dataSpe.putString(SWRequestConfig.REQUEST_WS_BASE_URL, REQUEST_WS_PREFIX + getWsBaseURL());
            dataSpe.putString(SWRequestConfig.REQUEST_WS_PATH, pAlbumPath);
            dataSpe.putInt(SWRequestConfig.REQUEST_WS_METHOD, Method.GET);
            // Album responses carry the one-day cache duration, so repeated lookups of the same
            // path within that window may be answered from cache.
            dataSpe.putInt(SWRequestConfig.REQUEST_WS_CACHE, SWCache.CACHE_DURATION_ALBUM);

            SWRequest<String> request = new SWRequest<String>(dataSpe.getInt(SWRequestConfig.REQUEST_WS_METHOD), getUrl(dataSpe), null, dataSpe,
                    new SWWebServiceResult<String>() {

                        @Override
                        public void onResponse(String result, String jsonResult, SWError error, Object pRequestTag) {
                            if (error != null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, jsonResult, error, pRequestTag);
                                }
                                return;
                            }

                            // The album is built from jsonResult, the raw JSON string, while only
                            // result is tested for emptiness; synchronizeAlbum is called with the
                            // new album's id before the listener sees the object.
                            if (!SWUtils.isStringEmpty(result)) {
                                SWAlbum album = new SWAlbum(jsonResult);
                                SWOfflineManager.getDefault().synchronizeAlbum(album.album_id);
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(album, jsonResult, null, pRequestTag);
                                }
                            } else {
                                // An empty body is not treated as an error: the listener gets a
                                // null album with a null error.
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, jsonResult, null, pRequestTag);
                                }
                            }
                        }

                    }, false, pRequestTag);
            request.setTag(pRequestTag);
            SWSdk.getDefault().getRequestQueue().add(request);
        } else {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, wsError, pRequestTag);
            }
        }
    }

    /**
     *
     * @param pAlbumPath
     * @param listenerResponse
     * @param pRequestTag
     */
    public static void getAlbums(String pAlbumPath, final SWWebServiceResult<CopyOnWriteArrayList<SWAlbum>> listenerResponse, final Object pRequestTag) {
        // Same guard and blocker sequence as getAlbum; the difference is the response, which is
        // expected to be an object with an "items" array of albums.
        if (SWUtils.isStringEmpty(pAlbumPath)) {
            SWError error = new SWError(SWError.Errors.MISSING_ARGUMENTS_CODE);
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, error, pRequestTag);
            }
            return;
        }
        SWError wsError = getWsBlockerError(false);
        if (wsError == null) {
            // params for request
            final Bundle dataSpe = new Bundle();
            dataSpe.putString(SWRequestConfig.REQUEST_WS_BASE_URL, REQUEST_WS_PREFIX + getWsBaseURL());
            dataSpe.putString(SWRequestConfig.REQUEST_WS_PATH, pAlbumPath);
            dataSpe.putInt(SWRequestConfig.REQUEST_WS_METHOD, Method.GET);
            dataSpe.putInt(SWRequestConfig.REQUEST_WS_CACHE, SWCache.CACHE_DURATION_ALBUM);

            SWRequest<String> request = new SWRequest<String>(dataSpe.getInt(SWRequestConfig.REQUEST_WS_METHOD), getUrl(dataSpe), null, dataSpe,
                    new SWWebServiceResult<String>() {

                        @Override
                        public void onResponse(String result, String jsonResult, SWError error, Object pRequestTag) {
                            if (error != null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, jsonResult, error, pRequestTag);
                                }

                                return;
                            }

                            // Each array element is re-serialised with toString so SWAlbum can be
                            // built from a string; a missing "items" member or a non-object
                            // element throws JSONException and is reported as an SWError. For
                            // {"items":[{..},{..}]} the listener receives a two-element list.
                            if (!SWUtils.isStringEmpty(result)) {
                                CopyOnWriteArrayList<SWAlbum> serverResponse = new CopyOnWriteArrayList<>();
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    JSONArray jsonArray = jsonObject.getJSONArray("items");
                                    int nbItems = jsonArray.length();

                                    for (int i = 0; i < nbItems; i++) {
                                        SWAlbum album = new SWAlbum(jsonArray.getJSONObject(i).toString());

                                        serverResponse.add(album);
                                    }
                                } catch (JSONException e) {
                                    if (listenerResponse != null) {
                                        listenerResponse.onResponse(null, null, new SWError(e), pRequestTag);
                                    }
                                    return;
                                }
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(serverResponse, jsonResult, null, pRequestTag);
                                }
                            } else {
                                // For an empty body every argument is null, including jsonResult,
                                // which differs from getAlbum where jsonResult is still forwarded.
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, null, null, pRequestTag);
                                }
                            }
                        }

                    }, false, pRequestTag);
            request.setTag(pRequestTag);
            SWSdk.getDefault().getRequestQueue().add(request);
        } else {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, wsError, pRequestTag);
            }
        }
    }

    /**
     * Fetches one artist by path with the same guard, blocker and cache pattern as getAlbum, using
     * the one-hour artist cache and without any offline synchronization step.
     */
    public static void getArtist(String pArtistPath, final SWWebServiceResult<SWArtist> listenerResponse, final Object pRequestTag) {

        if (SWUtils.isStringEmpty(pArtistPath)) {
            SWError error = new SWError(SWError.Errors.MISSING_ARGUMENTS_CODE);
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, error, pRequestTag);
            }
            return;
        }
        SWError wsError = getWsBlockerError(false);
        if (wsError == null) {
            // params for request
            final Bundle dataSpe = new Bundle();
            dataSpe.putString(SWRequestConfig.REQUEST_WS_BASE_URL, REQUEST_WS_PREFIX + getWsBaseURL());
            dataSpe.putString(SWRequestConfig.REQUEST_WS_PATH, pArtistPath);
            dataSpe.putInt(SWRequestConfig.REQUEST_WS_METHOD, Method.GET);
            dataSpe.putInt(SWRequestConfig.REQUEST_WS_CACHE, SWCache.CACHE_DURATION_ARTIST);

            SWRequest<String> request = new SWRequest<String>(dataSpe.getInt(SWRequestConfig.REQUEST_WS_METHOD), getUrl(dataSpe), null, dataSpe,
                    new SWWebServiceResult<String>() {

                        @Override
                        public void onResponse(String result, String jsonResult, SWError error, Object pRequestTag) {
                            if (error != null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, jsonResult, error, pRequestTag);
                                }
                                return;
                            }

                            if (!SWUtils.isStringEmpty(result)) {
                                // As with albums, the artist object is parsed from jsonResult
                                // while result only decides whether parsing is attempted.
                                SWArtist artist = new SWArtist(jsonResult);
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(artist, jsonResult, null, pRequestTag);
                                }
                            } else {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, jsonResult, null, pRequestTag);
                                }
                            }
                        }

                    }, false, pRequestTag);
            request.setTag(pRequestTag);
            SWSdk.getDefault().getRequestQueue().add(request);
        } else {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, wsError, pRequestTag);
            }
        }
    }

    /**
     * Get artists, read from "items" or "similars"
     *
     * @param pArtistPath
     * @param listenerResponse
     * @param pRequestTag
     */
    public static void getArtists(String pArtistPath, final SWWebServiceResult<CopyOnWriteArrayList<SWArtist>> listenerResponse, final Object pRequestTag) {

        // Requires a non-empty path and passes getWsBlockerError(false), so no token is needed;
        // the response may list artists under either of two array names.
        if (SWUtils.isStringEmpty(pArtistPath)) {
            SWError error = new SWError(SWError.Errors.MISSING_ARGUMENTS_CODE);
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, error, pRequestTag);
            }
            return;
        }
        SWError wsError = getWsBlockerError(false);
        if (wsError == null) {
            // params for request
            final Bundle dataSpe = new Bundle();
            dataSpe.putString(SWRequestConfig.REQUEST_WS_BASE_URL, REQUEST_WS_PREFIX + getWsBaseURL());
            dataSpe.putString(SWRequestConfig.REQUEST_WS_PATH, pArtistPath);
            dataSpe.putInt(SWRequestConfig.REQUEST_WS_METHOD, Method.GET);
            dataSpe.putInt(SWRequestConfig.REQUEST_WS_CACHE, SWCache.CACHE_DURATION_ARTIST);

            SWRequest<String> request = new SWRequest<String>(dataSpe.getInt(SWRequestConfig.REQUEST_WS_METHOD), getUrl(dataSpe), null, dataSpe,
                    new SWWebServiceResult<String>() {

                        @Override
                        public void onResponse(String result, String jsonResult, SWError error, Object pRequestTag) {
                            if (error != null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, jsonResult, error, pRequestTag);
                                }

                                return;
                            }

                            if (!SWUtils.isStringEmpty(result)) {
                                CopyOnWriteArrayList<SWArtist> serverResponse = new CopyOnWriteArrayList<>();
                                try {
                                    JSONObject jsonObjectTest = new JSONObject(result);
                                    JSONArray jsonArray;
                                    // "items" wins over "similars" when both are present and
                                    // non-null. For {"similars":[a,b]} two artists are returned;
                                    // for {"items":null} with no "similars" the array is null, the
                                    // loop runs zero times, and an empty list is delivered without
                                    // error.
                                    if (jsonObjectTest.has("items") && jsonObjectTest.isNull("items") == false) {
                                        jsonArray = jsonObjectTest.getJSONArray("items");
                                    } else if (jsonObjectTest.has("similars") && jsonObjectTest.isNull("similars") == false) {
                                        jsonArray = jsonObjectTest.getJSONArray("similars");
                                    } else {
                                        jsonArray = null;
                                    }

                                    // nbItems falls back to 0 so that a reply with neither array
                                    // yields an empty list instead of a NullPointerException
                                    // inside the loop.
                                    int nbItems = jsonArray != null ? jsonArray.length() : 0;

                                    for (int i = 0; i < nbItems; i++) {
                                        SWArtist artist = new SWArtist(jsonArray.getJSONObject(i).toString());

                                        serverResponse.add(artist);
                                    }
                                } catch (JSONException e) {
                                    if (listenerResponse != null) {
                                        listenerResponse.onResponse(null, null, new SWError(e), pRequestTag);
                                    }
                                    return;
                                }
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(serverResponse, jsonResult, null, pRequestTag);
                                }
                            } else {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, null, null, pRequestTag);
                                }
                            }
                        }

                    }, false, pRequestTag);
            request.setTag(pRequestTag);
            SWSdk.getDefault().getRequestQueue().add(request);
        } else {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, wsError, pRequestTag);
            }
        }
    }

    /**
     * Get tracks and complete each one with its album metadata
     *
     * @param pTracksPath
     * @param listenerResponse
     * @param pRequestTag
     */
    public static void getTracks(String pTracksPath, final SWWebServiceResult<CopyOnWriteArrayList<SWTrack>> listenerResponse, final Object pRequestTag) {
        // Fetches a track list and then enriches every track with its album through
        // retrieveAlbumMetadata, delivering the whole list once all album lookups have answered.
        // It never consults getWsBlockerError and always sets the token flag, so it runs even when
        // the other calls would be blocked.
        if (SWUtils.isStringEmpty(pTracksPath)) {
            SWError error = new SWError(SWError.Errors.MISSING_ARGUMENTS_CODE);
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, error, pRequestTag);
            }
            return;
        }
        // params for request
        final Bundle dataSpe = new Bundle();
        dataSpe.putString(SWRequestConfig.REQUEST_WS_BASE_URL, REQUEST_WS_PREFIX + getWsBaseURL());
        dataSpe.putString(SWRequestConfig.REQUEST_WS_PATH, pTracksPath);
        dataSpe.putInt(SWRequestConfig.REQUEST_WS_METHOD, Method.GET);
        dataSpe.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);

        // The one-hour track cache is applied unless the tag is the String
        // "synchonizationForContent" (compared ignoring case), which the offline-synchronization
        // methods pass so they always get a fresh list.
        if (!(pRequestTag != null && pRequestTag instanceof String &&((String) pRequestTag).equalsIgnoreCase("synchonizationForContent"))) {
            dataSpe.putInt(SWRequestConfig.REQUEST_WS_CACHE, SWCache.CACHE_DURATION_TRACK);
        }

        SWRequest<String> request = new SWRequest<String>(dataSpe.getInt(SWRequestConfig.REQUEST_WS_METHOD), getUrl(dataSpe), null, dataSpe,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String resultString, String jsonResult, SWError error, Object pRequestTag) {
                        if (error != null) {
                            if (listenerResponse != null) {
                                listenerResponse.onResponse(null, jsonResult, error, pRequestTag);
                            }
                            return;
                        }

                        if (!SWUtils.isStringEmpty(resultString)) {
                            // The list is filled in track order and later slots are replaced in
                            // place, so positions always match the order in the "items" array.
                            final CopyOnWriteArrayList<SWTrack> serverResponse = new CopyOnWriteArrayList<>();
                            try {
                                JSONObject jsonObject = new JSONObject(resultString);
                                JSONArray jsonArray = jsonObject.getJSONArray("items");
                                final int nbTracks = jsonArray.length();
                                // Counts finished album lookups; the callback that brings the
                                // count to nbTracks is the only one that calls the listener,
                                // whatever order the lookups finish in. With three tracks, answers
                                // 1 and 2 do nothing and answer 3 delivers the list.
                                final AtomicInteger nbAnswers = new AtomicInteger();

                                for (int i = 0; i < nbTracks; i++) {
                                    SWTrack track = new SWTrack(jsonArray.getJSONObject(i).toString());
                                    serverResponse.add(track);
                                    // The loop index is copied into a final local so each
                                    // anonymous callback writes back to its own slot rather than
                                    // to the loop variable's last value.
                                    final int currentPosition = i;
                                    retrieveAlbumMetadata(track, new SWWebServiceResult<SWTrack>() {

                                        @Override
                                        public void onResponse(SWTrack swTrack, String albumJson, SWError error, Object pRequestTag) {
                                            // On an album lookup failure retrieveAlbumMetadata
                                            // passes a null track, so the original track stays in
                                            // its slot and the failure still counts toward the
                                            // total; the album error itself is never forwarded.
                                            if (swTrack != null) {
                                                serverResponse.set(currentPosition, swTrack);
                                            }
                                            // When a track has no album id, retrieveAlbumMetadata
                                            // answers synchronously, so this count can reach
                                            // nbTracks during the loop itself and the listener can
                                            // run before the loop ends.
                                            if (nbAnswers.incrementAndGet() == nbTracks && listenerResponse != null) {
                                                listenerResponse.onResponse(serverResponse, jsonResult, null, pRequestTag);
                                            }
                                        }
                                    }, pRequestTag);
                                }
                            } catch (JSONException e) {
                                // A JSON failure reports an error, but album lookups already
                                // started for earlier tracks may still complete; they cannot reach
                                // the total because the loop stopped early, so the listener is
                                // called only once.
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, null, new SWError(e), pRequestTag);
                                }
                                return;
                            }
                            // With zero tracks no album callback ever runs, so the empty list has
                            // to be delivered here; non-empty lists are delivered only from the
                            // counting callback.
                            if (serverResponse.isEmpty() && listenerResponse != null) {
                                listenerResponse.onResponse(serverResponse, jsonResult, null, pRequestTag);
                            }
                        } else {
                            if (listenerResponse != null) {
                                listenerResponse.onResponse(null, null, null, pRequestTag);
                            }
                        }
                    }

                }, false, pRequestTag);
        request.setTag(pRequestTag);
        SWSdk.getDefault().getRequestQueue().add(request);

    }

    /**
     * Login from ICCID
     *
     * @param iccid user mobile ICCID value. Cannot be empty
     * @param pProjectId project identified attached to the iccidMobile.
     * @param listenerResponse
     */
    public static void loginWithICCID(String iccid, String pProjectId, final SWWebServiceResult<SWUser> listenerResponse) {
        // Signs a user in from an ICCID sent as the JSON body of a POST to the project's
        // simple-auth endpoint. Every callback receives "" as its tag because this method has no
        // tag parameter.
        if (SWUtils.isStringEmpty(iccid)) {
            SWError error = new SWError(SWError.Errors.MISSING_ARGUMENTS_CODE);
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, error, "");
            }
            return;
        }
        // Only the initialized flag and force-offline mode are checked, since there is no token
        // before the login completes.
        SWError wsError = getWsBlockerError(false);
        if (wsError == null) {

            // params for request
            final Bundle dataSpe = new Bundle();
            dataSpe.putString(SWRequestConfig.REQUEST_WS_BASE_URL, REQUEST_WS_PREFIX + getWsBaseURL());
            // The endpoint template is read directly from SWConfigManager and formatted with
            // pProjectId on every call, rather than taken from the path precomputed by
            // setProjectId.
            String endpoint = SWConfigManager.getInstance().getEndpoint("projectSimpleAuth");
            endpoint = String.format(endpoint, pProjectId);
            dataSpe.putString(SWRequestConfig.REQUEST_WS_PATH, endpoint);
            dataSpe.putInt(SWRequestConfig.REQUEST_WS_METHOD, Method.POST);

            final JSONObject jsonParams = new JSONObject();
            try {
                // The body is {"iccid": iccid}; put only throws for invalid keys or values, so the
                // catch exists to satisfy the checked JSONException.
                jsonParams.put("iccid", iccid);
            } catch (JSONException jsone) {
                // failure to find its params
                if (listenerResponse != null) {
                    listenerResponse.onResponse(null, null, new SWError(jsone), "");
                }

                return;
            }

            SWRequest<String> getUserRequest = new SWRequest<String>(dataSpe.getInt(SWRequestConfig.REQUEST_WS_METHOD), getUrl(dataSpe), jsonParams, dataSpe,
                    new SWWebServiceResult<String>() {

                        @Override
                        public void onResponse(String result, String jsonResult, SWError error, Object pRequestTag) {
                            if (error != null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, jsonResult, error, pRequestTag);
                                }

                                return;
                            }

                            if (result == null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, jsonResult, null, pRequestTag);
                                }
                                return;
                            }

                            // The user is built from jsonResult and stored with addUser before the
                            // listener runs, so the listener already sees the updated
                            // SWOfflineManager state.
                            SWUser swUser = new SWUser(jsonResult);
                            SWOfflineManager.getDefault().addUser(swUser);
                            if (listenerResponse != null) {
                                listenerResponse.onResponse(swUser, jsonResult, null, pRequestTag);
                            }

                        }

                    }, false, "");

            // No setTag call is made here, so this request is not matched by cancelRequestWithTag
            // for the caller's tags.
            SWSdk.getDefault().getRequestQueue().add(getUserRequest);
        } else {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, wsError, "");
            }
        }
    }

    /**
     * Login with username and password
     *
     * @param pUsername
     * @param pPassword
     * @param listenerResponse
     */
    public static void login(String pUsername, String pPassword, final SWWebServiceResult<SWUser> listenerResponse, final Object pRequestTag) {
        // Both username and password must be non-empty; either empty value fails synchronously
        // with MISSING_ARGUMENTS_CODE.
        if (SWUtils.isStringEmpty(pUsername) || SWUtils.isStringEmpty(pPassword)) {
            SWError error = new SWError(SWError.Errors.MISSING_ARGUMENTS_CODE);
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, error, pRequestTag);
            }
            return;
        }
        SWError wsError = getWsBlockerError(false);
        if (wsError == null) {
            // params for request
            final Bundle dataSpe = new Bundle();
            dataSpe.putString(SWRequestConfig.REQUEST_WS_BASE_URL, REQUEST_WS_PREFIX + getWsBaseURL());
            // sLoginPath depends on setProjectId having run: project-specific when a project id
            // was applied, otherwise the generic login endpoint or the default field value.
            dataSpe.putString(SWRequestConfig.REQUEST_WS_PATH, sLoginPath);
            dataSpe.putInt(SWRequestConfig.REQUEST_WS_METHOD, Method.POST);

            final JSONObject jsonParams = new JSONObject();
            try {
                // Credentials travel in the POST body as {"login": ..., "password": ...}, never in
                // the URL.
                jsonParams.put("login", pUsername);
                jsonParams.put("password", pPassword);
            } catch (JSONException jsone) {
                // failure to find its params
                if (listenerResponse != null) {
                    listenerResponse.onResponse(null, null, new SWError(jsone), pRequestTag);
                }
                return;
            }

            SWRequest<String> getUserRequest = new SWRequest<String>(dataSpe.getInt(SWRequestConfig.REQUEST_WS_METHOD), getUrl(dataSpe),
                    jsonParams, dataSpe, new SWWebServiceResult<String>() {

                        @Override
                        public void onResponse(String result, String jsonResult, SWError error, Object pRequestTag) {
                            if (error != null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, jsonResult, error, pRequestTag);
                                }

                                return;
                            }

                            if (result == null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, jsonResult, null, pRequestTag);
                                }
                                return;
                            }

                            // On success the user is built from the raw JSON and stored via
                            // addUser before the listener is called, mirroring loginWithICCID.
                            SWUser swUser = new SWUser(jsonResult);
                            SWOfflineManager.getDefault().addUser(swUser);
                            if (listenerResponse != null) {
                                listenerResponse.onResponse(swUser, jsonResult, null, pRequestTag);
                            }

                        }

                    }, false, pRequestTag);

            getUserRequest.setTag(pRequestTag);
            SWSdk.getDefault().getRequestQueue().add(getUserRequest);
        } else {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, wsError, pRequestTag);
            }
        }
    }

    /**
     * Login offline with the user registered offline
     *
     * @param pListenerResponse
     */
    public static void loginOffline(final SWWebServiceResult<SWUser> pListenerResponse) {
        // Needs no network: it reuses the user SWOfflineManager already holds. The user is flagged
        // authenticated before the subscription check, so the flag stays set even when the
        // listener then receives SWError(10010).
        if (SWOfflineManager.getDefault().getCurrentUser() != null) {
            SWOfflineManager.getDefault().getCurrentUser().isAuthenticated = true;
            // Passing false keeps isSubscriptionExpired from firing the subscription-expired
            // event; only the listener is told.
            if (isSubscriptionExpired(false)) {
                if (pListenerResponse != null) {
                    pListenerResponse.onResponse(null, null, new SWError(10010), "loginOffline");
                }
            } else {
                if (pListenerResponse != null) {
                    pListenerResponse.onResponse(SWOfflineManager.getDefault().getCurrentUser(), SWOfflineManager.getDefault().getCurrentUser().json, null, "loginOffline");
                }
            }
        } else {
            // Without a stored user every argument is null, so callers must treat a null user with
            // a null error as "nobody to log in".
            if (pListenerResponse != null) {
                pListenerResponse.onResponse(null, null, null, "loginOffline");
            }
        }

    }

    /**
     * Login with token
     *
     * @param token
     * @param pListenerResponse
     */
    public static void loginByToken(final @NonNull String token, final @Nullable SWWebServiceResult<SWUser> pListenerResponse) {

        // Treats the token as dot-separated segments and reads claims from the second one: it is
        // Base64-decoded, read as UTF-8 text and parsed as a JSON object. A token with fewer than
        // two segments throws ArrayIndexOutOfBoundsException, which none of the catch clauses
        // below handle, so it reaches the caller.
        try {
            String dataToDeserialize = token.split("\\.")[1];

            Log.d("Tamsel", "Login by token");

            byte[] bytesToDeserialize = dataToDeserialize.getBytes();

            // Invalid Base64 makes Base64.decode throw IllegalArgumentException, which the first
            // catch turns into SWError(10001).
            byte[] decodeBytesToDeserialize = Base64.decode(bytesToDeserialize, Base64.DEFAULT);

            String jasonToDeserialize;

            jasonToDeserialize = new String(decodeBytesToDeserialize, "UTF-8");

            JSONObject userdetails = new JSONObject(jasonToDeserialize);

            JSONObject userdetailsJSONValues = new JSONObject();

            // JSONObject.get throws JSONException for an absent key, so "id", "login", "exp" and
            // "subscription" all have to be present in the decoded claims or the call ends with
            // SWError(10001).
            Object id = userdetails.get("id") != null ? userdetails.get("id") : "null";
            Object login = userdetails.get("login") != null ? userdetails.get("login") : "";
            Object expire_date_token = userdetails.get("exp");
            Object subscription = userdetails.get("subscription") != null ? userdetails.get("subscription") : "null";


            // Store the important values into the JSON Object
            userdetailsJSONValues.put("id", id);
            userdetailsJSONValues.put("login", login);
            userdetailsJSONValues.put("expire_date_token", expire_date_token);
            userdetailsJSONValues.put("subscription", subscription);
            userdetailsJSONValues.put("token_type", "bearer");
            userdetailsJSONValues.put("access_token", token);

            Log.d("Tamsel", "Login by token user id:"+id);

            SWUser swUser = new SWUser(userdetailsJSONValues.toString());

            Log.d("Tamsel", "Login by token user:"+swUser);

            // The user is stored before the expiry test, so even a token that turns out to be
            // expired replaces the current user in SWOfflineManager.
            SWOfflineManager.getDefault().addUser(swUser);

            // isTokenExpired decodes the same segment again and compares its "exp" with the
            // current time in seconds.
            if(isTokenExpired(token)){
                if (pListenerResponse != null) {
                    pListenerResponse.onResponse(null, null, new SWError(10009), "loginByToken");
                }
            }
            else{
                if (pListenerResponse != null) {
                    pListenerResponse.onResponse(swUser, userdetailsJSONValues.toString(), null, "loginByToken");
                }
            }

        } catch (IllegalArgumentException e) {
            if (pListenerResponse != null) {
                SWLog.e(e.getMessage());
                pListenerResponse.onResponse(null, null, new SWError(10001), "loginByToken");
            }
        } catch (UnsupportedEncodingException e) {
            if (pListenerResponse != null) {
                SWLog.e(e.getMessage());
                pListenerResponse.onResponse(null, null, new SWError(10001), "loginByToken");
            }
        } catch (JSONException e) {
            if (pListenerResponse != null) {
                SWLog.e(e.getMessage());
                pListenerResponse.onResponse(null, null, new SWError(10001), "loginByToken");
            }
        }

    }

    /**
     * Stops any running content download before leaving authenticated mode; requests already in
     * the Volley queue are left alone, so cancelAllRequests or cancelRequestWithTag is needed to
     * stop those too.
     */
    public static void logout() {
        SWOfflineManager.getDefault().cancelCurrentContentDownload();
        SWOfflineManager.getDefault().setNotAuthenticatedMode();

    }

    /**
     * Get Tracklist of user playlist
     *
     * @param pTracksPath
     * @param listenerResponse
     * @param pRequestTag
     */
    public static void getMyTracklist(String pTracksPath, final SWWebServiceResult<SWTrackList> listenerResponse, final Object pRequestTag) {
        // Reads one of the signed-in user's tracklists; the path is checked first, then
        // authentication, then the token through getWsBlockerError(true).
        if (SWUtils.isStringEmpty(pTracksPath)) {
            SWError error = new SWError(SWError.Errors.MISSING_ARGUMENTS_CODE);
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, error, pRequestTag);
            }
            return;
        }
        // user connected ?
        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, new SWError(SWError.Errors.AUTHENTICATION_ERROR_CODE), pRequestTag);
            }
            return;
        }
        final SWError wsError = getWsBlockerError(true);
        if (wsError == null) {
            // params for request
            final Bundle dataSpe = new Bundle();
            dataSpe.putString(SWRequestConfig.REQUEST_WS_BASE_URL, REQUEST_WS_PREFIX + getWsBaseURL());
            dataSpe.putString(SWRequestConfig.REQUEST_WS_PATH, pTracksPath);
            dataSpe.putInt(SWRequestConfig.REQUEST_WS_METHOD, Method.GET);
            // The token flag makes getUrlWithParams add the user's access token as a user= query
            // parameter when the URL is built through that method.
            dataSpe.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);

            SWRequest<String> request = new SWRequest<String>(dataSpe.getInt(SWRequestConfig.REQUEST_WS_METHOD), getUrl(dataSpe), null, dataSpe,
                    new SWWebServiceResult<String>() {

                        @Override
                        public void onResponse(String result, String jsonResult, SWError error, Object pRequestTag) {
                            if (error != null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, jsonResult, error, pRequestTag);
                                }

                                return;
                            }

                            if (!SWUtils.isStringEmpty(result)) {
                                // Unlike the album and artist calls, the tracklist is parsed from
                                // result; the tracklist id is then handed to SWOfflineManager for
                                // synchronization before the listener runs.
                                SWTrackList serverResponse = new SWTrackList(result);
                                SWOfflineManager.getDefault().synchronizeTracklist(serverResponse.tracklist_id);
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(serverResponse, jsonResult, null, pRequestTag);
                                }
                            } else {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, jsonResult, null, pRequestTag);
                                }
                            }
                        }

                    }, false, pRequestTag);
            request.setTag(pRequestTag);
            SWSdk.getDefault().getRequestQueue().add(request);
        } else {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, wsError, pRequestTag);
            }
        }
    }

    /**
     *
     * @param pTracksPath
     * @param listenerResponse
     * @param pRequestTag
     */
    public static void getMyTracklists(String pTracksPath, final SWWebServiceResult<CopyOnWriteArrayList<SWTrackList>> listenerResponse, final Object pRequestTag) {
        // Lists the user's tracklists from an "items" array; same order of checks as
        // getMyTracklist, and each element becomes one SWTrackList.
        if (SWUtils.isStringEmpty(pTracksPath)) {
            SWError error = new SWError(SWError.Errors.MISSING_ARGUMENTS_CODE);
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, error, pRequestTag);
            }
            return;
        }
        // user connected ?
        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, new SWError(SWError.Errors.AUTHENTICATION_ERROR_CODE), pRequestTag);
            }
            return;
        }
        final SWError wsError = getWsBlockerError(true);
        if (wsError == null) {
            // params for request
            final Bundle dataSpe = new Bundle();
            dataSpe.putString(SWRequestConfig.REQUEST_WS_BASE_URL, REQUEST_WS_PREFIX + getWsBaseURL());
            dataSpe.putString(SWRequestConfig.REQUEST_WS_PATH, pTracksPath);
            dataSpe.putInt(SWRequestConfig.REQUEST_WS_METHOD, Method.GET);
            dataSpe.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);

            SWRequest<String> request = new SWRequest<String>(dataSpe.getInt(SWRequestConfig.REQUEST_WS_METHOD), getUrl(dataSpe), null, dataSpe,
                    new SWWebServiceResult<String>() {

                        @Override
                        public void onResponse(String result, String jsonResult, SWError error, Object pRequestTag) {
                            if (error != null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, jsonResult, error, pRequestTag);
                                }

                                return;
                            }

                            if (!SWUtils.isStringEmpty(result)) {
                                CopyOnWriteArrayList<SWTrackList> serverResponse = new CopyOnWriteArrayList<>();
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    JSONArray jsonArray = jsonObject.getJSONArray("items");
                                    int nbItems = jsonArray.length();

                                    // A missing "items" array throws JSONException and is reported
                                    // as an error; an empty array yields an empty list with no
                                    // error.
                                    for (int i = 0; i < nbItems; i++) {
                                        SWTrackList tracklist = new SWTrackList(jsonArray.getJSONObject(i).toString());

                                        serverResponse.add(tracklist);
                                    }
                                } catch (JSONException e) {
                                    if (listenerResponse != null) {
                                        listenerResponse.onResponse(null, null, new SWError(e), pRequestTag);
                                    }
                                    return;
                                }
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(serverResponse, jsonResult, null, pRequestTag);
                                }
                            } else {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, null, null, pRequestTag);
                                }
                            }
                        }

                    }, false, pRequestTag);
            request.setTag(pRequestTag);
            SWSdk.getDefault().getRequestQueue().add(request);
        } else {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, wsError, pRequestTag);
            }
        }
    }

    /**
     * get Tracklist thru tracklist_id
     *
     * @param pTracksPath
     * @param listenerResponse
     * @param pRequestTag
     */
    public static void getTracklist(String pTracksPath, final SWWebServiceResult<SWTrackList> listenerResponse, final Object pRequestTag) {

        // Fetches any tracklist by path without an explicit authentication check, but
        // getWsBlockerError(true) still fails with SWError(10009) unless a user is authenticated
        // with an unexpired token.
        if (SWUtils.isStringEmpty(pTracksPath)) {
            SWError error = new SWError(SWError.Errors.MISSING_ARGUMENTS_CODE);
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, error, pRequestTag);
            }
            return;
        }
        SWError wsError = getWsBlockerError(true);
        if (wsError == null) {
            final Bundle dataSpe = new Bundle();
            dataSpe.putString(SWRequestConfig.REQUEST_WS_BASE_URL, REQUEST_WS_PREFIX + getWsBaseURL());
            dataSpe.putString(SWRequestConfig.REQUEST_WS_PATH, pTracksPath);
            // No token flag is set, so this request does not ask for the access token to be
            // appended to its URL.
            dataSpe.putInt(SWRequestConfig.REQUEST_WS_METHOD, Method.GET);

            SWRequest<String> request = new SWRequest<String>(dataSpe.getInt(SWRequestConfig.REQUEST_WS_METHOD), getUrl(dataSpe), null, dataSpe,
                    new SWWebServiceResult<String>() {

                        @Override
                        public void onResponse(String result, String jsonResult, SWError error, Object pRequestTag) {
                            if (error != null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, jsonResult, error, pRequestTag);
                                }

                                return;
                            }

                            if (!SWUtils.isStringEmpty(result)) {
                                SWTrackList serverResponse = new SWTrackList(result);
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(serverResponse, jsonResult, null, pRequestTag);
                                }
                            } else {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, jsonResult, null, pRequestTag);
                                }
                            }
                        }

                    }, false, pRequestTag);
            request.setTag(pRequestTag);
            SWSdk.getDefault().getRequestQueue().add(request);
        } else {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, wsError, pRequestTag);
            }
        }

    }

    /**
     * List variant of getTracklist: the same token requirement through getWsBlockerError(true), no
     * token flag, and a response expected to hold an "items" array of tracklists.
     */
    public static void getTracklists(String pTracksPath, final SWWebServiceResult<CopyOnWriteArrayList<SWTrackList>> listenerResponse, final Object pRequestTag) {

        if (SWUtils.isStringEmpty(pTracksPath)) {
            SWError error = new SWError(SWError.Errors.MISSING_ARGUMENTS_CODE);
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, error, pRequestTag);
            }
            return;
        }
        SWError wsError = getWsBlockerError(true);
        if (wsError == null) {
            final Bundle dataSpe = new Bundle();
            dataSpe.putString(SWRequestConfig.REQUEST_WS_BASE_URL, REQUEST_WS_PREFIX + getWsBaseURL());
            dataSpe.putString(SWRequestConfig.REQUEST_WS_PATH, pTracksPath);
            dataSpe.putInt(SWRequestConfig.REQUEST_WS_METHOD, Method.GET);

            SWRequest<String> request = new SWRequest<String>(dataSpe.getInt(SWRequestConfig.REQUEST_WS_METHOD), getUrl(dataSpe), null, dataSpe,
                    new SWWebServiceResult<String>() {

                        @Override
                        public void onResponse(String result, String jsonResult, SWError error, Object pRequestTag) {
                            if (error != null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, jsonResult, error, pRequestTag);
                                }

                                return;
                            }

                            if (!SWUtils.isStringEmpty(result)) {
                                CopyOnWriteArrayList<SWTrackList> serverResponse = new CopyOnWriteArrayList<>();
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    JSONArray jsonArray = jsonObject.getJSONArray("items");
                                    int nbItems = jsonArray.length();

                                    for (int i = 0; i < nbItems; i++) {
                                        SWTrackList tracklist = new SWTrackList(jsonArray.getJSONObject(i).toString());

                                        serverResponse.add(tracklist);

                                    }
                                } catch (JSONException e) {
                                    if (listenerResponse != null) {
                                        listenerResponse.onResponse(null, null, new SWError(e), pRequestTag);
                                    }
                                    return;
                                }
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(serverResponse, jsonResult, null, pRequestTag);
                                }
                            } else {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, null, null, pRequestTag);
                                }
                            }
                        }

                    }, false, pRequestTag);
            request.setTag(pRequestTag);
            SWSdk.getDefault().getRequestQueue().add(request);
        } else {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, wsError, pRequestTag);
            }
        }

    }

    /**
     * Fetches the signed-in user's favorite tracks from the configured "getMyFavoriteTracks"
     * endpoint; no path argument is taken.
     */
    public static void getMyFavoriteTracks(final SWWebServiceResult<SWFavoriteTracks> listenerResponse, final Object pRequestTag) {

        // user connected ?
        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, new SWError(SWError.Errors.AUTHENTICATION_ERROR_CODE), pRequestTag);
            }
            return;
        }
        SWError wsError = getWsBlockerError(true);
        if (wsError == null) {
            String webService = SWConfigManager.getInstance().getEndpoint("getMyFavoriteTracks");

            // params for request
            final Bundle dataSpe = new Bundle();
            dataSpe.putString(SWRequestConfig.REQUEST_WS_BASE_URL, REQUEST_WS_PREFIX + getWsBaseURL());
            dataSpe.putString(SWRequestConfig.REQUEST_WS_PATH, webService);
            dataSpe.putInt(SWRequestConfig.REQUEST_WS_METHOD, Method.GET);
            dataSpe.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);

            SWRequest<String> request = new SWRequest<String>(dataSpe.getInt(SWRequestConfig.REQUEST_WS_METHOD), getUrl(dataSpe), null, dataSpe,
                    new SWWebServiceResult<String>() {

                        @Override
                        public void onResponse(String result, String jsonResult, SWError error, Object pRequestTag) {
                            if (error != null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, jsonResult, error, pRequestTag);
                                }

                                return;
                            }

                            if (!SWUtils.isStringEmpty(result)) {
                                // After parsing, favorites synchronization is started in
                                // SWOfflineManager before the listener receives the parsed object.
                                SWFavoriteTracks serverResponse = new SWFavoriteTracks(result);
                                SWOfflineManager.getDefault().synchronizeFavoriteTracks();
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(serverResponse, jsonResult, null, pRequestTag);
                                }
                            } else {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, jsonResult, null, pRequestTag);
                                }
                            }
                        }

                    }, false, pRequestTag);
            request.setTag(pRequestTag);
            SWSdk.getDefault().getRequestQueue().add(request);
        } else {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, wsError, pRequestTag);
            }
        }
    }

    /**
     * Add tracks in a playlist.
     *
     * @param pTrackId
     * @param pPlaylistId
     * @param listenerResponse
     */
    public static void addTracksIntoTracklist(List<Long> pTrackId, final long pPlaylistId, final SWWebServiceResult<Boolean> listenerResponse, final Object pRequestTag) {
        // A null or empty id list fails with MISSING_ARGUMENTS_CODE before authentication is
        // checked, so an unauthenticated caller passing an empty list gets the argument error.
        if (pTrackId == null || pTrackId.size() == 0) {
            SWError error = new SWError(SWError.Errors.MISSING_ARGUMENTS_CODE);
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, error, pRequestTag);
            }
            return;
        }
        // user connected ?
        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, new SWError(SWError.Errors.AUTHENTICATION_ERROR_CODE), pRequestTag);
            }
            return;
        }
        SWError wsError = getWsBlockerError(true);
        if (wsError == null) {

            // params for request
            final Bundle dataSpe = new Bundle();
            dataSpe.putString(SWRequestConfig.REQUEST_WS_BASE_URL, REQUEST_WS_PREFIX + getWsBaseURL());
            String webService = SWConfigManager.getInstance().getEndpoint("addTracksIntoTracklist");
            // The configured template receives only the playlist id; the track ids go into the
            // body.
            webService = String.format(webService, pPlaylistId);
            dataSpe.putString(SWRequestConfig.REQUEST_WS_PATH, webService);
            dataSpe.putInt(SWRequestConfig.REQUEST_WS_METHOD, Method.POST);

            dataSpe.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);

            // Ids are copied in list order, so [5, 9] becomes the body {"items":[5,9]}.
            JSONArray arrays = new JSONArray();
            for (int i = 0, nbTracks = pTrackId.size(); i < nbTracks; i++) {
                arrays.put(pTrackId.get(i));
            }

            JSONObject json = new JSONObject();
            try {
                json.put("items", arrays);
            } catch (Exception e) {
                if (listenerResponse != null) {
                    listenerResponse.onResponse(null, null, new SWError(e), pRequestTag);
                }
                return;
            }

            SWRequest<String> request = new SWRequest<String>(dataSpe.getInt(SWRequestConfig.REQUEST_WS_METHOD), getUrl(dataSpe), json, dataSpe,
                    new SWWebServiceResult<String>() {

                        @Override
                        public void onResponse(String result, String jsonResult, SWError error, Object pRequestTag) {
                            // After the request has run, failures are reported as false plus the
                            // error, whereas failures detected before sending report null; callers
                            // that only test for Boolean.TRUE handle both the same way.
                            if (error != null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(false, jsonResult, error, pRequestTag);
                                }
                                return;
                            }

                            if (result == null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(false, jsonResult, null, pRequestTag);
                                }
                                return;
                            }

                            if (listenerResponse != null) {
                                listenerResponse.onResponse(true, jsonResult, null, pRequestTag);
                            }

                        }

                    }, false, pRequestTag);
            request.setTag(pRequestTag);
            SWSdk.getDefault().getRequestQueue().add(request);
        } else {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, wsError, pRequestTag);
            }
        }
    }

    /**
     * Delete tracks from a playlist.
     *
     * @param pTracksId
     * @param pPlaylistId
     * @param listenerResponse
     */
    public static void deleteTracksFromTracklist(List<Long> pTracksId, final long pPlaylistId, final SWWebServiceResult<Boolean> listenerResponse, final Object pRequestTag) {
        // Removes tracks from a playlist with a DELETE whose ids travel in the URL path rather
        // than in a body.
        if (pTracksId == null || pTracksId.size() == 0) {
            SWError error = new SWError(SWError.Errors.MISSING_ARGUMENTS_CODE);
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, error, pRequestTag);
            }
            return;
        }
        // user connected ?
        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, new SWError(SWError.Errors.AUTHENTICATION_ERROR_CODE), pRequestTag);
            }
            return;
        }
        SWError wsError = getWsBlockerError(true);
        if (wsError == null) {
            // Joins the ids with commas and no trailing separator: [5, 9, 12] becomes "5,9,12" and
            // [7] becomes "7".
            StringBuilder tracksId = new StringBuilder();
            for (int i = 0, nbTracks = pTracksId.size(); i < nbTracks; i++) {
                if (nbTracks > 1) {
                    if (i < nbTracks - 1) {
                        tracksId.append(pTracksId.get(i));
                        tracksId.append(",");
                    } else {
                        tracksId.append(pTracksId.get(i));
                    }
                } else {
                    tracksId.append(pTracksId.get(i));
                }
            }

            String webService = SWConfigManager.getInstance().getEndpoint("deleteTracksFromTracklist");
            // The endpoint template receives the playlist id first and the joined id string
            // second, so its placeholders must follow that order.
            webService = String.format(webService, pPlaylistId, tracksId.toString());

            // params for request
            final Bundle dataSpe = new Bundle();
            dataSpe.putString(SWRequestConfig.REQUEST_WS_BASE_URL, REQUEST_WS_PREFIX + getWsBaseURL());
            dataSpe.putString(SWRequestConfig.REQUEST_WS_PATH, webService);
            dataSpe.putInt(SWRequestConfig.REQUEST_WS_METHOD, Method.DELETE);
            dataSpe.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);

            SWRequest<String> request = new SWRequest<String>(dataSpe.getInt(SWRequestConfig.REQUEST_WS_METHOD), getUrl(dataSpe), null, dataSpe,
                    new SWWebServiceResult<String>() {

                        @Override
                        public void onResponse(String result, String jsonResult, SWError error, Object pRequestTag) {
                            if (error != null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(false, jsonResult, error, pRequestTag);
                                }

                                return;
                            }

                            if (result == null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(false, jsonResult, null, pRequestTag);
                                }
                                return;
                            }

                            if (listenerResponse != null) {
                                listenerResponse.onResponse(true, jsonResult, null, pRequestTag);
                            }
                        }

                    }, false, pRequestTag);
            request.setTag(pRequestTag);
            SWSdk.getDefault().getRequestQueue().add(request);
        } else {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, wsError, pRequestTag);
            }
        }
    }

    /**
     * Create a user playlist
     *
     * @param pPlaylistName
     * @param listenerResponse
     * @param pRequestTag
     */
    public static void createTracklist(String pPlaylistName, boolean pIsPrivate, final SWWebServiceResult<Boolean> listenerResponse, final Object pRequestTag) {
        // Creates a playlist for the signed-in user; the name is the only argument checked, and
        // visibility is derived from pIsPrivate.
        if (SWUtils.isStringEmpty(pPlaylistName)) {
            SWError error = new SWError(SWError.Errors.MISSING_ARGUMENTS_CODE);
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, error, pRequestTag);
            }
            return;
        }
        // user connected ?
        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, new SWError(SWError.Errors.AUTHENTICATION_ERROR_CODE), pRequestTag);
            }
            return;
        }
        SWError wsError = getWsBlockerError(true);
        if (wsError == null) {
            if (SWUtils.isStringEmpty(pPlaylistName)) {
                SWError error = new SWError(SWError.Errors.MISSING_ARGUMENTS_CODE);
                if (listenerResponse != null) {
                    listenerResponse.onResponse(null, null, error, pRequestTag);
                }
                return;
            }
            String webService = SWConfigManager.getInstance().getEndpoint("createTrackList");
            // params for request
            final Bundle dataSpe = new Bundle();
            dataSpe.putString(SWRequestConfig.REQUEST_WS_BASE_URL, REQUEST_WS_PREFIX + getWsBaseURL());
            dataSpe.putString(SWRequestConfig.REQUEST_WS_PATH, webService);
            // POST
            dataSpe.putInt(SWRequestConfig.REQUEST_WS_METHOD, Method.POST);
            dataSpe.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);

            JSONObject json = new JSONObject();
            try {
                json.put("title", pPlaylistName);
                // The server field is the inverse of the argument: pIsPrivate true sends "public":
                // false.
                json.put("public", !pIsPrivate);
            } catch (Exception e) {
                if (listenerResponse != null) {
                    listenerResponse.onResponse(null, null, new SWError(e), pRequestTag);
                }
                return;
            }

            SWRequest<String> request = new SWRequest<String>(dataSpe.getInt(SWRequestConfig.REQUEST_WS_METHOD), getUrl(dataSpe), json, dataSpe,
                    new SWWebServiceResult<String>() {

                        @Override
                        public void onResponse(String result, String jsonResult, SWError error, Object pRequestTag) {
                            if (error != null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(false, jsonResult, error, pRequestTag);
                                }
                                return;
                            }

                            if (result == null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(false, jsonResult, null, pRequestTag);
                                }
                                return;
                            }

                            // Success is reported as true without parsing the response, so the new
                            // playlist's id is only available to callers through jsonResult.
                            if (listenerResponse != null) {
                                listenerResponse.onResponse(true, jsonResult, null, pRequestTag);
                            }
                        }

                    }, false, pRequestTag);
            request.setTag(pRequestTag);
            SWSdk.getDefault().getRequestQueue().add(request);
        } else {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, wsError, pRequestTag);
            }
        }

    }

    /**
     * Delete a user playlist
     *
     * @param pPlaylistId
     * @param listenerResponse
     */
    public static void deleteTracklist(long pPlaylistId, final SWWebServiceResult<Boolean> listenerResponse, final Object pRequestTag) {
        // Only negative ids are rejected; 0 passes the check and is formatted into the endpoint
        // like any other id.
        if (pPlaylistId < 0) {
            SWError error = new SWError(SWError.Errors.MISSING_ARGUMENTS_CODE);
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, error, pRequestTag);
            }
            return;
        }
        // user connected ?
        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, new SWError(SWError.Errors.AUTHENTICATION_ERROR_CODE), pRequestTag);
            }
            return;
        }
        SWError wsError = getWsBlockerError(true);
        if (wsError == null) {
            String webService = SWConfigManager.getInstance().getEndpoint("deleteTrackList");
            webService = String.format(webService, pPlaylistId);

            // params for request
            final Bundle dataSpe = new Bundle();
            dataSpe.putString(SWRequestConfig.REQUEST_WS_BASE_URL, REQUEST_WS_PREFIX + getWsBaseURL());
            dataSpe.putString(SWRequestConfig.REQUEST_WS_PATH, webService);
            dataSpe.putInt(SWRequestConfig.REQUEST_WS_METHOD, Method.DELETE);
            dataSpe.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);

            SWRequest<String> request = new SWRequest<String>(dataSpe.getInt(SWRequestConfig.REQUEST_WS_METHOD), getUrl(dataSpe), null, dataSpe,
                    new SWWebServiceResult<String>() {

                        @Override
                        public void onResponse(String result, String jsonResult, SWError error, Object pRequestTag) {
                            if (error != null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(false, jsonResult, error, pRequestTag);
                                }
                                return;
                            }

                            if (result == null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(false, jsonResult, null, pRequestTag);
                                }
                                return;
                            }

                            if (listenerResponse != null) {
                                listenerResponse.onResponse(true, jsonResult, null, pRequestTag);
                            }

                        }

                    }, false, pRequestTag);

            request.setTag(pRequestTag);
            SWSdk.getDefault().getRequestQueue().add(request);
        } else {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, wsError, pRequestTag);
            }
        }
    }

    /**
     * Adds tracks to favorites on a path the caller supplies rather than a configured endpoint;
     * both the path and a non-empty id list are required.
     */
    public static void addInMyFavorites(String pTrackAddInFavorite, List<Long> pTrackId, final SWWebServiceResult<Boolean> listenerResponse, final Object pRequestTag) {
        if (SWUtils.isStringEmpty(pTrackAddInFavorite) || pTrackId == null || pTrackId.size() == 0) {
            SWError error = new SWError(SWError.Errors.MISSING_ARGUMENTS_CODE);
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, error, pRequestTag);
            }
            return;
        }
        // user connected ?
        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, new SWError(SWError.Errors.AUTHENTICATION_ERROR_CODE), pRequestTag);
            }
            return;
        }
        SWError wsError = getWsBlockerError(true);
        if (wsError == null) {
            String webService = pTrackAddInFavorite;

            // params for request
            final Bundle dataSpe = new Bundle();
            dataSpe.putString(SWRequestConfig.REQUEST_WS_BASE_URL, REQUEST_WS_PREFIX + getWsBaseURL());
            dataSpe.putString(SWRequestConfig.REQUEST_WS_PATH, webService);
            // POST
            dataSpe.putInt(SWRequestConfig.REQUEST_WS_METHOD, Method.POST);
            dataSpe.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);

            // The ids are sent as {"items":[...]} in list order, the same body shape
            // addTracksIntoTracklist uses.
            JSONArray arrays = new JSONArray();
            for (int i = 0, nbTracks = pTrackId.size(); i < nbTracks; i++) {
                arrays.put(pTrackId.get(i));
            }

            JSONObject json = new JSONObject();
            try {
                json.put("items", arrays);
            } catch (Exception e) {
                if (listenerResponse != null) {
                    listenerResponse.onResponse(null, null, new SWError(e), pRequestTag);
                }
                return;
            }

            SWRequest<String> request = new SWRequest<String>(dataSpe.getInt(SWRequestConfig.REQUEST_WS_METHOD), getUrl(dataSpe), json, dataSpe,
                    new SWWebServiceResult<String>() {

                        @Override
                        public void onResponse(String result, String jsonResult, SWError error, Object pRequestTag) {
                            if (error != null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(false, jsonResult, error, pRequestTag);
                                }
                                return;
                            }

                            if (result == null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(false, jsonResult, null, pRequestTag);
                                }
                                return;
                            }

                            if (listenerResponse != null) {
                                listenerResponse.onResponse(true, jsonResult, null, pRequestTag);
                            }
                        }

                    }, false, pRequestTag);
            request.setTag(pRequestTag);
            SWSdk.getDefault().getRequestQueue().add(request);
        } else {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, wsError, pRequestTag);
            }
        }
    }

    /**
     * Removes tracks from favorites on a caller-supplied path, appending the comma-joined ids as
     * the last path segment. Only the path is checked up front: an empty id list leaves the URL
     * ending in "/", and a null list throws NullPointerException at size().
     */
    public static void deleteFromMyFavorites(String pTrackDeleteInFavorite, List<Long> pTracksId, final SWWebServiceResult<Boolean> listenerResponse, final Object pRequestTag) {
        if (SWUtils.isStringEmpty(pTrackDeleteInFavorite)) {
            SWError error = new SWError(SWError.Errors.MISSING_ARGUMENTS_CODE);
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, error, pRequestTag);
            }
            return;
        }
        // user connected ?
        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, new SWError(SWError.Errors.AUTHENTICATION_ERROR_CODE), pRequestTag);
            }
            return;
        }
        SWError wsError = getWsBlockerError(true);
        if (wsError == null) {
            String webService = pTrackDeleteInFavorite;

            // params for request
            final Bundle dataSpe = new Bundle();
            dataSpe.putString(SWRequestConfig.REQUEST_WS_BASE_URL, REQUEST_WS_PREFIX + getWsBaseURL());
            dataSpe.putString(SWRequestConfig.REQUEST_WS_PATH, webService);
            dataSpe.putInt(SWRequestConfig.REQUEST_WS_METHOD, Method.DELETE);
            dataSpe.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);

            StringBuilder tracksId = new StringBuilder();
            for (int i = 0, nbTracks = pTracksId.size(); i < nbTracks; i++) {
                if (nbTracks > 1) {
                    if (i < nbTracks - 1) {
                        tracksId.append(pTracksId.get(i));
                        tracksId.append(",");
                    } else {
                        tracksId.append(pTracksId.get(i));
                    }
                } else {
                    tracksId.append(pTracksId.get(i));
                }
            }
            // A slash is inserted only when the path lacks one: "fav" with [3, 4] becomes
            // "fav/3,4", and "fav/" becomes "fav/3,4" as well.
            webService += (webService.endsWith("/") == false ? "/" : "") + tracksId.toString();
            // Overwrites the path stored a few lines earlier; the URL is built only after this
            // point, so the appended ids are included.
            dataSpe.putString(SWRequestConfig.REQUEST_WS_PATH, webService);

            SWRequest<String> request = new SWRequest<String>(dataSpe.getInt(SWRequestConfig.REQUEST_WS_METHOD), getUrl(dataSpe), null, dataSpe,
                    new SWWebServiceResult<String>() {

                        @Override
                        public void onResponse(String result, String jsonResult, SWError error, Object pRequestTag) {
                            if (error != null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(false, jsonResult, error, pRequestTag);
                                }
                                return;
                            }

                            if (result == null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(false, jsonResult, null, pRequestTag);
                                }
                                return;
                            }

                            if (listenerResponse != null) {
                                listenerResponse.onResponse(true, jsonResult, null, pRequestTag);
                            }
                        }

                    }, false, pRequestTag);
            request.setTag(pRequestTag);
            SWSdk.getDefault().getRequestQueue().add(request);
        } else {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, wsError, pRequestTag);
            }
        }
    }

    /**
     * Add all album tracks in a playlist.
     *
     * @param pAlbumId
     * @param pPlaylistId
     * @param listenerResponse
     */
    public static void addAlbumTracksIntoTracklist(final long pAlbumId, final long pPlaylistId, final SWWebServiceResult<Boolean> listenerResponse,
            final Object pRequestTag) {
        // Copies every track of an album into a playlist on the server side with a bodyless POST;
        // only negative ids are rejected.
        if (pAlbumId < 0 || pPlaylistId < 0) {
            SWError error = new SWError(SWError.Errors.MISSING_ARGUMENTS_CODE);
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, error, pRequestTag);
            }

            return;
        }
        // user connected ?
        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, new SWError(SWError.Errors.AUTHENTICATION_ERROR_CODE), pRequestTag);
            }
            return;
        }
        SWError wsError = getWsBlockerError(true);
        if (wsError == null) {
            String webService = SWConfigManager.getInstance().getEndpoint("addAlbumTracksIntoTracklist");
            // The template is formatted with the playlist id first and the album id second, the
            // reverse of the parameter order.
            webService = String.format(webService, pPlaylistId, pAlbumId);

            // params for request
            final Bundle dataSpe = new Bundle();
            dataSpe.putString(SWRequestConfig.REQUEST_WS_BASE_URL, REQUEST_WS_PREFIX + getWsBaseURL());
            dataSpe.putString(SWRequestConfig.REQUEST_WS_PATH, webService);
            dataSpe.putInt(SWRequestConfig.REQUEST_WS_METHOD, Method.POST);
            dataSpe.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);

            SWRequest<String> request = new SWRequest<String>(dataSpe.getInt(SWRequestConfig.REQUEST_WS_METHOD), getUrl(dataSpe), null, dataSpe,
                    new SWWebServiceResult<String>() {

                        @Override
                        public void onResponse(String result, String jsonResult, SWError error, Object pRequestTag) {
                            if (error != null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(false, jsonResult, error, pRequestTag);
                                }
                                return;
                            }

                            if (result == null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(false, jsonResult, null, pRequestTag);
                                }
                                return;
                            }

                            if (listenerResponse != null) {
                                listenerResponse.onResponse(true, jsonResult, null, pRequestTag);
                            }

                        }

                    }, false, pRequestTag);

            request.setTag(pRequestTag);
            SWSdk.getDefault().getRequestQueue().add(request);
        } else {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, wsError, pRequestTag);
            }
        }
    }

    /**
     * Add all tracklist tracks in a playlist.
     *
     * @param pPlaylistIdSource
     * @param pPlaylistIdDestination
     * @param listenerResponse
     */
    public static void addTracklistTracksIntoTracklist(final long pPlaylistIdSource, final long pPlaylistIdDestination, final SWWebServiceResult<Boolean> listenerResponse,
            final Object pRequestTag) {
        // Copies all tracks of one tracklist into another with a bodyless POST; negative ids on
        // either side fail with MISSING_ARGUMENTS_CODE.
        if (pPlaylistIdSource < 0 || pPlaylistIdDestination < 0) {
            SWError error = new SWError(SWError.Errors.MISSING_ARGUMENTS_CODE);
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, error, pRequestTag);
            }
            return;
        }
        // user connected ?
        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, new SWError(SWError.Errors.AUTHENTICATION_ERROR_CODE), pRequestTag);
            }
            return;
        }
        SWError wsError = getWsBlockerError(true);
        if (wsError == null) {
            String webService = SWConfigManager.getInstance().getEndpoint("addTracklistTracksIntoTracklist");
            // The destination id fills the first placeholder and the source id the second, the
            // reverse of the parameter order.
            webService = String.format(webService, pPlaylistIdDestination, pPlaylistIdSource);

            // params for request
            final Bundle dataSpe = new Bundle();
            dataSpe.putString(SWRequestConfig.REQUEST_WS_BASE_URL, REQUEST_WS_PREFIX + getWsBaseURL());
            dataSpe.putString(SWRequestConfig.REQUEST_WS_PATH, webService);
            dataSpe.putInt(SWRequestConfig.REQUEST_WS_METHOD, Method.POST);
            dataSpe.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);

            SWRequest<String> request = new SWRequest<String>(dataSpe.getInt(SWRequestConfig.REQUEST_WS_METHOD), getUrl(dataSpe), null, dataSpe,
                    new SWWebServiceResult<String>() {

                        @Override
                        public void onResponse(String result, String jsonResult, SWError error, Object pRequestTag) {
                            if (error != null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(false, jsonResult, error, pRequestTag);
                                }
                                return;
                            }

                            if (result == null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(false, jsonResult, null, pRequestTag);
                                }
                                return;
                            }

                            if (listenerResponse != null) {
                                listenerResponse.onResponse(true, jsonResult, null, pRequestTag);
                            }

                        }

                    }, false, pRequestTag);

            request.setTag(pRequestTag);
            SWSdk.getDefault().getRequestQueue().add(request);
        } else {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, wsError, pRequestTag);
            }
        }
    }

    /**
     * Post a jsonobject to a WS
     *
     * @param pPath
     * @param pJsonParams
     * @param listenerResponse
     * @param pRequestTag
     */
    public static void post(String pPath, JSONObject pJsonParams, boolean pWithToken, final SWWebServiceResult<String> listenerResponse, final Object pRequestTag) {
        // Generic POST of a caller-built JSON body to any path; only initialization and
        // force-offline are checked, and the raw response string is handed back without parsing.
        if (SWUtils.isStringEmpty(pPath)) {
            SWError error = new SWError(SWError.Errors.MISSING_ARGUMENTS_CODE);
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, error, pRequestTag);
            }
            return;
        }
        SWError wsError = getWsBlockerError(false);
        if (wsError == null) {
            // params for request
            final Bundle dataSpe = new Bundle();
            dataSpe.putString(SWRequestConfig.REQUEST_WS_BASE_URL, REQUEST_WS_PREFIX + getWsBaseURL());
            dataSpe.putString(SWRequestConfig.REQUEST_WS_PATH, pPath);
            dataSpe.putInt(SWRequestConfig.REQUEST_WS_METHOD, Method.POST);

            // The token flag is added only on request, so anonymous posts do not ask for the
            // access token in their URL.
            if (pWithToken) {
                dataSpe.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);
            }
            SWRequest<String> getUserRequest = new SWRequest<String>(dataSpe.getInt(SWRequestConfig.REQUEST_WS_METHOD), getUrl(dataSpe), pJsonParams, dataSpe,
                    new SWWebServiceResult<String>() {

                        @Override
                        public void onResponse(String result, String jsonResult, SWError error, Object pRequestTag) {
                            if (error != null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, jsonResult, error, pRequestTag);
                                }

                                return;
                            }

                            if (result == null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, jsonResult, null, pRequestTag);
                                }
                                return;
                            }

                            if (listenerResponse != null) {
                                listenerResponse.onResponse(result, jsonResult, null, pRequestTag);
                            }

                        }

                    }, false, pRequestTag);

            getUserRequest.setTag(pRequestTag);
            SWSdk.getDefault().getRequestQueue().add(getUserRequest);
        } else {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, wsError, pRequestTag);
            }
        }
    }

    /**
     * Play the track depending on the current quality (used in the WS play)
     *
     * @param pTrackId track id to play
     * @param result listener callback
     * @param optionalParams
     */
    protected static void play(String pTrackId, SWWebServiceResult<SWTrack> result, Object pRequestTag, String... optionalParams) {
        // Three-argument overload that forwards pWithToken as false, which in the method below is
        // the case that sets the token flag.
        play(pTrackId, result, pRequestTag, false, optionalParams);
    }

    /**
     * Play the track depending on the current quality (used in the WS play)
     *
     * @param pTrackId track id to play
     * @param listenerResponse listener callback
     * @param pRequestTag
     * @param pWithToken
     * @param optionalParams optional params (key1=value1;key2=value2), null for nothing
     */
    protected static void play(String pTrackId, final SWWebServiceResult<SWTrack> listenerResponse, final Object pRequestTag, boolean pWithToken, String... optionalParams) {
        if (SWUtils.isStringEmpty(pTrackId)) {
            SWError error = new SWError(SWError.Errors.MISSING_ARGUMENTS_CODE);
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, error, pRequestTag);
            }
            return;
        }
        // Playback always goes through the token check, so an unauthenticated user or an expired
        // token fails with SWError(10009) and no request is queued.
        SWError wsError = getWsBlockerError(true);
        if (wsError == null) {

            parseOptionalParams(optionalParams);

            String webService = SWConfigManager.getInstance().getEndpoint("play");

            // The track id fills the endpoint template, then the quality is added as a query
            // string: with a template "t/%s", id "42" and quality "q", the path becomes
            // "t/42?format=q", and getUrl then joins territory with '&' because a '?' is already
            // present.
            webService = String.format(webService, pTrackId);
            String playQuality = SWConfigManager.getInstance().getPlayQuality();
            if (playQuality != null) {
                webService = String.format("%s?format=%s", webService, playQuality);
            }

            // params for request
            final Bundle dataSpe = new Bundle();
            dataSpe.putString(SWRequestConfig.REQUEST_WS_BASE_URL, REQUEST_WS_PREFIX + getWsBaseURL());
            dataSpe.putString(SWRequestConfig.REQUEST_WS_PATH, webService);
            dataSpe.putInt(SWRequestConfig.REQUEST_WS_METHOD, Method.GET);

            // The token flag is set when pWithToken is false, which is the value the
            // three-argument overload passes.
            if (!pWithToken) {
                dataSpe.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);
            }
            final String url = getUrl(dataSpe);

            SWRequest<String> request = new SWRequest<String>(dataSpe.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, null, dataSpe,
                    new SWWebServiceResult<String>() {

                        @Override
                        public void onResponse(String result, String jsonResult, SWError error, Object pRequestTag) {
                            if (error != null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, jsonResult, error, pRequestTag);
                                }

                                return;
                            }

                            if (!SWUtils.isStringEmpty(result)) {
                                // The returned SWTrack is parsed from jsonResult and is not
                                // enriched with album data, unlike retrieveTrackMetadata.
                                SWTrack track = new SWTrack(jsonResult);
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(track, jsonResult, null, pRequestTag);
                                }

                            } else {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, jsonResult, null, pRequestTag);
                                }
                            }
                        }

                    }, false, pRequestTag);
            request.setTag(pRequestTag);
            SWSdk.getDefault().getRequestQueue().add(request);
        } else {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, wsError, pRequestTag);
            }
        }
    }

    /**
     * Fetches a track's metadata by id and then chains into retrieveAlbumMetadata, so the listener
     * receives the track with its album replaced by the full album object. Errors from either
     * request reach the listener with a null track.
     */
    protected static void retrieveTrackMetadata(long pTrackId, final SWWebServiceResult<SWTrack> listenerResponse, final Object pRequestTag, String... optionalParams) {
        getWsBlockerError(true);

        parseOptionalParams(optionalParams);

        String webService = SWConfigManager.getInstance().getEndpoint("getTrackMetadata");

        webService = String.format(webService, pTrackId);

        // params for request
        final Bundle dataSpe = new Bundle();
        dataSpe.putString(SWRequestConfig.REQUEST_WS_BASE_URL, REQUEST_WS_PREFIX + getWsBaseURL());
        dataSpe.putString(SWRequestConfig.REQUEST_WS_PATH, webService);
        dataSpe.putInt(SWRequestConfig.REQUEST_WS_METHOD, Method.GET);
        dataSpe.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);

        final String url = getUrl(dataSpe);

        SWRequest<String> request = new SWRequest<String>(dataSpe.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, null, dataSpe,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String result, String jsonResult, SWError error, Object pRequestTag) {
                        Log.d("Tamsel", "We hare just received track metadata");
                        if (error != null) {
                            Log.d("Tamsel", "ERROR while retrieving track metadata");
                            if (listenerResponse != null) {
                                listenerResponse.onResponse(null, jsonResult, error, pRequestTag);
                            }

                            return;
                        }
                        Log.d("Tamsel", "OK retrieving track metadata");

                        if (!SWUtils.isStringEmpty(result)) {
                            SWTrack track = new SWTrack(jsonResult);
                            // The listener is handed on instead of called here;
                            // retrieveAlbumMetadata decides when and with what it is invoked.
                            retrieveAlbumMetadata(track, listenerResponse, pRequestTag);

                        } else {
                            if (listenerResponse != null) {
                                listenerResponse.onResponse(null, jsonResult, null, pRequestTag);
                            }
                        }
                    }

                }, false, pRequestTag);
        request.setTag(pRequestTag);
        SWSdk.getDefault().getRequestQueue().add(request);
    }

    /**
     * Replaces a track's album with the full album fetched from the "getAlbumMetadata" endpoint. A
     * null track, album or album id is answered synchronously with the track unchanged, which
     * getTracks relies on when counting its answers.
     */
    protected static void retrieveAlbumMetadata(SWTrack trackToPlay, final SWWebServiceResult<SWTrack> listenerResponse, final Object pRequestTag) {
        // get album metadata
        if (trackToPlay == null || trackToPlay.album == null || trackToPlay.album.album_id == null) {
            if (listenerResponse != null) {
                listenerResponse.onResponse(trackToPlay, null, null, pRequestTag);
            }
            return;
        }
        String webService = SWConfigManager.getInstance().getEndpoint("getAlbumMetadata");

        webService = String.format(webService, trackToPlay.album.album_id);

        // params for request
        final Bundle dataSpe = new Bundle();
        dataSpe.putString(SWRequestConfig.REQUEST_WS_BASE_URL, REQUEST_WS_PREFIX + getWsBaseURL());
        dataSpe.putString(SWRequestConfig.REQUEST_WS_PATH, webService);
        dataSpe.putInt(SWRequestConfig.REQUEST_WS_METHOD, Method.GET);
        dataSpe.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);

        final String url = getUrl(dataSpe);

        SWRequest<String> request = new SWRequest<String>(dataSpe.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, null, dataSpe,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String result, String jsonResult, SWError error, Object pRequestTag) {
                        Log.d("Tamsel", "We hare just received ALBUM metadata");
                        if (error != null) {
                            Log.d("Tamsel", "ERROR while receiving ALBUM metadata");
                            // On failure the track is not returned; callers such as getTracks then
                            // keep their own copy of the track.
                            if (listenerResponse != null) {
                                listenerResponse.onResponse(null, jsonResult, error, pRequestTag);
                            }

                            return;
                        }
                        Log.d("Tamsel", "OK receiving ALBUM metadata with jsonResult:" + jsonResult);

                        if (!SWUtils.isStringEmpty(result)) {
                            SWAlbum album = new SWAlbum(jsonResult);

                            Log.d("Tamsel", "Creating Album from jsonResult, album:" + album);

                            // The album is assigned onto the object the caller passed in, so any
                            // list already holding that track sees the enriched album even before
                            // the listener runs.
                            trackToPlay.album = album;

                            if (listenerResponse != null) {
                                Log.d("Tamsel", "Sending track to play with updated album, trackToPlay:" + trackToPlay);
                                listenerResponse.onResponse(trackToPlay, jsonResult, null, pRequestTag);
                            }
                        } else {
                            // An empty album body still returns the track, with its original album
                            // left in place.
                            if (listenerResponse != null) {
                                listenerResponse.onResponse(trackToPlay, jsonResult, null, pRequestTag);
                            }
                        }
                    }

                }, false, pRequestTag);
        request.setTag(pRequestTag);
        SWSdk.getDefault().getRequestQueue().add(request);
    }

    /**
     * Get album
     *
     * @param id
     * @param listenerResponse
     * @param pRequestTag
     */
    protected static void getAlbumForOfflineSynchronization(final long id, final SWWebServiceResult<SWAlbum> listenerResponse, final Object pRequestTag) {
        // user connected ?
        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            // Two-step sync load: the album metadata first, then its full track list through
            // getTracks, with the tracks attached to the album before the listener is called. If
            // the first response body is empty the listener is never called.
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, new SWError(SWError.Errors.AUTHENTICATION_ERROR_CODE), pRequestTag);
            }
            return;
        }
        SWError wsError = getWsBlockerError(false);
        if (wsError == null) {
            // get WS
            String webService = SWConfigManager.getInstance().getEndpoint("getAlbumForOfflineSynchronization");
            webService = String.format(webService, id);

            // get WS datas
            final Bundle dataWS = new Bundle();
            dataWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, REQUEST_WS_PREFIX + getWsBaseURL());
            dataWS.putString(SWRequestConfig.REQUEST_WS_PATH, webService);
            dataWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Method.GET);
            // The metadata step uses the one-day album cache, while the track step below runs with
            // the synchronization tag and therefore bypasses the cache.
            dataWS.putInt(SWRequestConfig.REQUEST_WS_CACHE, SWCache.CACHE_DURATION_ALBUM);
            dataWS.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);

            SWRequest<String> request = new SWRequest<String>(dataWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), getUrl(dataWS), null, dataWS,
                    new SWWebServiceResult<String>() {

                        @Override
                        public void onResponse(String result, String jsonResult, SWError error, Object pRequestTag) {
                            if (error != null) {
                                if (listenerResponse != null) {
                                    listenerResponse.onResponse(null, jsonResult, error, pRequestTag);
                                }

                                return;
                            }

                            if (!SWUtils.isStringEmpty(result)) {
                                final SWAlbum album = new SWAlbum(jsonResult);
                                // get album tracks
                                String webService = SWConfigManager.getInstance().getEndpoint("getFullAlbumForOfflineSynchronization");
                                webService = String.format(webService, id);
                                // The second request is tagged "synchonizationForContent" instead
                                // of pRequestTag, so cancelling the caller's tag after the first
                                // step does not stop the track request.
                                getTracks(webService, new SWWebServiceResult<CopyOnWriteArrayList<SWTrack>>() {

                                    @Override
                                    public void onResponse(CopyOnWriteArrayList<SWTrack> pResult, String pJsonResult, SWError error, Object pRequestTag) {
                                        if (error != null) {
                                            if (listenerResponse != null) {
                                                listenerResponse.onResponse(null, pJsonResult, error, pRequestTag);
                                            }

                                            return;
                                        }
                                        // pResult is null when the track list body was empty, so
                                        // setTracks may receive null; the album is still delivered
                                        // with no error.
                                        album.setTracks(pResult);
                                        if (listenerResponse != null) {
                                            listenerResponse.onResponse(album, null, null, pRequestTag);
                                        }

                                    }
                                }, "synchonizationForContent");
                            }

                        }
                    }, false, pRequestTag);
            request.setTag(pRequestTag);
            SWSdk.getDefault().getRequestQueue().add(request);
        } else {
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, wsError, pRequestTag);
            }
        }
    }

    /**
     * Get tracklist
     *
     * @param id
     * @param pIsPersonalTracklist
     * @param listenerResponse
     */
    protected static void getTracklistForOfflineSynchronization(final long id, final boolean pIsPersonalTracklist, final SWWebServiceResult<SWTrackList> listenerResponse,
            final Object pRequestTag, String... options) {
        // user connected ?
        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            // Chooses the personal ("me") or public endpoints from pIsPersonalTracklist for both
            // steps. It skips getWsBlockerError, so only the authentication check guards it.
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, new SWError(SWError.Errors.AUTHENTICATION_ERROR_CODE), pRequestTag);
            }
            return;
        }

        String webService;
        // get WS
        webService = pIsPersonalTracklist ? SWConfigManager.getInstance().getEndpoint("meGetTracklistForOfflineSynchronization") : SWConfigManager.getInstance().getEndpoint(
                "getTracklistForOfflineSynchronization");
        // The same tracklist id fills both the metadata template and, later, the full-track
        // template.
        webService = String.format(webService, id);

        // get WS datas
        final Bundle dataWS = new Bundle();
        dataWS.putString(SWRequestConfig.REQUEST_WS_BASE_URL, REQUEST_WS_PREFIX + getWsBaseURL());
        dataWS.putString(SWRequestConfig.REQUEST_WS_PATH, webService);
        dataWS.putInt(SWRequestConfig.REQUEST_WS_METHOD, Method.GET);
        dataWS.putBoolean(SWRequestConfig.REQUEST_WS_TOKEN, true);
        final String url = getUrl(dataWS);
        Log.d("Tamsel", "getTracklistForOfflineSynchronization url:"+url);

        SWRequest<String> request = new SWRequest<String>(dataWS.getInt(SWRequestConfig.REQUEST_WS_METHOD), url, null, dataWS,
                new SWWebServiceResult<String>() {

                    @Override
                    public void onResponse(String result, String jsonResult, SWError error, Object pRequestTag) {
                        if (error != null) {
                            if (listenerResponse != null) {
                                listenerResponse.onResponse(null, jsonResult, error, pRequestTag);
                            }

                            return;
                        }

                        if (!SWUtils.isStringEmpty(result)) {
                            // The tracklist is parsed from jsonResult before the tracks are
                            // fetched, and is captured as final so the nested callback can attach
                            // tracks to it.
                            final SWTrackList playlist = new SWTrackList(jsonResult);
                            // get tracklist tracks
                            String webService = pIsPersonalTracklist ? SWConfigManager.getInstance().getEndpoint("meGetFullTracklistForOfflineSynchronization") : SWConfigManager.getInstance()
                                    .getEndpoint("getFullTracklistForOfflineSynchronization");
                            webService = String.format(webService, id);
                            // Using the synchronization tag makes getTracks skip the track cache
                            // so the offline copy reflects the server's current list.
                            getTracks(webService, new SWWebServiceResult<CopyOnWriteArrayList<SWTrack>>() {

                                @Override
                                public void onResponse(CopyOnWriteArrayList<SWTrack> pResult, String pJsonResult, SWError error, Object pRequestTag) {
                                    if (error != null) {
                                        if (listenerResponse != null) {
                                            listenerResponse.onResponse(null, pJsonResult, error, pRequestTag);
                                        }
                                        return;
                                    }
                                    // Any exception from setTracks or from the listener is only
                                    // logged in debug builds, so in that case the caller receives
                                    // no callback at all.
                                    try {
                                        playlist.setTracks(pResult);
                                        if (listenerResponse != null) {
                                            listenerResponse.onResponse(playlist, null, null, pRequestTag);
                                        }
                                    } catch (Exception e) {
                                        if (SWSdk.DEBUG) {
                                            SWLog.e(e.toString());
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            }, "synchonizationForContent");
                        } else {
                            if (listenerResponse != null) {
                                listenerResponse.onResponse(null, jsonResult, null, pRequestTag);
                            }
                            return;
                        }

                    }
                }, false, pRequestTag);
        request.setTag(pRequestTag);
        SWSdk.getDefault().getRequestQueue().add(request);
    }

    /**
     * Get favorites
     *
     * @param listenerResponse
     * @param pRequestTag
     */
    protected static void getFavoritesTracksForOfflineSynchronization(final SWWebServiceResult<SWFavoriteTracks> listenerResponse, final Object pRequestTag) {
        // user connected ?
        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            // Loads favorites for offline storage by reusing getTracks with the synchronization
            // tag, then builds SWFavoriteTracks from the raw JSON rather than from the
            // album-enriched track list.
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, new SWError(SWError.Errors.AUTHENTICATION_ERROR_CODE), pRequestTag);
            }
            return;
        }
        String webService = SWConfigManager.getInstance().getEndpoint("getFavoriteTracksForOfflineSynchronization");

        getTracks(webService, new SWWebServiceResult<CopyOnWriteArrayList<SWTrack>>() {

            @Override
            public void onResponse(CopyOnWriteArrayList<SWTrack> pResult, String pJsonResult, SWError error, Object pRequestTag) {
                if (error != null) {
                    if (listenerResponse != null) {
                        listenerResponse.onResponse(null, pJsonResult, error, pRequestTag);
                    }

                    return;
                }

                // pJsonResult is the raw response that getTracks forwards; an empty response makes
                // it null, the JSONObject constructor throws, and the exception is swallowed with
                // no callback.
                try {
                    JSONObject jsonObject = new JSONObject(pJsonResult);
                    // A reply without "items" produces no callback at all, not an empty result.
                    if (jsonObject.has("items")) {
                        SWFavoriteTracks tracks = new SWFavoriteTracks(pJsonResult);
                        if (listenerResponse != null) {
                            listenerResponse.onResponse(tracks, pJsonResult, null, pRequestTag);
                        }
                    }
                } catch (Exception e) {
                    if (SWSdk.DEBUG) {
                        SWLog.e(e.toString());
                        e.printStackTrace();
                    }
                }

            }
        }, "synchonizationForContent");
    }

    /**
     * Get top tracks
     *
     * @param pProjectId
     * @param listenerResponse
     * @param pRequestTag
     */
    protected static void getTopTracksForOfflineSynchronization(int pProjectId, final SWWebServiceResult<SWTopTracks> listenerResponse, final Object pRequestTag) {
        // user connected ?
        if (!SWOfflineManager.getDefault().isAuthenticated()) {
            // Loads top tracks for offline storage through getTracks, then builds SWTopTracks from
            // the response when it holds an "items" member.
            if (listenerResponse != null) {
                listenerResponse.onResponse(null, null, new SWError(SWError.Errors.AUTHENTICATION_ERROR_CODE), pRequestTag);
            }
            return;
        }
        String webService = SWConfigManager.getInstance().getEndpoint("getTopTracksForOfflineSynchronization");
        // Falls back to a built-in template when the configuration has none, so the call still
        // works against an incomplete config.
        webService = webService == null ? "top/tracks?project_id=%d" : webService;

        // Formatting with a fixed locale keeps the digit rendering independent of the device
        // locale; %d without a grouping flag prints plain digits, so 42 gives
        // "top/tracks?project_id=42" with the fallback template.
        getTracks(String.format(Locale.FRANCE, webService, pProjectId), new SWWebServiceResult<CopyOnWriteArrayList<SWTrack>>() {

            @Override
            public void onResponse(CopyOnWriteArrayList<SWTrack> pResult, String pJsonResult, SWError error, Object pRequestTag) {
                if (error != null) {
                    if (listenerResponse != null) {
                        listenerResponse.onResponse(null, pJsonResult, error, pRequestTag);
                    }

                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(pJsonResult);
                    if (jsonObject.has("items")) {
                        Log.d("GetTopTracks", pJsonResult);
                        SWTopTracks tracks = new SWTopTracks(jsonObject.toString());
                        if (listenerResponse != null) {
                            listenerResponse.onResponse(tracks, pJsonResult, null, pRequestTag);
                        }
                    }
                } catch (Exception e) {
                    if (SWSdk.DEBUG) {
                        SWLog.e(e.toString());
                        e.printStackTrace();
                    }
                }

            }
        }, "synchonizationForContent");
    }

    // ==============INTERNAL UTILS METHODS =================

    protected static Bundle parseOptionalParams(String... optionalParams) {

        // Reads only the first string and splits it on '=' and ';' into alternating keys and
        // values, so "a=1;b=2" becomes {a:"1", b:"2"} with each token trimmed. An odd token count
        // such as "a=1;b" throws NoSuchElementException on the missing value and the method
        // returns null.
        if (optionalParams != null && optionalParams.length > 0 && optionalParams[0] != "") {
            try {
                StringTokenizer t = new StringTokenizer(optionalParams[0], "=;");
                Bundle paramsBundle = new Bundle();
                while (t.hasMoreTokens()) {
                    paramsBundle.putString(t.nextToken().trim(), t.nextToken().trim());
                }
                return paramsBundle;
            } catch (NoSuchElementException e) {
                if (SWSdk.DEBUG) {
                    SWLog.e("error while parsing optional params for " + optionalParams[0]);
                }
            }
        }
        return null;
    }

    /**
     * Build the query string of the parameters
     *
     * @param pEncode URL encode
     * @param pParams parameters
     * @return
     * @throws UnsupportedEncodingException
     */
    protected static String getWebServiceParams(boolean pEncode, Bundle pParams) throws UnsupportedEncodingException {

        // Produces a query string without the leading '?': for {a:"1", b:"x y"} with encoding on,
        // the builder holds "&a=1&b=x+y" and the result is "a=1&b=x+y". Parameter order follows
        // the Bundle's key set iteration.
        if (pParams == null) {
            return "";
        }

        StringBuilder content = new StringBuilder();

        Object value = null;
        for (String key : pParams.keySet()) {
            value = pParams.get(key);

            // Null values and byte arrays have no text form for a query string, so they are left
            // out instead of appearing as "key=null" or an array reference.
            if (value == null || (value instanceof byte[])) {
                // skip
                continue;
            }
            // append param
            if (!pEncode) {
                // The entry under the key "bonus" is appended as its raw value with no '&' or
                // "key=", so it must already carry its own separators.
                if (key != "bonus") {
                    content.append("&").append(key).append("=").append(value.toString());
                } else {
                    content.append(value.toString());
                }
            } else {
                if (key != "bonus") {
                    content.append("&").append(key).append("=").append(URLEncoder.encode(value.toString(), CHARSET));
                } else {
                    content.append(value.toString());
                }
            }
        }

        String params = "";
        // substring(1) drops the '&' written before the first parameter; an empty builder yields
        // "" rather than throwing.
        if (content.length() != 0) {
            params = content.toString().substring(1);
        } else {
            params = "";
        }

        return params;
    }

    protected static String getUrl(Bundle pParams) {
        if (pParams == null || pParams.size() == 0) {
            return null;
        }
        StringBuilder url = new StringBuilder(pParams.getString(SWRequestConfig.REQUEST_WS_BASE_URL) + pParams.getString(SWRequestConfig.REQUEST_WS_PATH));

        // If the path already carries a query, as play's "?format=" does, the first added
        // parameter is joined with '&' instead of a second '?'.
        boolean addSplitter = url.toString().contains("?");

        if (sTerritory != null) {
            url.append(addSplitter ? '&' : '?');
            url.append("territory=");
            url.append(sTerritory);
            // After territory is written, any language parameter must be joined with '&', whether
            // or not the path had a query.
            addSplitter = true;
        }

        if (sLanguage != null) {
            url.append(addSplitter ? '&' : '?');
            url.append("language=");
            url.append(sLanguage);
        }

        return url.toString();

    }

    /**
     * Variant that adds unencoded extra parameters and, for requests carrying the token flag, the
     * access token as a user= parameter; it ignores territory and language.
     */
    protected static String getUrlWithParams(Bundle pParams, Bundle pDataSpe) {
        String wsUrl = null;
        try {
            // update URL
            if (pParams == null || pParams.size() == 0) {
                wsUrl = pDataSpe.getString(SWRequestConfig.REQUEST_WS_BASE_URL) + pDataSpe.getString(SWRequestConfig.REQUEST_WS_PATH);
            } else {
                wsUrl = pDataSpe.getString(SWRequestConfig.REQUEST_WS_BASE_URL) + pDataSpe.getString(SWRequestConfig.REQUEST_WS_PATH) + "?"
                        + getWebServiceParams(false, pParams);

            }
            // The token is appended only when the flag is present, a user is authenticated and
            // that user's access_token is non-empty; any one condition failing leaves the URL
            // without it.
            if (pDataSpe.containsKey(SWRequestConfig.REQUEST_WS_TOKEN)
                    && (SWOfflineManager.getDefault().isAuthenticated() && !SWUtils.isStringEmpty(SWOfflineManager.getDefault().getCurrentUser().access_token))) {
                wsUrl += (wsUrl.contains("?") ? "&" : "?") + "user=" + SWOfflineManager.getDefault().getCurrentUser().access_token;
            }
        } catch (UnsupportedEncodingException e) {
            if (SWSdk.DEBUG) {
                SWLog.e("ERROR URL WS TO CALL : " + e);
            }
        }

        return wsUrl;
    }

    /**
     * Cache key for a URL: its MD5 digest as 32 lowercase hex characters, taken from getMd5Hash.
     */
    protected static String getCacheWsUrlMD5(String url) throws UnsupportedEncodingException {
        return getMd5Hash(url);
    }

    protected static String getMd5Hash(String input) {

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            // getBytes uses the platform default charset, so the same URL has to be hashed on the
            // same platform setup to give the same key.
            byte[] messageDigest = md.digest(input.getBytes());

            // Create Hex String
            BigInteger number_bi = new BigInteger(1, messageDigest);
            // BigInteger with signum 1 treats the digest as unsigned, and toString(16) drops
            // leading zeros; a digest whose first byte is 0x0a prints 31 digits, and the loop
            // restores the width to 32 by prepending "0".
            String md5 = number_bi.toString(16);

            while (md5.length() < 32)
                md5 = "0" + md5;

            return md5;

        } catch (NoSuchAlgorithmException e) {
            // A null return means the MD5 algorithm is unavailable; callers get no key instead of
            // an exception.
            return null;
        }
    }

    /**
     * Return the current error initialized from the instance state
     *
     * @return SWError error
     */
    protected static SWError getWsBlockerError(boolean pCheckToken) {
        // Checks run in a fixed order and the first failure wins: not initialized gives
        // SWError(10000), an authenticated user with the force-offline flag gives SWError(10008),
        // and only then, when pCheckToken is true, a missing user or expired token gives
        // SWError(10009). null means the call may proceed.
        if (!getSdkInitialized()) {
            return new SWError(10000);
        }
        // force offline mode
        SWError error = null;
        // The force-offline check applies only to an authenticated user, and it takes precedence
        // over the token test, so a forced-offline user with an expired token gets SWError(10008).
        if (SWOfflineManager.getDefault().isAuthenticated() && SWOfflineManager.getDefault().getCurrentUser().getForceOffline()) {
            try {
                if (SWSdk.DEBUG) {
                    // Stack frame 3 is read to name the public method that asked for the check in
                    // the debug log; any failure while reading the stack is ignored so logging can
                    // never block the error path.
                    String tg = Thread.currentThread().getStackTrace()[3].getMethodName();
                    SWLog.w("[" + tg + "] - Current user is in force offline" + " mode. Call web services is not available");
                }
            } catch (Exception e) {
            }
            SWLog.e("FORCE_OFFLINE");
            error = new SWError(10008);
        }
        else if (pCheckToken && (!SWOfflineManager.getDefault().isAuthenticated() || isTokenExpired(SWOfflineManager.getDefault().getCurrentUser().access_token))) {
            SWLog.e("TOKEN EXPIRED");
            error = new SWError(10009);
        }
        return error;
    }

    protected static boolean isSubscriptionExpired(boolean pFireEvent) {
        // Compares the current user's subscription expiry date with the current time in whole
        // seconds; an unauthenticated user, a missing subscription or an empty date all count as
        // not expired.
        if (SWOfflineManager.getDefault().isAuthenticated() && SWOfflineManager.getDefault().getCurrentUser().subscription != null
                && !SWUtils.isStringEmpty(SWOfflineManager.getDefault().getCurrentUser().subscription.expiry_date)) {
            // 'Z' is quoted, so it is matched as a literal and the date is read in the device's
            // default time zone rather than as UTC.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            Date dateExpr = null;
            try {
                dateExpr = formatter.parse(SWOfflineManager.getDefault().getCurrentUser().subscription.expiry_date);
            } catch (Exception e) {
            }
            // When the first pattern fails, a second one without the trailing literal is tried. If
            // neither matches, dateExpr stays null and getTime below throws NullPointerException.
            if (dateExpr == null) {
                formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");
                try {
                    dateExpr = formatter.parse(SWOfflineManager.getDefault().getCurrentUser().subscription.expiry_date);
                } catch (Exception e) {
                }
            }
            long expirationDate = dateExpr.getTime() / 1000;
            long currentTimeStamp = System.currentTimeMillis() / 1000;
            // Strictly greater: a date equal to the current second still counts as valid, and the
            // event is fired only when the caller asks for it.
            if (currentTimeStamp > expirationDate) {
                if (pFireEvent) {
                    SWSdk.getDefault().fireTokenEvent(SWSdk.TOKEN_EVENT_TYPE.SUBSCRIPTION_EXPIRED);
                }
                return true;
            }
        }

        return false;
    }


    /**
     * Decodes the token's second dot-separated segment as JSON and compares its "exp" value, in
     * seconds, with the current time. optLong returns 0 when "exp" is missing or not numeric, so
     * such a token always counts as expired; for example exp 1000 against a current time of 2000
     * returns true.
     */
    public static boolean isTokenExpired(String pToken){
        String dataToDeserialize = pToken.split("\\.")[1];

        Log.d("Tamsel", "Login by token");

        byte[] bytesToDeserialize = dataToDeserialize.getBytes();

        // Invalid Base64 throws IllegalArgumentException here, before the try block, so it reaches
        // the caller instead of being turned into true; a null token throws NullPointerException
        // at split.
        byte[] decodeBytesToDeserialize = Base64.decode(bytesToDeserialize, Base64.DEFAULT);

        String jasonToDeserialize = null;
        long expirationDate = 0;
        long currentTimeStamp = 0;

        try {
            jasonToDeserialize = new String(decodeBytesToDeserialize, "UTF-8");

            JSONObject userdetails = new JSONObject(jasonToDeserialize);

            expirationDate = userdetails.optLong("exp");
            currentTimeStamp = System.currentTimeMillis()/1000;

        } catch (JSONException e) {
            e.printStackTrace();
            return true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return true;
        }
        if(currentTimeStamp > expirationDate){
            return true;
        }
        return false;
    }

    /**
     * Log the listener lost msg
     */
    protected static void logRefListenerLostMsg() {
        // Debug-only reminder that listeners might be collected if callers keep no reference to
        // them.
        if (SWSdk.DEBUG) {
            SWLog.e("The listener SWWebServiceResult may have been deleted by the GC, please keep a reference on it !");
        }
    }

    /**
     * Returns the same flag as isSdkInitialized; getWsBlockerError reads it through this method.
     */
    protected static boolean getSdkInitialized() {
        return sdkIsInitialized;
    }

    /**
     * Must be called with true before any request that consults getWsBlockerError; until then they
     * all fail with SWError(10000).
     */
    public static void setSdkInitialized(boolean sdkInitialized) {
        sdkIsInitialized = sdkInitialized;
    }

    public static boolean isSdkInitialized() {
        return sdkIsInitialized;
    }

    /**
     * Stores the language for getUrl and applies it as the app's resource locale, lower-cased; a
     * null language throws NullPointerException at toLowerCase after sLanguage has already been
     * set to null.
     */
    protected static void setLanguage(String pLanguage) {
        Log.d("Tamsel", "setLanguage:"+pLanguage);

        sLanguage = pLanguage;

        Resources res = SWSdk.getDefault().getContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // setLocale exists from API 17 (JELLY_BEAN_MR1); older releases only accept assignment to
        // the public locale field.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            conf.setLocale(new Locale(pLanguage.toLowerCase()));
        }
        else{
            conf.locale = new Locale(pLanguage.toLowerCase());
        }


        // updateConfiguration applies the changed locale to the shared Resources of the SDK's
        // context, so resource lookups through it switch language too.
        res.updateConfiguration(conf, dm);

    }

    /**
     * Stored for getUrl; null removes the territory parameter from all later URLs.
     */
    protected static void setTerritory(String pTerritory) {
        sTerritory = pTerritory;
    }

    /**
     * Records the project id and recomputes the login paths from SWConfigManager endpoints. With a
     * project id, the "projectLogin" template is formatted with it; if that template were
     * "p/%d/login", id 7 would give "p/7/login".
     */
    protected static void setProjectId(Long pProjectId) {
        sProjectId = pProjectId;
        SWConfigManager configManager = SWConfigManager.getInstance();

        if (pProjectId != null) {
            String projectIdPath = configManager.getEndpoint("projectLogin");
            Log.d("debug", "projectIdPath:"+projectIdPath);
            // The login path is formatted without a null check, so a missing "projectLogin"
            // endpoint makes String.format throw NullPointerException before the simple-auth path
            // is touched.
            sLoginPath = String.format(projectIdPath, pProjectId);
            projectIdPath = configManager.getEndpoint("projectSimpleAuth");
            // The simple-auth path is replaced only when its endpoint exists, otherwise the
            // earlier value is kept.
            if(projectIdPath != null){
                sSimpleAuthPath = String.format(projectIdPath, pProjectId);
            }


        } else {
            // Without a project id the generic "login" endpoint is used as is, so sLoginPath
            // becomes null if the configuration lacks it.
            sLoginPath = configManager.getEndpoint("login");
            String projectIdPath = configManager.getEndpoint("simpleAuth");
            if(projectIdPath != null){
                sSimpleAuthPath = projectIdPath;
            }

        }
    }

    public static Long getProjectId() {
        return sProjectId;
    }

    /**
     * Returns the host without its scheme; callers build full URLs by prefixing REQUEST_WS_PREFIX.
     */
    public static String getWsBaseURL() {
        return wsBaseURL;
    }

    protected static void setWsBaseURL(String pWsBaseURL) {
        Log.d("setWsBaseURL",pWsBaseURL);

        if (SWUtils.isStringEmpty(pWsBaseURL)) {
            wsBaseURL = "";
        } else if (pWsBaseURL.startsWith("http://")) {
            wsBaseURL = pWsBaseURL.substring("http://".length(), pWsBaseURL.length());
            REQUEST_WS_PREFIX = "http://";
        } else if (pWsBaseURL.startsWith("https://")) {
            wsBaseURL = pWsBaseURL.substring("https://".length(), pWsBaseURL.length());
        } else {
            wsBaseURL = pWsBaseURL;
        }
    }
}
