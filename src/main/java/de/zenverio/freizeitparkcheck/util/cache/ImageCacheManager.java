/*
 * Loads images from a URL into an ImageView or a listener through three layers: a static in-memory
 * map of decoded bitmaps, files in the app's cache directory, and an HTTP download. load posts a
 * main-thread reset of the view and queues initLoad on the shared ThreadPool. initLoad keys
 * everything by getHash of the URL and target width, tries memory, then disk, then the network,
 * and hands each result to callListener, which updates the view on the main thread. The map and
 * its byte counter are static, so every instance shares them; __LOCK guards them, and
 * putToMemoryCache evicts the entries with the oldest timestamps.
 */
package de.zenverio.freizeitparkcheck.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.io.IOUtils;

public class ImageCacheManager {
    /**
     * Guards memoryCache and CACHE_SIZE together, since the concurrent map alone would not keep
     * the counter in step with its contents.
     */
    private static final Object __LOCK = new Object();
    private static final long MAX_CACHE_OBJECT_SIZE = 16L * 1024L * 1024L; // 16 MB
    private static final long MAX_CACHE_SIZE = MAX_CACHE_OBJECT_SIZE * 8L; // 128 MB
    private static final long RESERVED_MEMORY = MAX_CACHE_SIZE;
    private static final ConcurrentMap<String, CacheEntry> memoryCache = new ConcurrentHashMap<>();
    /**
     * Byte budget for memoryCache; it stays -1 until the first constructor sets it, once per
     * process.
     */
    private static long MEMORY_CLASS = -1;
    /**
     * Running sum of getAllocationByteCount over the cached bitmaps, in bytes.
     */
    private static long CACHE_SIZE = 0;
    private final Context ctx;

    public ImageCacheManager(Context context) {
        ctx = context;
        if (MEMORY_CLASS > -1) return;
        // Example: a 512 MB heap gives 512 − 128 = 384 MB, which the cap lowers to 128 MB; a 192
        // MB heap gives a 64 MB budget.
        MEMORY_CLASS = Runtime.getRuntime().maxMemory() - RESERVED_MEMORY;
        if (MEMORY_CLASS > MAX_CACHE_SIZE) {
            MEMORY_CLASS = MAX_CACHE_SIZE;
        }
    }

    /**
     * A null bitmap counts as zero, so size sums stay defined.
     */
    private static int byteSizeOf(Bitmap data) {
        if (data == null) return 0;
        return data.getAllocationByteCount();
    }

    /**
     * Picks a power-of-two decode divisor that keeps the decoded width above targetWidth; a width
     * or target of zero or below yields 1. Example: width 1000, target 200: 500/1 > 200 gives 2,
     * 500/2 = 250 > 200 gives 4, 500/4 = 125 stops, so 4 decodes to width 250.
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int targetWidth) {
        // Raw width of image
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (width > 0 && targetWidth > 0) {
            if (width > targetWidth) {
                // Calculate the largest inSampleSize value that is a power of 2 and keeps the
                // width larger than the requested width.
                while ((width / 2) / inSampleSize > targetWidth) {
                    inSampleSize *= 2;
                }
            }
        }

        return inSampleSize;
    }

    private String getCachePath() {
        String path = ctx.getCacheDir().getAbsolutePath() + "/images/";
        // Calls mkdirs every time, so writes and listings find the directory even if it was
        // removed.
        new File(path).mkdirs();
        return path;
    }

    private Bitmap retrieveFile(String url, int targetWidth) {
        File file = new File(getCachePath() + url);
        if (!file.exists()) return null;
        // Width 0 decodes at full size; negative widths also come out full size, because
        // calculateInSampleSize returns 1 for them.
        if (targetWidth == 0) {
            return decodeBitmap(file);
        }
        return decodeBitmap(file, targetWidth);
    }

    /**
     * A failed write removes the partial file and is passed on, so it is never decoded as a load.
     */
    private void writeCachedFile(String url, InputStream inputStream) throws IOException {
        try (FileOutputStream fileOutputStream = new FileOutputStream(getCachePath() + url)) {
            IOUtils.copy(inputStream, fileOutputStream);
            fileOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            new File(getCachePath() + url).delete();
            throw e;
        }
    }

