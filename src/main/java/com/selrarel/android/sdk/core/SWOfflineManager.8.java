package com.selrarel.android.sdk.core;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWMedia;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.tools.SWLog;
import com.selrarel.android.sdk.tools.SWModelUtils;
import com.selrarel.android.sdk.tools.SWUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Manages the tracks download (from Tracklist, Top Tracks, Favorite Tracks, Album,...)
 */
public class SWOfflineManager {

    /**
     * Status of a media download
     */
    public enum DOWNLOAD_STATUS {
        DOWNLOAD_STARTED,
        DOWNLOAD_IDLE,
        DOWNLOAD_SUCCESS,
        DOWNLOAD_NETWORK_LOST,
        DOWNLOAD_STOPPED_IN_PROGRESS,
        DOWNLOAD_STORAGE_NOT_ENOUGH_SPACE,
        DOWNLOAD_WS_ERROR,
        DOWNLOAD_IO_ERROR,
        DOWNLOAD_BAD_SYNCHRONIZATION,
        DOWNLOAD_DOWNLOADING,
        /** When downloading is finished with success (without error) */
        DOWNLOAD_FINISHED_WITH_SUCCESS,
        /** When downloading is finished with some errors */
        DOWNLOAD_FINISHED_WITH_ERRORS,
        /** When matching content is already available offline */
        DOWNLOAD_ALREADY_OFFLINE
    }

    /**
     * Constants of the download module (folder, content types, network and storage types)
     */
    public interface SWDownload {
        //Name of the folder that will contain the downloaded files
        String DOWNLOAD_FOLDER_NAME = "fr_selrarel_download_sdk";

        //Types of cached content
        String DOWNLOAD_REF_TRACKLIST = "TRACKLIST";
        /**
         * Reference strings naming the kind of content a downloaded track belongs to.
         */
        String DOWNLOAD_REF_TOP_TRACKS = "TOP_TRACKS";
        String DOWNLOAD_REF_FAVORITE_TRACKS = "FAVORITE_TRACKS";
        String DOWNLOAD_REF_ALBUM = "ALBUM";
        String DOWNLOAD_REF_CACHED_CONTENT = "CACHED_CONTENT";

        /**
         * Network connection kinds, as plain int codes.
         */
        int NETWORK_NO_CONNECTION = 0;
        int NETWORK_WIFI_CONNECTION = 1;
        int NETWORK_MOBILE_CONNECTION = 2;

        /**
         * A -1 sentinel, compared with the result of checkStorageAvailableBeforeDownload. 0 and 1
         * select where files are written.
         */
        int STORAGE_NOT_ENOUGH_SPACE = -1;
        int STORAGE_EXTERNAL = 0;
        int STORAGE_INTERNAL = 1;
    }

    /**
     * AsyncTask class used to download a track from its stream URL into a temp file,
     * which is then encrypted into the final file
     */
    private class SWTrackDownloadTask extends AsyncTask<String, Object, DOWNLOAD_STATUS> {

