/*
 * Shows images from URLs in ImageViews, trying a memory cache, then a file cache, then the
 * network. DisplayImage records which URL each view now wants and, on a memory miss, hands a
 * PhotoLoader to a five-thread pool shared by all loaders. The task gets a bitmap through
 * getBitmap and decodeFile, puts it in memoryCache and posts it to the main thread. The imageViews
 * map is the state these steps share: PhotoLoader checks it before it works and again before it
 * sets the bitmap, so a view that has since been given another URL keeps its newer image.
 */
package com.belberen.app.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//-----------------------------------------------------------------------------
// Loads images from URLs in the background, with a memory and a file cache
//-----------------------------------------------------------------------------
public class ImageLoader {

    /**
     * Decoded bitmaps of this loader by URL, up to an eighth of the heap; the least recently used
     * go first.
     */
    private final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>(
                    (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
                // Entries are sized in bytes to match the byte limit above; without this override
                // each bitmap would count as 1, and the cache would hold that many bitmaps
                // whatever their size.
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    /**
     * The URL each view waits for; a view reused for another URL drops the older result.
     */
    private final Map<ImageView, String> imageViews =
            Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    /**
     * One pool for all loaders, since screens and adapters each build their own loader.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(5);
    /**
     * Bound to the main looper, so the posted setImageBitmap runs on the UI thread whichever pool
     * thread finished the download.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final File cacheDir;
    private final int size;

    /**
     * size is the wanted width and height in pixels; images are decoded down by powers of two
     * while both sides stay at least size. 0 keeps the full size.
     */
    public ImageLoader(Context context, int size) {
        this.size = size;
        // The mkdirs result is not checked; if the folder is missing, the FileOutputStream in
        // getBitmap throws and the download is handled like any other failure.
        cacheDir = new File(context.getCacheDir(), "images");
        cacheDir.mkdirs();
    }

    /**
     * Shows a cached image at once, otherwise downloads it in the background and sets it on the
     * UI thread if the view still wants this url. On failure the view keeps what it shows.
     */
    public void DisplayImage(String url, ImageView imageView) {
        // Recorded before the cache check, so a task still running for this view's earlier URL
        // sees the mismatch and drops its result.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        executorService.submit(new PhotoLoader(url, imageView));
    }

    private class PhotoLoader implements Runnable {
        final String url;
        final ImageView imageView;

        PhotoLoader(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        public void run() {
            // Skips the download when the view was given another URL while this task waited in the
            // pool queue.
            if (!url.equals(imageViews.get(imageView)))
                return;
            final Bitmap bitmap = getBitmap(url);
            if (bitmap == null)
                return;
            // android.util.LruCache is synchronized, so pool threads may put while the UI thread
            // reads in DisplayImage.
            memoryCache.put(url, bitmap);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the view may have been reassigned during the download
                    // or while this post waited in the queue.
                    if (url.equals(imageViews.get(imageView)))
                        imageView.setImageBitmap(bitmap);
                }
            });
        }
    }

    /**
     * The file cache is tried first; a download is stored there before decoding.
     */
    private Bitmap getBitmap(String url) {
        // The same URL always maps to the same file name, so files downloaded by one loader are
        // found by every later loader.
        File file = new File(cacheDir, String.valueOf(url.hashCode()));
        Bitmap bitmap = decodeFile(file);
        if (bitmap != null)
            return bitmap;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            // HttpURLConnection throws here for error status codes of 400 and up, so error pages
            // are not written to the cache file.
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
                in.close();
                conn.disconnect();
            }
            // Decoding from the file applies the subsampling. A reply that is not an image returns
            // null but its file stays; the next call decodes it again, gets null and downloads it
            // anew, overwriting the file.
            return decodeFile(file);
        } catch (Exception e) {
            Log.d("wini", "image load failed " + url + " " + e);
            // Removes any part-written file, so a broken download is not taken as a cached image
            // next time.
            file.delete();
            return null;
        }
    }

    /**
     * Null when the file is missing or not an image.
     */
    private Bitmap decodeFile(File file) {
        if (!file.exists())
            return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the header for width and height; no pixel memory is allocated.
        bounds.inJustDecodeBounds = true;
        decodeStream(file, bounds);
        // Width and height stay non-positive when the header cannot be read, which rules out files
        // that are not images.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            return null;
        int scale = 1;
        if (size > 0) {
            // Example with 1000x600 and size 150: scale 2 gives 500 and 300, both at least 150, so
            // scale becomes 2. Scale 4 gives 250 and 150, so it becomes 4. Scale 8 gives 125,
            // which is under 150, so the loop stops at 4 and the image decodes at about 250x150.
            while (bounds.outWidth / (scale * 2) >= size && bounds.outHeight / (scale * 2) >= size) {
                scale *= 2;
            }
        }
        // A fresh Options object, so inJustDecodeBounds is false and this pass decodes the pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        return decodeStream(file, options);
    }

    private Bitmap decodeStream(File file, BitmapFactory.Options options) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Covers open and close failures only; data that cannot be decoded comes back as null
            // from BitmapFactory.
            return null;
        }
    }
}