    public void clearMemoryCache() {
        synchronized (__LOCK) {
            memoryCache.clear();
            CACHE_SIZE = 0;
            System.gc();
            Log.v("CACHE", "Memory Cache cleared!");
        }
    }

    /**
     * Evicts the entries with the oldest timestamps until the new bitmap fits under MEMORY_CLASS,
     * then stores it; hits in initLoad refresh timestamps, so the order is least recently used.
     * Example: with 120 MB cached, a 10 MB bitmap and a 128 MB budget, the oldest entries are
     * dropped until the total plus 10 MB falls below 128 MB.
     */
    private void putToMemoryCache(String url, Bitmap data) {
        synchronized (__LOCK) {
            long timestamp = System.currentTimeMillis();
            boolean memoryCleaned = false;
            while (CACHE_SIZE + byteSizeOf(data) >= MEMORY_CLASS && CACHE_SIZE != 0 && memoryCache.size() != 0) {
                // This size check runs only when eviction is needed; a bitmap at or above 16 MB or
                // the whole budget is then dropped without evicting anything.
                if (byteSizeOf(data) >= MEMORY_CLASS || byteSizeOf(data) >= MAX_CACHE_OBJECT_SIZE) {
                    Log.v("CACHE", "Item (" + (byteSizeOf(data) / 1024) + "kb)" + "too large for cache. skipping!");
                    return;
                }
                long oldestAge = Long.MAX_VALUE;
                String oldestItem = null;
                CacheEntry oldestValue = null;
                // Each eviction makes a full linear pass over the map to find the oldest entry.
                for (Map.Entry<String, CacheEntry> entry : memoryCache.entrySet()) {
                    if (entry.getValue().getTimestamp() < oldestAge) {
                        oldestItem = entry.getKey();
                        oldestAge = entry.getValue().getTimestamp();
                        oldestValue = entry.getValue();
                    }
                }
                if (oldestItem != null && oldestValue != null) {
                    CACHE_SIZE -= byteSizeOf(oldestValue.getData());
                    memoryCache.remove(oldestItem);
                    memoryCleaned = true;
                }
            }
            if (memoryCleaned) System.gc();
            CACHE_SIZE += byteSizeOf(data);
            memoryCache.put(url, new CacheEntry(data, System.currentTimeMillis()));
        }
    }

