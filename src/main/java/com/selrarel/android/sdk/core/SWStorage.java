package com.selrarel.android.sdk.core;

import android.os.Environment;
import android.os.StatFs;

import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.tools.SWLog;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Decides where downloads fit. The checks return -1 for no space, 0 for external and 1 for
 * internal.
 */
public class SWStorage {

    /**
     * ------------------------------------------------------------------------
     * CONFIGURATION
     * ------------------------------------------------------------------------
     */

    public static final String SD_CARD = "sdCard";
    public static final String EXTERNAL_SD_CARD = "externalSdCard";

    // Cheat storage constant for choose between bitrate format
    private static final boolean CHEAT_STORAGE_AUTO_BLOCK = false;
    /**
     * Added, in MB, to every request only when CHEAT_STORAGE_AUTO_BLOCK is true, forcing the space
     * checks to fail for testing.
     */
    private static final int CHEAT_STORAGE_OFFSET = 10000;


    // Security offset for SDCARD
    private static final double spaceExternalOffsetSecurity = 20;
    /**
     * Extra MB that must stay free beyond the request when useOffset is true.
     */
    private static final double spaceInternalOffsetSecurity = 20;

    // Base size in MB counted per track for the offline formats
    private static final int nbMinForTrack = 5;

    // Weight in MB for a track with 128 Kb
    private static final double weightInMbForBitrate128 = 1;

    // Weight in MB for a track with 192 Kb
    private static final double weightInMbForBitrate192 = 1.4;

    // Weight in MB for a track with 256 Kb
    private static final double weightInMbForBitrate256 = 1.8;

    // Weight in MB for a track with 320 Kb
    private static final double weightInMbForBitrate320 = 2.2;

    /* -------------------------------------------------------------------------------------------------- */