        /**
         * Takes the stream URL as its only parameter. It returns a status that onPostExecute maps
         * to events and, on success, to encryption.
         */
        @Override
        protected DOWNLOAD_STATUS doInBackground(String... param) {
            // A task cancelled before it starts returns null. AsyncTask then calls onCancelled
            // instead of onPostExecute, so the switch there never sees null.
            if (isCancelled())
                return null;

            int count;
            String webStreamUrl = param[0];

            // Save the file content without encryption first
            if (!mHasBeenDestroyed) {
                if (canSynchronize()) {
                    try {
                        // Random generated name of the encrypted file
                        String tempCipherFileName = UUID.randomUUID().toString();

                        URL url = new URL(webStreamUrl);

                        // This setting is static and applies to every HttpURLConnection in the
                        // process, not only this one.
                        HttpURLConnection.setFollowRedirects(true);

                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        // Both timeouts are 5 * 60 * 1000 = 300000 ms.
                        conn.setConnectTimeout(5 * 60 * 1000); // 5 mins
                        conn.setReadTimeout(5 * 60 * 1000); // 5 mins

                        // getResponseCode sends the request. The content length read next comes
                        // from that same response.
                        Log.d("Marlow", "conn responseCode:" + conn.getResponseCode());

                        // Get file size from the connection
                        mFileLength = conn.getContentLength();

                        // File folder
                        File folder = null;

                        switch (SWStorage.canWriteInInternalStorage(mFileLength, false)) {
                            case SWDownload.STORAGE_EXTERNAL:

                                // Temp file in SDCard
                                mDecryptedFile = new File(SWSdk.getDefault().getContext().getExternalFilesDir(SWDownload.DOWNLOAD_FOLDER_NAME) + "/000ey7tn4fc");

                                break;
                            case SWDownload.STORAGE_INTERNAL:

                                //Create the temp directory
                                folder = SWSdk.getDefault().getContext().getFilesDir();

                                if (!folder.exists() || folder == null)
                                    folder.mkdir();

                                // Temp file in internal memory
                                mDecryptedFile = new File(folder, "000ey7tn4fc");

                                break;
                        }

                        OutputStream output = new FileOutputStream(mDecryptedFile);

                        // Storage is checked before the network stream is read. On failure,
                        // onPostExecute stops the whole download.
                        if (checkStorageAvailableBeforeDownload() == SWDownload.STORAGE_NOT_ENOUGH_SPACE) {
                            return DOWNLOAD_STATUS.DOWNLOAD_STORAGE_NOT_ENOUGH_SPACE;
                        }

                        InputStream input = conn.getInputStream();

                        // Buffer used to download the file bytes by packets
                        byte data[] = new byte[4096];
                        long total = 0;

                        mHasDownloadedFileBeforeEncryption = false;

                        try {
                            while ((count = input.read(data, 0, 4096)) != -1) {

                                //Stop if the download has been canceled
                                if (mHasBeenDestroyed) {
                                    // Cancellation is checked once per 4096-byte block. The
                                    // partial temp file is closed but kept, and the track ends
                                    // with error code 10005.
                                    SWLog.e("The download track has been canceled !");
                                    output.close();

                                    mLastErrorDownloadTrack = new SWError(10005);

                                    return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
                                }

                                // Download file bytes
                                output.write(data, 0, count);

                                total += count;

                                //Progress handling
                                if (mInitialSizeOfDownloadingQueue > 0) {
                                    // Worked example: 2048 of 8192 bytes gives 2048 * 100 / 8192 =
                                    // 25. total is a long, so total * 100 cannot overflow for
                                    // large files.
                                    mProgressTrack = (int) (total * 100 / mFileLength);

                                    // This counts the tracks already taken off the queue. The
                                    // minus one leaves out the track now downloading, and the
                                    // count is clamped at 0 when the queue is longer than its
                                    // initial size.
                                    int toto = mInitialSizeOfDownloadingQueue - mTracksToDownloadQueue.size();
                                    toto--;
                                    if (toto < 0) toto = 0;

                                    // Whole-content percent is finished tracks plus the current
                                    // track's share. With 4 tracks, 1 left in the queue and this
                                    // track at 50%, toto = 4 - 1 - 1 = 2, so (2 * 100 + 50) / 4 =
                                    // 62.
                                    mProgressContent = (toto * 100 + mProgressTrack) / mInitialSizeOfDownloadingQueue;

                                    //Dispatch Progress
                                    publishProgress(mCurrentDownloadTrack, mCurrentDownloadContent, mProgressTrack, mProgressContent);
                                }
                            }

                            output.close();
                            // Set only after the whole stream has been read and the temp file
                            // closed.
                            mHasDownloadedFileBeforeEncryption = true;

                            // Download the album cover if it is not available offline yet
                            if (mCurrentDownloadTrack != null && !isCoverOffline(mCurrentDownloadTrack.album.album_id, SWAlbum.class))
                                downloadCoverForMediaInOffline(mCurrentDownloadTrack);

                            // Prepare the file that will receive the encrypted bytes
                            switch (mStoragePathToDownloadTrack) {
                                case SWDownload.STORAGE_EXTERNAL:
                                    mEncryptedFile = new File(SWSdk.getDefault().getContext().getExternalFilesDir(SWDownload.DOWNLOAD_FOLDER_NAME) + "/" + tempCipherFileName);
                                    mEncryptedFileOutputStream = new FileOutputStream(mEncryptedFile);
                                    break;
                                case SWDownload.STORAGE_INTERNAL:
                                    File filesDir = SWSdk.getDefault().getContext().getFilesDir();

                                    if (!filesDir.exists() || filesDir == null)
                                        filesDir.mkdir();

                                    mEncryptedFile = new File(filesDir, tempCipherFileName);
                                    // openFileOutput only accepts a plain file name inside the files directory
                                    mEncryptedFileOutputStream = SWSdk.getDefault().getContext().openFileOutput(mEncryptedFile.getName(), 0);
                                    break;
                            }
                        } catch (FileNotFoundException e) {
                            mLastErrorDownloadTrack = new SWError(e);
                            return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
                        } catch (UnknownHostException e) {
                            mLastErrorDownloadTrack = new SWError(e);
                            return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
                        } catch (SocketException e) {
                            // A SocketException sets no mLastErrorDownloadTrack. It maps to
                            // DOWNLOAD_NETWORK_LOST, which aborts the current content in
                            // onPostExecute.
                            return DOWNLOAD_STATUS.DOWNLOAD_NETWORK_LOST;
                        } catch (Exception e) {
                            mLastErrorDownloadTrack = new SWError(e);
                            return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
                        }finally {
                            // Closing an already closed FileOutputStream has no effect, so the
                            // close after the loop is harmless.
                            output.close();
                        }

                    } catch (FileNotFoundException e) {
                        mLastErrorDownloadTrack = new SWError(e);
                        return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
                    } catch (UnknownHostException e) {
                        mLastErrorDownloadTrack = new SWError(e);
                        return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
                    } catch (SocketException e) {
                        return DOWNLOAD_STATUS.DOWNLOAD_NETWORK_LOST;
                    } catch (Exception e) {
                        mLastErrorDownloadTrack = new SWError(e);
                        return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
                    }
                } else {
                    return DOWNLOAD_STATUS.DOWNLOAD_BAD_SYNCHRONIZATION;
                }

                // Both branches report DOWNLOAD_SUCCESS. Cancellation after the bytes are read is
                // handled by the mHasBeenDestroyed checks in the encryption thread.
                if (!mHasBeenDestroyed) {
                    return DOWNLOAD_STATUS.DOWNLOAD_SUCCESS;
                } else {
                    SWLog.e("The download has been cancelled, so don't need to do encryption");

                    //The download has been cancelled, so delete the file
                    deleteTempFile(mDecryptedFile);

                    return DOWNLOAD_STATUS.DOWNLOAD_SUCCESS;
                }
            } else {
                SWLog.e("DL HAS BEEN CANCELED BEFORE DOWNLOADING FILE BYTES !!!!");
                return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Initialize main looper handler
            if (mHandler == null)
                mHandler = new Handler(Looper.getMainLooper());
        }

        /**
         * Method that receives the progress update (sent by the "this.publishProgress(....)" calls)
         *
         * @param progressDownload the progress : [0] the current SWTrack to download, [1] the current SWContent related, [2] the percent progress of the current SWTrack to download, [3] the percent progress of the SWContent to download
         */
        @Override
        protected void onProgressUpdate(final Object... progressDownload) {
            // This already runs on the UI thread. Posting defers the work to a later turn of the
            // main message loop.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int progressTrack = 0;
                        int progressContent = 0;
                        // publishProgress always sends four values: track, content, track percent
                        // and content percent. The casts below unbox the Integers made when the
                        // ints were passed.
                        if (progressDownload != null && progressDownload.length > 3) {
                            progressTrack = (int) progressDownload[2];
                            progressContent = (int) progressDownload[3];
                        }

                        // Logs only at 0, 25, 50, 75 and 100 percent, and each value once, since
                        // mLastTrackProgress holds the last value logged.
                        if (SWSdk.DEBUG && mCurrentDownloadTrack != null && mLastTrackProgress != progressTrack && (progressTrack % 25 == 0)) {
                            mLastTrackProgress = progressTrack;

                            if (mCurrentDownloadContent != null && mCurrentDownloadContent instanceof SWCachedContent) {
                                String downloadType = "";
                                if (((SWCachedContent) mCurrentDownloadContent).isTemporaryCached)
                                    downloadType = "temporaire";
                                else if (!((SWCachedContent) mCurrentDownloadContent).isTemporaryCached)
                                    downloadType = "permanent";

                                SWLog.v("Download in progress : \"" + mCurrentDownloadTrack.title + "\" (content " + downloadType + " : " + ((SWCachedContent) mCurrentDownloadContent).getServiceId() + ") : " + progressTrack + "%");
                            }
                        }
                    }
                });
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            Log.d("Marlow", "ReactDownloadEvent TRACK CANCELLED");
        }

        @Override
        protected void onPostExecute(DOWNLOAD_STATUS result) {
            // DOWNLOAD_IDLE and DOWNLOAD_WS_ERROR only mark the content as failed. No event is
            // sent and nothing is aborted.
            switch (result) {
                case DOWNLOAD_NETWORK_LOST:
                    mCurrentContentDownloadFailed = true;
                    try {
                        // If the current content is not an SWMedia, the cast throws and the
                        // previous failed reference is kept.
                        mCurrentContentFailedReference = (SWMedia) mCurrentDownloadContent;
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }

                    //Abort current download content when the exception is raised (if current content is multi-tracks)
                    abortCurrentDownloadingContent(result);

                    break;
                case DOWNLOAD_IDLE:
                case DOWNLOAD_WS_ERROR:
                    mCurrentContentDownloadFailed = true;
                    try {
                        mCurrentContentFailedReference = (SWMedia) mCurrentDownloadContent;
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }

                    break;
                case DOWNLOAD_IO_ERROR:
                    mCurrentContentDownloadFailed = true;
                    try {
                        mCurrentContentFailedReference = (SWMedia) mCurrentDownloadContent;
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }

                    sendDownloadError(mLastErrorDownloadTrack, DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR);

                    fireReactDownloadEvent("DOWNLOAD_TRACK", "DOWNLOAD_FAILED", mCurrentDownloadTrack);

                    break;
                case DOWNLOAD_BAD_SYNCHRONIZATION:
                    mCurrentContentDownloadFailed = true;
                    try {
                        mCurrentContentFailedReference = (SWMedia) mCurrentDownloadContent;
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }

                    abortCurrentDownloadingContent(result);

                    break;
                case DOWNLOAD_STORAGE_NOT_ENOUGH_SPACE:
                    SWLog.e("ERROR DOWNLOAD CONTENT, NOT ENOUGH SPACE");
                    final SWError storageError = new SWError(10003);
                    // new Handler() binds to the looper of the thread running onPostExecute, which
                    // is the main thread. The error event runs after stopDownload(false) below,
                    // because it is posted.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            fireDownloadErrorEvent(storageError, mCurrentDownloadTrack, mCurrentDownloadContent, mLastDownloadStatus);
                        }
                    });

                    stopDownload(false);
                    break;
                case DOWNLOAD_SUCCESS:
                    // A canceled content suppresses the success events, but encryption of the
                    // downloaded bytes still starts.
                    if (!contentDownloadHasBeenCanceled) {
                        fireDownloadTrackEvent(mCurrentDownloadTrack, mCurrentDownloadContent, DOWNLOAD_STATUS.DOWNLOAD_FINISHED_WITH_SUCCESS);
                        fireReactDownloadEvent("DOWNLOAD_TRACK", "DOWNLOAD_FINISHED", mCurrentDownloadTrack);
                    }

                    if (SWSdk.DEBUG)
                        SWLog.i("SUCCESS DOWNLOAD FILE, NOW GO TO ENCRYPT");

                    // Encryption runs on its own thread to keep the main thread free, since
                    // onPostExecute runs there.
                    Thread encryptThread = new Thread(new Runnable() {

                        byte[] encryptionBuffer;

                        @Override
                        public void run() {
                            final String fileName = mEncryptedFile.getAbsolutePath();

                            try {
                                mBytesDownloaded = new FileInputStream(mDecryptedFile);

                                mStartTimeEncryption = System.currentTimeMillis();

                                //Buffer that stores the bytes to encrypt
                                encryptionBuffer = new byte[10000];

                                //Encryption execution
                                int cursor = 0;
                                // cursor counts reads, not bytes, and is passed to the encrypter
                                // as the block index. Reading 25000 bytes gives blocks 0, 1 and 2
                                // (10000, 10000 and 5000 bytes).
                                while (true) {
                                    if (mHasBeenDestroyed) {
                                        mErrorWhileDownloadContent = true;
                                        SWLog.e("Encryption aborted !");
                                        break;
                                    }

                                    int i = mBytesDownloaded.read(encryptionBuffer, 0, encryptionBuffer.length);

                                    if (i != -1) {
                                        //Encrypt the block in place
                                        mAESCrypter.encrypt(cursor, encryptionBuffer, 0, i);

                                        cursor++;

                                        mEncryptedFileOutputStream.write(encryptionBuffer, 0, i);
                                    }

                                    if (i == -1) {
                                        break;
                                    }
                                }

                                mEncryptedFileOutputStream.close();

                                if (SWSdk.DEBUG) {
                                    long encryptDiff = System.currentTimeMillis() - mStartTimeEncryption;
                                    SWLog.bench("TIME ENCRYPTION EXECUTION : " + encryptDiff + " ms");
                                }

                                // Log encrypted file for the track to download
                                if (SWSdk.DEBUG && mCurrentDownloadTrack != null)
                                    SWLog.i("==> DOWNLOAD TRACK RESULT (" + (mTracksToDownloadQueue.size() + 1) + "/" + mInitialSizeOfDownloadingQueue + ") : " + fileName + " for " + mCurrentDownloadTrack.toString());

                                if (fileName == null) {
                                    mErrorWhileDownloadContent = true;

                                    switch (mLastDownloadStatus) {
                                        case DOWNLOAD_NETWORK_LOST:
                                        case DOWNLOAD_STORAGE_NOT_ENOUGH_SPACE:
                                        case DOWNLOAD_BAD_SYNCHRONIZATION:
                                            abortCurrentDownloadingContent(mLastDownloadStatus);
                                            return;
                                    }

                                } else {
                                    // After a destroy, the encrypted file just written is deleted,
                                    // and the return below skips saving the track.
                                    if (mHasBeenDestroyed) {
                                        //Delete if a file exist from the last track treated (mid-downloading file)
                                        File encryptionFile = new File(fileName);
                                        if (encryptionFile.exists()) {
                                            encryptionFile.delete();
                                            if (SWSdk.DEBUG)
                                                SWLog.i("!!!!!!!!!!!! The last track file written has been deleted !");
                                        }
                                    }
                                }

                                if (mHasBeenDestroyed)
                                    return;

                                if (SWUtils.isStringEmpty(fileName))
                                    return;


                                // The content type and id are stored with the track so it can be
                                // linked back to its content.
                                String downloadRefFile = SWModelUtils.getSWDownloadType(mCurrentDownloadContent);

                                long serviceId = SWModelUtils.getContentId(mCurrentDownloadContent);

                                //Save the downloaded track
                                if (mCurrentDownloadTrack != null)
                                    saveDownloadedTrack(String.valueOf(mCurrentDownloadTrack.track_id), fileName, mCurrentDownloadTrack, downloadRefFile, serviceId);

                                //Save the access on SD Card for user (in Android/data folder)
                                if (mStoragePathToDownloadTrack == SWDownload.STORAGE_EXTERNAL) {
                                    saveAccessToSdCardForUser();
                                }

                                //Track download and encryption are finished
                                mDownloadTrackFinished = true;

                                if (mBytesDownloaded != null) {
                                    try {
                                        mBytesDownloaded.close();
                                    } catch (IOException e) {
                                        SWLog.e(e.toString());
                                    }
                                }

                                //Delete the unencrypted temp file
                                if (mDecryptedFile != null) {
                                    mDecryptedFile.delete();
                                }
                            } catch (IOException e) {
                                // On an IOException the thread returns without deleting either
                                // file or setting mDownloadTrackFinished.
                                if (SWSdk.DEBUG) {
                                    SWLog.e("Encrypt thread error : " + e);
                                    e.printStackTrace();
                                }
                                return;
                            }

                            // Closed again on the success path as well; a second close is
                            // harmless.
                            if (mEncryptedFileOutputStream != null) {
                                try {
                                    mEncryptedFileOutputStream.close();
                                } catch (IOException e) {
                                    // Error closing the encrypted file stream
                                }
                            }
                        }
                    });

                    encryptThread.setPriority(Thread.MAX_PRIORITY);

                    encryptThread.setName("encryptThread");
                    encryptThread.start();
                    break;
            }
        }
    }

    /**
     * Possible status for delete download cache for a cached content
     */
    public enum REMOVE_STATUS {
        REMOVE_STARTED,
        REMOVE_FINISHED
    }

    /**
     * Possible status for purging the download cache
     */
    public enum PURGE_STATUS {
        PURGE_STARTED,
        PURGE_FINISHED,
        PURGE_FAILED
    }

    /**
     * The Handler bound to the looper of the main thread
     */
    private Handler mHandler;

    /**
     * Encrypter / Decrypter
     */
    private AESCrypter mAESCrypter;

    private boolean mHasDownloadedFileBeforeEncryption = false;

    /**
     * Start time of the encryption
     */
    private long mStartTimeEncryption;

    /**
     * Starts at -1 so that the first 0% progress is logged.
     */
    private int mLastTrackProgress = -1;

    private SWTrack mCurrentDownloadTrack;
    @NonNull
    private LinkedBlockingDeque<SWTrack> mTracksToDownloadQueue;
    /**
     * Percent of the current track, from 0 to 100.
     */
    private int mProgressTrack;
    /**
     * Percent of the whole content, counting finished tracks.
     */
    private int mProgressContent;
    File mDecryptedFile;
    private boolean mDownloadTrackFinished;
    private int mFileLength;
    private Object mCurrentDownloadContent;
    private FileInputStream mBytesDownloaded = null;
    private FileOutputStream mEncryptedFileOutputStream;
    /**
     * Queue length when the content download started, used as the progress denominator.
     */
    private int mInitialSizeOfDownloadingQueue;
    private int mStoragePathToDownloadTrack;
    private File mEncryptedFile;
    private com.selrarel.android.sdk.data.SWError mLastErrorDownloadTrack;
    public boolean mErrorWhileDownloadContent;
    private SWOfflineManager.DOWNLOAD_STATUS mLastDownloadStatus;
    private AsyncTask SWTrackDownloadTask;
    private boolean mHasBeenDestroyed;
    private Boolean contentDownloadHasBeenCanceled;
    private Boolean mCurrentContentDownloadFailed;
    private SWMedia mCurrentContentFailedReference;

}
