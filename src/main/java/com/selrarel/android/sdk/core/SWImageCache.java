/*
 * Supplies bitmaps to Volley's ImageLoader from two cache levels: a memory LRU keyed by URL and
 * sized to an eighth of the heap, and an optional disk LRU that only exists once initRomCache has
 * run. It also loads covers into ImageViews, through the loader for http names and by decoding a
 * local file for any other name. getBitmap checks memory first and then disk, copying disk hits
 * into memory; putBitmap writes to both. Pending loader requests are tracked by ImageView hash
 * code, so loading a new cover into a view cancels that view's previous request, and
 * SwImageListener removes the entry once a response or error arrives.
 */
package com.selrarel.android.sdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.jakewharton.disklrucache.DiskLruCache;
import com.selrarel.android.sdk.tools.SWLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;

public class SWImageCache implements ImageLoader.ImageCache {

	/**
	 * Byte budget for RamImageCache, measured the same way as its sizeOf; for example a 256 MB
	 * heap limit gives 32 MB.
	 */
	private static final int DEFAULT_CACHE_SIZE = (int) Runtime.getRuntime().maxMemory() / 8;
	private static final String prefixHttp = "http";
	private static SWImageCache _instance = null;

	/**
	 * Static, so every instance shares one loader, and only the first instance constructed is
	 * registered as its cache.
	 */
	private static ImageLoader imgLoader = null;
	private DiskImageCache diskCache;
	private RamImageCache ramCache;
	/**
	 * Maps an ImageView's hash code to the loader request still running for it, so a later load
	 * into the same view can cancel it.
	 */
	private ConcurrentHashMap<Integer, ImageLoader.ImageContainer> imageViewQueries = new ConcurrentHashMap<>(30);
	private Handler handler;

	public SWImageCache() {
		ramCache = new RamImageCache();
		// The first instance needs SWSdk.getDefault() to already provide a request queue.
		if (imgLoader == null) {
			imgLoader = new ImageLoader(SWSdk.getDefault().getRequestQueue(), this);
		}
	}

	public static SWImageCache getDefault() {
		if (_instance == null) {
			_instance = new SWImageCache();
		}
		return _instance;
	}

	/**
	 * Until this runs, diskCache is null and getBitmap and putBitmap work from memory only.
	 */
	protected void initRomCache(final Context context) {
        diskCache = new DiskImageCache(context);
    }

	protected ImageLoader getImgLoader() {
		return imgLoader;
	}

	/**
	 * Delegates to the full overload with RGB_565, so local files decode at two bytes per pixel.
	 */
	public void loadImageView(final ImageView imageView, final String coverName,
			final int width, final int height,
			final int defaultImageResourceId, final ImageLoader.ImageListener listener) {

		loadImageView(imageView, coverName, width, height,
				defaultImageResourceId, Bitmap.Config.RGB_565, listener);
	}