    private static boolean isExternalStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
            return true;
        }
        return false;
    }

    /**
     * Check if the SD Card is available
     *
     * @return True Or False
     */
    private static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Check free space available with rounding to two digits after the comma.
     *
     * @return return the available memory of the internal storage in MB
     */
    private static double getAvailableInternalStorageMemory() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Multiplied as doubles so large block counts do not overflow int.
        double bytesAvailable = (double) stat.getFreeBlocks() * (double) stat.getBlockSize();
        // 1048576 bytes per MB. The result is rounded up to two decimals, e.g. 1234.561 becomes
        // 1234.57.
        double megAvailable = bytesAvailable / 1048576;
        double megRoundAvailable = roundAfterComma(megAvailable, 2);
        return megRoundAvailable;
    }

    /**
     * Check total space.
     *
     * @return return the total memory of the internal storage in MB
     */
    private static long getTotalInternalStorageMemory() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

        // Cast to long before multiplying: 4096-byte blocks times 1,000,000 blocks is
        // 4,096,000,000, which is past the int maximum.
        long bytesTotal = (long) stat.getBlockSize() * (long) stat.getBlockCount();
        return bytesTotal / 1048576;
    }

    /**
     * Check free space available with rounding to two digits after the comma.
     *
     * @return return the available memory of the external storage in MB
     */
    private static double getAvailableExternalStorageMemory() {

        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        double bytesAvailable = (double) stat.getFreeBlocks() * (double) stat.getBlockSize();
        double megAvailable = bytesAvailable / 1048576;
        double megRoundAvailable = roundAfterComma(megAvailable, 2);
        return megRoundAvailable;
    }

    /**
     * Check total space.
     *
     * @return return the total memory of the external storage in MB
     */
    private static long getTotalExternalStorageMemory() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long bytesTotal = (long) stat.getBlockSize() * (long) stat.getBlockCount();
        return bytesTotal / 1048576;
    }


    /**
     * Check space storage for a list of tracks
     *
     * @param list Track(s) to check space
     * @return -1 == no space, 0 = external, 1 = internal
     */
    public static int checkStorage(List<SWTrack> list, boolean useOffset) {

        // In MB. Only tracks with both offline and stream rights count: 5 MB
        // each for "low", 9 for "medium", 11 for "high". Any other format adds nothing. Example:
        // three "high" tracks need 33 MB.
        double totalSpaceForTracksInMb = 0;


        for (SWTrack track : list) {
            if (track.right_offline && track.right_stream) {
                if (SWOfflineManager.getDefault().getOfflineFormat().equalsIgnoreCase("low")) {
                    totalSpaceForTracksInMb += nbMinForTrack;
                }else if (SWOfflineManager.getDefault().getOfflineFormat().equalsIgnoreCase("medium")) {
                    totalSpaceForTracksInMb += nbMinForTrack + 4;
                }else if (SWOfflineManager.getDefault().getOfflineFormat().equalsIgnoreCase("high")) {
                    totalSpaceForTracksInMb += nbMinForTrack + 6;
                }


            }
        }

        // Truncates toward zero. The sums above are already whole numbers.
        totalSpaceForTracksInMb = (long) totalSpaceForTracksInMb;

        /** **** BLOCKING DOWNLOAD BY CHANGE FORMAT FOR TEST AUTO-BLOCK ***** **/
        if (CHEAT_STORAGE_AUTO_BLOCK) {
            totalSpaceForTracksInMb += CHEAT_STORAGE_OFFSET;
        }
        /** **** ****************************************************** ***** **/

        if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {

            /** We check if the ExternalStorage is free enough **/
            if (canSaveInExternalStorage(totalSpaceForTracksInMb, useOffset) != -1) {
                // External storage is tried first and internal is the fallback. When external is
                // missing or read-only, only internal is checked.
                return 0;
            } else if(canSaveInInternalStorage(totalSpaceForTracksInMb, useOffset) != -1){
                return 1;
            }

        } else {

            /** We check InternalStorage is enough free **/
            if (canSaveInInternalStorage(totalSpaceForTracksInMb, useOffset) != -1) {
                return 1;
            }
        }

        return -1;
    }

    /**
     * Allow to check space storage for a track
     *
     * @param track Track you want to check
     * @return -1 == no space, 0 = external, 1 = internal
     */
    public static int checkStorage(SWTrack track, boolean useOffset) {

        double totalSpaceForTrackInMb = 0;

        // Same per-track sizing as the list version.
        if (track.right_offline && track.right_stream) {
            if (SWOfflineManager.getDefault().getOfflineFormat().equalsIgnoreCase("low")) {
               totalSpaceForTrackInMb += nbMinForTrack;
            }else if (SWOfflineManager.getDefault().getOfflineFormat().equalsIgnoreCase("medium")) {
                totalSpaceForTrackInMb += nbMinForTrack + 4;
            }else if (SWOfflineManager.getDefault().getOfflineFormat().equalsIgnoreCase("high")) {
                totalSpaceForTrackInMb += nbMinForTrack + 6;
            }
        }

        totalSpaceForTrackInMb = (long) totalSpaceForTrackInMb;

        /** **** BLOCKING DOWNLOAD BY CHANGE FORMAT FOR TEST AUTO-BLOCK ***** **/
        if (CHEAT_STORAGE_AUTO_BLOCK) {
            totalSpaceForTrackInMb += CHEAT_STORAGE_OFFSET;
        }
        /** **** ****************************************************** ***** **/

        if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {

            /** We check if the ExternalStorage is free enough **/
            if (canSaveInExternalStorage(totalSpaceForTrackInMb, useOffset) != -1) {
                // Same external-then-internal order as the list version.
                return 0;
            } else if(canSaveInInternalStorage(totalSpaceForTrackInMb, useOffset) != -1){
                return 1;
            }

        } else {

            /** We check InternalStorage is enough free **/
            if (canSaveInInternalStorage(totalSpaceForTrackInMb, useOffset) != -1) {
                return 1;
            }
        }

        return -1;
    }

    /**
     * Allow to check space storage for a size in bytes
     *
     * @param spaceInByte Size in bytes you want to check
     * @return -1 == no space, 0 = external, 1 = internal
     */
    public static int checkStorage(double spaceInByte, boolean useOffset) {

        // Bytes are converted to MB and rounded up, e.g. 5,000,000 bytes becomes 4.77 MB.
        double totalSpaceForTrackInMb = convertBytesToMegaBytes(spaceInByte);

        /** **** BLOCKING DOWNLOAD BY CHANGE FORMAT FOR TEST AUTO-BLOCK ***** **/
        if (CHEAT_STORAGE_AUTO_BLOCK) {
            totalSpaceForTrackInMb += CHEAT_STORAGE_OFFSET;
        }
        /** **** ****************************************************** ***** **/

        if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {

            /** We check if the ExternalStorage is free enough **/
            if (canSaveInExternalStorage(totalSpaceForTrackInMb, useOffset) != -1) {
                return 0;
            } else if(canSaveInInternalStorage(totalSpaceForTrackInMb, useOffset) != -1){
                return 1;
            }

        } else {

            /** We check InternalStorage is enough free **/
            if (canSaveInInternalStorage(totalSpaceForTrackInMb, useOffset) != -1) {
                return 1;
            }
        }

        return -1;
    }

    /**
     * Allow to check space storage for a size in bytes, internal storage first
     *
     * @param spaceInByte Size in bytes you want to check
     * @return -1 == no space, 0 = external, 1 = internal
     */
    public static int canWriteInInternalStorage(double spaceInByte, boolean useOffset) {

        double totalSpaceForTrackInMb = convertBytesToMegaBytes(spaceInByte);

        /** **** BLOCKING DOWNLOAD BY CHANGE FORMAT FOR TEST AUTO-BLOCK ***** **/
        if (CHEAT_STORAGE_AUTO_BLOCK) {
            totalSpaceForTrackInMb += CHEAT_STORAGE_OFFSET;
        }
        /** **** ****************************************************** ***** **/

        if (canSaveInInternalStorage(totalSpaceForTrackInMb, useOffset) != -1) {
            // Unlike checkStorage, internal storage is tried first and external only when internal
            // lacks space.
            return 1;
        } else if (isExternalStorageAvailable() && !isExternalStorageReadOnly()){

            /** We check if the ExternalStorage is free enough **/
            if (canSaveInExternalStorage(totalSpaceForTrackInMb, useOffset) != -1) {
                return 0;
            } else if (canSaveInInternalStorage(totalSpaceForTrackInMb, useOffset) != -1) {
                return 1;
            }
        }

        return -1;
    }

    /**
     * Allow to convert Byte Size to Mb
     *
     * @param bytes Byte size to convert
     * @return return the size in MB
     */
    private static double convertBytesToMegaBytes(double bytes) {
        double megaBytes = bytes / 1048576;
        double roundedMegaBytesValue = roundAfterComma(megaBytes, 2);
        return roundedMegaBytesValue;
    }

    /**
     * Allow to round a double now many digits after comma
     *
     * @param doubleValue    Double to round
     * @param maxSizeOfComma number Digit for round
     * @return return the rounded value
     */
    private static double roundAfterComma(double doubleValue, int maxSizeOfComma) {
        // Math.ceil always rounds up, by at most 0.01 MB at two digits, e.g. 2.001 becomes 2.01.
        int factor = (int) Math.pow(10, maxSizeOfComma);
        double rounded = Math.ceil(doubleValue * factor) / factor;

        return rounded;
    }

    /**
     * Allow to check space storage for a size in the internal storage
     *
     * @param megaByte Size in MB to check
     * @return 1 if there is enough space, -1 otherwise
     */
    private static int canSaveInInternalStorage(double megaByte, boolean useOffset) {
        if (useOffset) {
            // The comparison is strict, so free space equal to the need is refused. With the
            // offset, a 100 MB request needs more than 120 MB free.
            if (getAvailableInternalStorageMemory() > (megaByte + spaceInternalOffsetSecurity)) {
                return 1;
            } else {
                return -1;
            }
        } else {
            if (getAvailableInternalStorageMemory() > megaByte) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    /**
     * Allow to check space storage for a size in the SDCard
     *
     * @param megaByte Size in MB to check
     * @return 0 if there is enough space, -1 otherwise
     */
    private static int canSaveInExternalStorage(double megaByte, boolean useOffset) {
        if (useOffset) {
            // Same rule as internal: strictly more than the request, plus 20 MB when useOffset is
            // true.
            if (getAvailableExternalStorageMemory() > (megaByte + spaceExternalOffsetSecurity)) {
                return 0;
            } else {
                return -1;
            }
        } else {
            if (getAvailableExternalStorageMemory() > megaByte) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    /*
     *   Allow to know if we can use the sdcard
     *   @return true or false
     */
    public static boolean isSdCardAvailable() {
        if (SWStorage.isExternalStorageAvailable()) {
            return true;
        } else {
            return false;
        }
    }




    /**
     * Allow to print storage Informations
     *
     */
    public static void getStorageInfos() {
        if (!isExternalStorageReadOnly() && isExternalStorageAvailable()) {
            if (SWSdk.DEBUG)
                SWLog.v("EXTERNAL STORAGE (0) :\n-> External storage available : " + SWStorage.getAvailableExternalStorageMemory() + " MB");
        } else {
            if (SWSdk.DEBUG)
                SWLog.w("External storage isn't available !");
        }

        if (SWSdk.DEBUG)
            SWLog.v("INTERNAL STORAGE (1) :\n-> Internal storage available : " + SWStorage.getAvailableInternalStorageMemory() + " MB");
    }

    /**
     * Check if the external storage is mounted, read-only or not.
     *
     * @return return true or false
     */
    public static boolean isAvailable() {
        String state = Environment.getExternalStorageState();

        // Unlike isWritable and isSdCardAvailable, a read-only mount also counts here.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Allow to get the path of external storage
     *
     * @return path of external storage
     */
    public static String getSdCardPath() {
        File path = Environment.getExternalStorageDirectory();
        // Slash-terminated so callers can append a file name directly.
        return path.getPath() + "/";
    }

    public static boolean isWritable() {

        String state = Environment.getExternalStorageState();

        boolean externalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageWriteable = true;
        }else{
            externalStorageWriteable = false;
        }

        return externalStorageWriteable;
    }

    /**
     * Allow to get the external storage
     *
     * @return a map with sorted storage tree S0 = ["sdCard"] S1 = ["externalSdCard"] etc ...
     */
    public static Map<String, File> getAllStorageLocations() {

        // Candidate mounts come from /proc/mounts and are kept only if vold.fstab also lists them.
        // /mnt/sdcard is seeded into both lists, so it always survives this filter.
        Map<String, File> map = new ConcurrentHashMap<String, File>(10);

        List<String> mMounts = new CopyOnWriteArrayList<String>();
        List<String> mVold = new CopyOnWriteArrayList<String>();

        mMounts.add("/mnt/sdcard");
        mVold.add("/mnt/sdcard");

        try {
            File mountFile = new File("/proc/mounts");
            if(mountFile.exists()){
                Scanner scanner = new Scanner(mountFile);
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    if (line.startsWith("/dev/block/vold/")){
                        String[] lineElements = line.split(" ");
                        // Fields are split on single spaces and field 1 is the mount point. A
                        // malformed line throws, which is caught below and ends the scan of the
                        // rest of the file.
                        String element = lineElements[1];

                        // don't add the default mount to the list as it's already added above
                        if (element.equals("/mnt/sdcard"))
                            continue;

                        mMounts.add(element);
                    }
                }
            }
        } catch (Exception e) {
            if (SWSdk.DEBUG)
                SWLog.e(e.toString());
        }

        try {
            File voldFile = new File("/system/etc/vold.fstab");
            if(voldFile.exists()) {
                Scanner scanner = new Scanner(voldFile);
                while(scanner.hasNext()){
                    String line = scanner.nextLine();
                    if(line.startsWith("dev_mount")) {
                        String[] lineElements = line.split(" ");
                        String element = lineElements[2];

                        // Text from the first ':' on is dropped, e.g. "/mnt/ext:opt" becomes
                        // "/mnt/ext".
                        if (element.contains(":"))
                            element = element.substring(0, element.indexOf(":"));

                        if (element.equals("/mnt/sdcard"))
                            continue;

                        mVold.add(element);
                    }
                }
            }
        } catch (Exception e) {
            if (SWSdk.DEBUG)
                SWLog.e(e.toString());
        }

        // i-- cancels the loop's increment after a removal so the element that shifted into slot i
        // is still checked.
        for (int i = 0; i < mMounts.size(); i++) {
            String mount = mMounts.get(i);
            if (!mVold.contains(mount))
                mMounts.remove(i--);
        }
        mVold.clear();

        List<String> mountHash = new CopyOnWriteArrayList<String>();

        for (String mount : mMounts) {
            File root = new File(mount);
            // Only existing, writable directories are kept. A signature of each entry's name hash
            // and length detects the same storage reached through two paths, and only the first
            // path is kept.
            if (root.exists() && root.isDirectory() && root.canWrite()) {
                File[] list = root.listFiles();
                String hash = "[";
                if (list != null) {
                    for (File f : list) {
                        hash += f.getName().hashCode() + ":" + f.length() + ", ";
                    }
                }
                hash += "]";
                if (!mountHash.contains(hash)) {
                    // Keys are "sdCard" for the first location, "externalSdCard" for the second,
                    // then "sdCard_2", "sdCard_3" and so on.
                    String key = SD_CARD + "_" + map.size();
                    if (map.size() == 0) {
                        key = SD_CARD; // We use the first result we find
                    } else if (map.size() == 1) {
                        key = EXTERNAL_SD_CARD; // We use the second result we find
                    }
                    mountHash.add(hash);
                    map.put(key, root);
                }
            }
        }

        mMounts.clear();

        if (map.isEmpty()) {
            // The map is never empty. It falls back to the default external storage directory.
            map.put(SD_CARD, Environment.getExternalStorageDirectory());
        }
        return map;
    }

}