    public void load(final String url, final ImageView imageView, final ImageReadyListener imageReadyListener, final int targetWidth) {
        // The tag lets callListener ignore results for a URL the view no longer shows, as when a
        // view is reused. This post is queued before the worker starts, and the result post uses
        // the same 10 ms delay, so this one runs first.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (imageView != null) {
                imageView.setTag(url);
                imageView.setImageBitmap(null);
            }
        }, 10);
        ThreadPool.getInstance().queue(() -> initLoad(url, imageReadyListener, imageView, targetWidth));
    }

    public void load(String url, ImageView imageView, int targetWidth) {
        load(url, imageView, null, targetWidth);
    }

    public void load(String url, ImageView imageView) {
        // -1 means no resizing: the key gets no width suffix and the image decodes at full size.
        load(url, imageView, null, -1);
    }

    public void load(String url, ImageView imageView, ImageReadyListener listener) {
        load(url, imageView, listener, -1);
    }

    /**
     * Keeps the aspect ratio and never upscales. Example: 800×600 to width 400 gives 400×300; a
     * 300-wide source keeps its size.
     */
    private Bitmap scaleBitmap(Bitmap source, int targetWidth) {
        int height = source.getHeight();
        int width = source.getWidth();
        if (width > targetWidth) {
            height = height * targetWidth / width;
        } else {
            targetWidth = width;
        }
        return Bitmap.createScaledBitmap(source, targetWidth, height, true);
    }

    private Bitmap decodeBitmap(File file) {
        try {
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (OutOfMemoryError ignored) {
            // Fallback
            Log.v("CACHE", "OutOfMemory detected! Flushing cache...");
            // After an OutOfMemoryError the memory cache is emptied and the decode is tried once
            // more; a second error propagates to the caller.
            clearMemoryCache();
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }
    }

    private Bitmap decodeBitmap(File file, int targetWidth) {
        if (targetWidth == 0) return decodeBitmap(file);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth without allocating pixels, so the sample size is
        // known before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        options.inSampleSize = calculateInSampleSize(options, targetWidth);

        options.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (OutOfMemoryError ignored) {
            // Fallback
            Log.v("CACHE", "OutOfMemory detected! Flushing cache...");
            clearMemoryCache();
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        }
    }

    private void initLoad(final String url, final ImageReadyListener imageReadyListener, final ImageView imageView, final int targetWidth) {
        if (url == null) {
            callListener(imageReadyListener, true, null, null, null);
            return;
        }
        // The key differs per width, so one URL at two widths gives separate files and separate
        // memory entries.
        String fileName = getHash(url, targetWidth);
        synchronized (__LOCK) {
            // The check and the timestamp refresh run under the lock, so eviction cannot remove
            // the entry between containsKey and get.
            if (memoryCache.containsKey(fileName)) {
                CacheEntry entry = memoryCache.get(fileName);
                entry.setTimestamp(System.currentTimeMillis());
                callListener(imageReadyListener, true, entry.getData(), imageView, url);
                return;
            }
        }
        // A disk hit gets sample decoding only, without the exact scaling that follows a download.
        Bitmap cachedFile = retrieveFile(fileName, targetWidth);
        if (cachedFile != null) {
            putToMemoryCache(fileName, cachedFile);
            callListener(imageReadyListener, true, cachedFile, imageView, url);
            return;
        }
        HttpURLConnection urlConnection;
        InputStream inputStream;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setDoInput(true);
            urlConnection.connect();
            inputStream = urlConnection.getInputStream();
            // The raw downloaded bytes are stored, not the scaled bitmap, and are then decoded
            // again from disk.
            writeCachedFile(fileName, inputStream);
            urlConnection.disconnect();
            inputStream.close();
            Bitmap finalBitmap = retrieveFile(fileName, targetWidth);
            if (finalBitmap != null) {
                // Sampling leaves the bitmap at or above the target width; this scales it down to
                // exactly that width and recycles the larger copy.
                if (targetWidth > 0 && targetWidth < finalBitmap.getWidth()) {
                    Bitmap bitmap = scaleBitmap(finalBitmap, targetWidth);
                    finalBitmap.recycle();
                    finalBitmap = bitmap;
                }
            }
            // Data that does not decode is neither cached in memory nor reported as a success.
            if (finalBitmap != null) {
                putToMemoryCache(fileName, finalBitmap);
            }
            callListener(imageReadyListener, finalBitmap != null, finalBitmap, imageView, url);
        } catch (IOException e) {
            // No view is passed, so the view keeps the blank image that load set.
            callListener(imageReadyListener, false, null, null, url);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    private void callListener(final ImageReadyListener listener, final boolean success, final Bitmap bitmap, final ImageView imageView, final String url) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The tag check drops results whose view now shows another URL; the listener still
            // receives them.
            if ((imageView != null) && (url.equals(imageView.getTag())) && (bitmap != null)) {
                imageView.setImageDrawable(new BitmapDrawable(ctx.getResources(), bitmap));
            }
            if (listener == null) return;
            listener.onImageReady(success, bitmap);
        }, 10);
    }

    /**
     * Returns lower-case hex of SHA-256 over the URL's bytes in the platform default charset: 64
     * characters, with zero-padding keeping each byte at two digits, plus "-width" for positive
     * widths, such as "-300".
     */
    private String getHash(String input, int width) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        digest.update(input.getBytes());

        StringBuilder hexString = new StringBuilder();
        for (byte aMessageDigest : digest.digest()) {
            String toAppend = Integer.toHexString(0xFF & aMessageDigest);
            if (toAppend.length() == 1) {
                hexString.append('0');
            }
            hexString.append(toAppend);
        }
        if (width <= 0) return hexString.toString();
        return hexString.toString() + "-" + width;
    }

    /**
     * Memory is cleared at once, but files are deleted on a background thread, so a load that
     * starts right after may still find a file.
     */
    public void clearDiskCache() {
        clearMemoryCache();
        new Thread(() -> {
            for (File f : Objects.requireNonNull(new File(getCachePath()).listFiles())) {
                f.delete();
            }
        }).start();
    }

}