	/**
	 * Hex MD5 of the name, left-padded with zeros to 32 characters; a digest whose top byte is
	 * 0x0f yields 31 hex digits, so one zero is added. DiskImageCache uses this as its entry key.
	 * Returns null if MD5 is unavailable.
	 */
	public String getTrackCoverNameMD5(final String coverName) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] md5bytes = md5.digest(coverName.getBytes());
			String bi = new BigInteger(1, md5bytes).toString(16);
			while (bi.length() < 32) {
				bi = "0" + bi;
			}
			return bi;
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/**
	 * Same digest written in base 32; 128 bits need at most 26 such digits, so the loop always
	 * pads the result to 32 characters.
	 */
	public String getTracklistCoverNameMD5(final String coverName) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] md5bytes = md5.digest(coverName.getBytes());
			String bi = new BigInteger(1, md5bytes).toString(32);
			while (bi.length() < 32) {
				bi = "0" + bi;
			}
			return bi;
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/**
	 * Same digest in base 18; 128 bits need at most 31 base-18 digits, so this result is also
	 * padded to 32 characters.
	 */
	public String getAlbumCoverNameMD5(final String coverName) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] md5bytes = md5.digest(coverName.getBytes());
			String bi = new BigInteger(1, md5bytes).toString(18);
			while (bi.length() < 32) {
				bi = "0" + bi;
			}
			return bi;
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/**
	 * Get value from cache without downloading
	 */
	@Override
	public Bitmap getBitmap(final String url) {
		// Memory is checked first; a disk hit is copied into memory so the next lookup skips
		// decoding.
		Bitmap bm = ramCache.get(url);
		if (bm == null && diskCache != null) {
			bm = diskCache.getBitmap(url);
			if (bm != null) {
				ramCache.putBitmap(url, bm);
			}
		}
		return bm;
	}

	@Override
	public void putBitmap(final String url, final Bitmap bmp) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ramCache.put(url, bmp);
				if (diskCache != null) {
					diskCache.putBitmap(url, bmp);
				}
			}
		}).run();
	}

	public void loadImageView(final ImageView imageView, final String coverName,
			final int width, final int height,
			final int defaultImageResourceId,
			final Bitmap.Config bitmapType, final ImageLoader.ImageListener listener) {
		// The placeholder is shown first, so a reused view does not keep an earlier cover while
		// the new one loads or after it fails.
		imageView.setImageResource(defaultImageResourceId);
		// Cancels the request this view started earlier, so a late response for an older cover
		// cannot replace the new one.
		ImageLoader.ImageContainer pending = imageViewQueries.remove(imageView.hashCode());
		if (pending != null) {
			pending.cancelRequest();
		}
		// For http names, the loader's get returns at once; on a cache hit the container already
		// holds the bitmap and the listener has been called immediately.
		if (coverName != null && coverName.startsWith(prefixHttp)) {
			ImageLoader.ImageContainer container = imgLoader.get(coverName, new SwImageListener(imageView, listener), width, height);
			// A cached cover has already been shown, so only a pending query is kept.
			if (container.getBitmap() == null) {
				imageViewQueries.put(imageView.hashCode(), container);
			}
			return;
		}
		// Any other name is the path of a cover stored for offline use, as getCoverOfflinePath gives it.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = bitmapType;
		// decodeFile returns null for a missing or unreadable file, and that case reaches the
		// error branch below.
		Bitmap bitmap = BitmapFactory.decodeFile(coverName, options);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			// A local decode is reported as an immediate response whose container carries no
			// request.
			if (listener != null)
				listener.onResponse(imgLoader.new ImageContainer(bitmap, coverName, coverName, null), true);
		} else if (listener != null) {
			listener.onErrorResponse(new VolleyError("No cover at " + coverName));
		}
	}

	/**
	 * Memory LRU whose size is counted in bytes; entryRemoved is empty, so an evicted bitmap is
	 * only dropped from the map.
	 */
	private class RamImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

        public RamImageCache() {
            super(DEFAULT_CACHE_SIZE);
        }


        @Override
        protected int sizeOf(final String key, final Bitmap value) {
            // Bytes held by the bitmap; for example a 300x300 RGB_565 bitmap has 600-byte rows and
            // counts as 180000.
            return value.getRowBytes() * value.getHeight();
        }


        @Override
		protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
		}

        @Override
        public Bitmap getBitmap(final String url) {
            final Bitmap b = get(url);
			// A recycled bitmap cannot be drawn, so it is reported as a miss.
			if (b != null && !b.isRecycled()) 
				return b;
			return null;
        }

        @Override
        public void putBitmap(final String url, final Bitmap bitmap) {
            // LruCache.put rejects null keys and values, so those are dropped here.
            if (url == null || bitmap == null) return;

            put(url, bitmap);
        }
    }

	/**
	 * Stores each bitmap as a JPEG at quality 70 in a DiskLruCache inside the app cache's img
	 * folder, one value per entry, keyed by getTrackCoverNameMD5 of the URL.
	 */
	private class DiskImageCache implements ImageLoader.ImageCache {
        private final int IO_BUFFER_SIZE = 8 * 1024;
        private final int APP_VERSION = 1;
        private final int VALUE_COUNT = 1;

		private DiskLruCache mDiskCache;
        private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
        private int mCompressQuality = 70;

        public DiskImageCache(final Context context) {
			final String subDir = "img";
			try {
				final String cachePath = context.getCacheDir().getPath();
				final File diskCacheDir  = new File(cachePath + File.separator + subDir);
				diskCacheDir.mkdirs();
				// The cap is free space minus 30 MB, limited to 15 MB. For example, 40 MB free
				// gives 10 MB and 100 MB free gives 15 MB. Less than 30 MB free leaves mDiskCache
				// null, so every later call returns early.
				final long size = diskCacheDir.getFreeSpace()-30*1024*1024;
				final long min = Math.min(size, 15*1024*1024);
				if (min > 0)
					mDiskCache = DiskLruCache.open(diskCacheDir, APP_VERSION, VALUE_COUNT, min);
				else
					SWLog.w("DiskImageCache - Available space is null! No Hard Cache");
			} catch (final IOException e) {
				if (SWSdk.DEBUG) SWLog.e(e.toString());
			}
        }

        private boolean writeBitmapToFile(final Bitmap bitmap, final DiskLruCache.Editor editor) throws IOException, FileNotFoundException {
			boolean ret;
			OutputStream out = null;
			try {
				// Index 0 is the entry's only value, because VALUE_COUNT is 1.
				out = new BufferedOutputStream(editor.newOutputStream(0), IO_BUFFER_SIZE);
				ret = bitmap.compress(mCompressFormat, mCompressQuality, out);
			} finally {
				if (out != null) {
					out.close();
				}
			}
			return ret;
		}

        @Override
        public void putBitmap(final String url, final Bitmap bitmap) {
			if (mDiskCache == null) return;
            DiskLruCache.Editor editor = null;
            try {
				// edit returns null while another edit of the same key is open, and then this
				// write is skipped.
				editor = mDiskCache.edit(getTrackCoverNameMD5(url));
				if (editor == null) {
					return;
				}
				if (writeBitmapToFile(bitmap, editor)) {
					mDiskCache.flush();
					editor.commit();
					if (SWSdk.DEBUG) {
						Log.d("cache_test_DISK_", "image put on disk cache " + url);
					}
				} else {
					// Aborting discards the partly written file, so a failed compress never
					// becomes a readable entry.
					editor.abort();
					if (SWSdk.DEBUG) {
						Log.d("cache_test_DISK_", "ERROR on: image put on disk cache " + url);
					}
				}
            } catch (IOException e) {
					if (SWSdk.DEBUG) {
						Log.d("cache_test_DISK_", "ERROR on: image put on disk cache " + url);
					}
                try {
					// The abort can fail too; that error is ignored and nothing more is done for
					// this entry.
					if (editor != null) editor.abort();
				} catch (IOException ignored) {
				}
            }
        }

        @Override
        public Bitmap getBitmap(final String url) {
			if (mDiskCache == null) return null;
            Bitmap bitmap = null;
            DiskLruCache.Snapshot snapshot = null;
			try {
				// Looks up the same key that putBitmap writes under.
				snapshot = mDiskCache.get(getTrackCoverNameMD5(url));
				if (snapshot == null) {
					return null;
				}
				final InputStream in = snapshot.getInputStream(0); 
				if (in != null) { 
					final BufferedInputStream buffIn = new BufferedInputStream(in, IO_BUFFER_SIZE); 
					// decodeStream gives null for data it cannot decode, which the caller treats
					// as a miss.
					bitmap = BitmapFactory.decodeStream(buffIn); 
				}
			} catch (IOException e) {
				if (SWSdk.DEBUG) SWLog.e(e.toString());
			} finally {
				if (snapshot != null) {
					// The snapshot is closed only after decoding has finished reading its stream.
					snapshot.close();
				}
			}
			if (SWSdk.DEBUG) {
				Log.d("cache_test_DISK_", bitmap == null ? "" : "image read from disk " + url); 
			}
			return bitmap;
        }

        /**
         * DiskLruCache.delete closes the cache and removes all its stored files.
         */
        public void clearCache() {
			if (SWSdk.DEBUG) {
				Log.d("cache_test_DISK_", "disk cache CLEARED");
			}
			try {
				mDiskCache.delete();
			} catch (IOException e) {
				if (SWSdk.DEBUG) SWLog.e(e.toString());
			}
        }
    }

    /**
     * Weak references keep a pending request from holding the view or the caller's listener in
     * memory.
     */
    private class SwImageListener implements ImageLoader.ImageListener {

		private WeakReference<ImageView> imageView;
        private WeakReference<ImageLoader.ImageListener> listener;

        SwImageListener(final ImageView view, final ImageLoader.ImageListener listn) {
            imageView = new WeakReference<>(view);
            listener = new WeakReference<>(listn);
        }

        @Override
        public void onErrorResponse(final VolleyError error) {
            // The pending entry is removed before notifying, so the next load into this view does
            // not cancel a request that has already finished.
            deleteQueriesEntry();
            if (listener.get() != null)
                listener.get().onErrorResponse(error);
        }

        @Override
        public void onResponse(final ImageLoader.ImageContainer response, final boolean isImmediate) {
            // On the immediate cache-miss callback this runs before loadImageView stores the
            // container, so the newly stored entry survives.
            deleteQueriesEntry();
            // The loader reports a cache miss with a null bitmap; the placeholder then stays and
            // the caller is not told.
            if (response.getBitmap() != null && imageView.get() != null) {
                imageView.get().setImageBitmap(response.getBitmap());
            }
            if (response.getBitmap() != null && listener.get() != null) {
                listener.get().onResponse(response, isImmediate);
            }
        }

        private void deleteQueriesEntry() {
            if (imageView.get() != null) {
                imageViewQueries.remove(imageView.get().hashCode());
            }
        }
    }
}
