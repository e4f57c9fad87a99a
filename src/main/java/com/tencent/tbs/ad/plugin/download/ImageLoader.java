/*
 * Loads ad images by URL, keeps them in a disk LRU cache and delivers them to ValueCallbacks
 * through the main-thread executor. loadImage reads the cache first. On a miss, loadImageFromNet
 * records the callback in mPendingCallbacks under the URL. It starts a background download only
 * when the URL has no pending entry, so later requests for that URL just join the list. A finished
 * download goes to a main-thread Handler, which takes the URL's list and runs every callback, and
 * the bitmap is then written to the cache as JPEG. preloadImage uses the same path with no
 * callback to fill the cache ahead of use.
 */
package com.tencent.tbs.ad.plugin.download;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;

import com.jakewharton.disklrucache.DiskLruCache;
import com.tencent.tbscommon.threadpool.BrowserExecutorSupplier;
import com.tencent.tbscommon.utils.FileUtils;
import com.tencent.tbscommon.utils.LogUtils;
import com.tencent.tbsmtt.ContextHolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoader {
    private static String TAG = "AdImageLoader";
    private static volatile ImageLoader sInstance = null;
    /**
     * Null when the external files directory is unavailable or the cache fails to open; loadImage
     * and preloadImage then return at once, so a callback passed to loadImage is never called.
     */
    private DiskLruCache mDiskCache = null;
    /**
     * Maps each URL with a download in flight to the callbacks waiting for it; an entry lives from
     * the first network request until takePendingCallbacks removes it. Preload requests add a null
     * callback, which callbackInMainThread skips.
     */
    private ConcurrentHashMap<String, List<ValueCallback<Bitmap>>> mPendingCallbacks = new ConcurrentHashMap<String, List<ValueCallback<Bitmap>>>();
    private Handler mHandler = null;

    private ImageLoader() {
        File cacheDir = FileUtils.getExternalFilesDir(ContextHolder.getAppContext(), "images");
        if (cacheDir != null) {
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            Context appContext = ContextHolder.getAppContext().getApplicationContext();
            // Stays 1 if the package lookup fails; DiskLruCache treats a different app version as
            // a new cache, so a change of versionCode discards the stored images.
            int appVersion = 1;
            try {
                PackageInfo pinfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                appVersion = pinfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }
            try {
                // One value per entry, read and written at index 0, and at most 4 MiB (4,194,304
                // bytes) in total before least recently used entries are evicted.
                mDiskCache = DiskLruCache.open(cacheDir, appVersion, 1, 1024 * 1024 * 4);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        // The handler is created on the main thread; it dispatches downloaded bitmaps to all waiting callbacks.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // mHandler stays null until this main-thread task runs. Any download that finishes
                // before then is delivered without it and not cached.
                mHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        Bundle bundle = msg.getData();
                        String url = bundle.getString("url");
                        LogUtils.d(TAG, "handleMessage: url=" + (url == null ? "null" : url));
                        if (!TextUtils.isEmpty(url)) {
                            Bitmap bitmap = (Bitmap)msg.obj;
                            List<ValueCallback<Bitmap>> callbacks = takePendingCallbacks(url);
                            if (callbacks != null) {
                                LogUtils.d(TAG, "handleMessage: begin call all callbacks for url=" + url);
                                for (ValueCallback<Bitmap> callback : callbacks) {
                                    callbackInMainThread(callback, bitmap);
                                }
                            }
                        }
                    }
                };
            }
        };
        // Posted rather than run inline, so the constructor returns before mHandler is assigned.
        BrowserExecutorSupplier.forMainThreadTasks().execute(runnable);
    }

    /**
     * Lazily creates the single instance with double-checked locking; the volatile field makes the
     * fully constructed object visible to other threads.
     */
    public static ImageLoader getInstance () {
        if (sInstance == null) {
            synchronized (ImageLoader.class) {
                if (sInstance == null) {
                    sInstance = new ImageLoader();
                }
            }
        }
        return sInstance;
    }

    /**
     * Renders each byte as two lowercase hex digits: masking with 0xFF turns a negative byte such
     * as -1 into 255, giving "ff", and 10 gives "a", padded to "0a".
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Derives the disk cache key from the URL: a 32-character hex MD5 of its bytes in the platform
     * default charset, or the decimal hashCode if MD5 is unavailable.
     */
    private static String md5(String key) {
        String cacheKey;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes());
            cacheKey = bytesToHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    // Taking an entry holds the same lock as loadImageFromNet, so no callback joins a list once it
    // is taken.
    private synchronized List<ValueCallback<Bitmap>> takePendingCallbacks(String url) {
        return mPendingCallbacks.remove(url);
    }

    /**
     * Synchronized so the check for an existing entry and the insert of a new list happen as one
     * step; without it two callers could each start a download for the same URL.
     */
    private synchronized void loadImageFromNet(final String url, final ValueCallback<Bitmap> callback) {
        LogUtils.d(TAG, "load image from net url:" + url);
        if (mPendingCallbacks.containsKey(url)) {
            List<ValueCallback<Bitmap>> callbacks = mPendingCallbacks.get(url);
            if (callbacks == null) {
                List<ValueCallback<Bitmap>> callbackList = new LinkedList<ValueCallback<Bitmap>>();
                callbackList.add(callback);
                mPendingCallbacks.put(url, callbackList);
                LogUtils.d(TAG, "loadImageFromNet: create callback list");
            } else {
                callbacks.add(callback);
            }
            LogUtils.d(TAG, "loadImageFromNet: callback has been added!");
            return;
        }
        // The list is stored before the task is submitted, so any request for this URL that
        // arrives during the download joins it instead of starting another.
        List<ValueCallback<Bitmap>> callbackList = new LinkedList<ValueCallback<Bitmap>>();
        callbackList.add(callback);
        mPendingCallbacks.put(url, callbackList);
        LogUtils.d(TAG, "loadImageFromNet: callback list created and callback added!");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                DiskLruCache.Editor editor = null;
                OutputStream outStream = null;
                BufferedOutputStream bufferedOutputStream = null;
                try {
                    Bitmap bitmap = downloadBitmap(url);
                    // When the bitmap is null or the handler is not ready yet, nothing is sent to
                    // the handler and nothing is written to the disk cache; the waiting callbacks
                    // get the result directly, and a later load of the url starts a new request.
                    if (bitmap == null || mHandler == null) {
                        for (ValueCallback<Bitmap> waiting : takePendingCallbacks(url)) {
                            callbackInMainThread(waiting, bitmap);
                        }
                        return;
                    }
                    // The message is sent before the disk write, so callbacks may run before the
                    // entry is committed; a loadImage that arrives after the handler has taken the
                    // list but before the commit misses the cache and starts another download.
                    Message msg = mHandler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    msg.setData(bundle);
                    msg.obj = bitmap;
                    mHandler.sendMessage(msg);
                    String key = md5(url);
                    // edit returns null while another edit of the same key is open; the image is
                    // then not stored by this task.
                    editor = mDiskCache.edit(key);
                    LogUtils.d(TAG, "loadImageFromNet: jordan url=" + url + " edit=" + (editor == null ? "null" : editor.toString()));
                    if (editor != null) {
                        outStream = editor.newOutputStream(0);
                        bufferedOutputStream = new BufferedOutputStream(outStream);
                        // The cached copy is JPEG at quality 100, so any alpha channel in the
                        // downloaded bitmap is not kept on disk.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufferedOutputStream);
                        bufferedOutputStream.flush();
                        editor.commit();
                        LogUtils.d(TAG, "loadImageFromNet and save to local cache url=" + url);
                    }
                    // The journal is flushed only when the request that started this download had
                    // a callback; a download started by preloadImage skips the flush even if
                    // loadImage callers joined later.
                    if (callback != null) {
                        mDiskCache.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (editor != null) {
                        // Drops the partial entry so a failed write leaves no value under the key;
                        // the waiting callbacks were already handed the bitmap through the
                        // handler.
                        editor.abortUnlessCommitted();
                    }
                } finally {
                    try {
                        if (bufferedOutputStream != null) {
                            bufferedOutputStream.close();
                        }
                        if (outStream != null) {
                            outStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        BrowserExecutorSupplier.forBackgroundTasks().execute(runnable);
    }

    /**
     * Fetches the URL with a GET and a read timeout of 5000 ms, then decodes the body; returns
     * null on any IOException or when the body does not decode as an image.
     */
    private Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        BufferedInputStream inputStream = null;
        try {
            URL imageUrl = new URL(url);
            connection = (HttpURLConnection) imageUrl.openConnection();
            connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");
            connection.connect();
            inputStream = new BufferedInputStream(connection.getInputStream());
            bitmap = BitmapFactory.decodeStream(inputStream);
            if (bitmap != null) {
                // The logged length is the bitmap's pixel memory; for example, 400 row bytes (100
                // px of ARGB_8888) times a height of 50 gives 20000.
                LogUtils.d(TAG, "downloadImageFromUrl: download from net url=" + url + " length=" + (bitmap.getRowBytes() * bitmap.getHeight()));
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Decodes the cached value at index 0 for the URL's key; returns null on a miss, a read error
     * or undecodable data. Closing the snapshot in finally also releases its stream.
     */
    private Bitmap readLocalBitmap(String url) {
        String key = md5(url);
        DiskLruCache.Snapshot snapshot = null;
        Bitmap bitmap = null;
        try {
           snapshot = mDiskCache.get(key);
           if (snapshot != null) {
               InputStream in = snapshot.getInputStream(0);
               if (in != null) {
                   LogUtils.d(TAG, "readLocalBitmapWithUrl: input stream available=" + in.available());
               }
               bitmap = BitmapFactory.decodeStream(in);
           }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (snapshot != null) {
                try {
                    snapshot.close();
                } catch (Exception e) {

                }
            }
        }
        return bitmap;
    }

    /**
     * Checks only that an entry exists, without decoding it, so preloadImage can skip URLs that
     * are already cached.
     */
    private boolean hasLocalImage(String url) {
        String key = md5(url);
        DiskLruCache.Snapshot snapshot = null;
        boolean exist = false;
        try {
            snapshot = mDiskCache.get(key);
            if (snapshot != null ) {
                exist = true;
            }
      } catch (IOException e) {
          e.printStackTrace();
      } finally {
          if (snapshot != null) {
              snapshot.close();
          }
      }
      LogUtils.d(TAG, "hasLocalImage url:" + url + " file exists:" + exist);
      return exist;
    }

    /**
     * For an uncached URL, starts a download with no callback, so the result only fills the disk
     * cache.
     */
    public void preloadImage(String url) {
        if (!TextUtils.isEmpty(url) && mDiskCache != null) {
            if (!hasLocalImage(url)) {
                LogUtils.d(TAG, "preloadImage url:" + url);
                loadImageFromNet(url, null);
            }
        }
   }

    /**
     * Delivers the cached bitmap when readLocalBitmap finds one, otherwise queues the callback for
     * a network load, which hands it null if the download fails. The disk read runs on the calling
     * thread.
     */
    public void loadImage(String url, final ValueCallback<Bitmap> callback) {
        if (!TextUtils.isEmpty(url) && mDiskCache != null) {
            LogUtils.d(TAG, "loadImage: jordan url is not empty:" + url);
            Bitmap bitmap = readLocalBitmap(url);
            if (bitmap != null) {
                LogUtils.d(TAG, "loadImage: load from local url:" + url);
                callbackInMainThread(callback, bitmap);
            } else {
                LogUtils.d(TAG, "loadImage: jordan load image from net, url=" + url);
                loadImageFromNet(url, callback);
            }
        }
    }

    /**
     * Hands each call to the main-thread executor. A null callback is dropped; a null bitmap is
     * still delivered, after its stack trace is logged.
     */
    private void callbackInMainThread(final ValueCallback<Bitmap> callback, final Bitmap bitmap) {
        if (callback != null) {
            if (bitmap != null) {
                LogUtils.d(TAG, "callbackInMainThread: image width=" + bitmap.getWidth() + " height=" + bitmap.getHeight());
            } else {
                LogUtils.d(TAG, "callbackInMainThread: read image result is null");
                LogUtils.d(TAG, "callbackInMainThread: stack=" + Log.getStackTraceString(new Throwable("image is null when load image and callback")));
            }
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    callback.onReceiveValue(bitmap);
                }
            };
            BrowserExecutorSupplier.forMainThreadTasks().execute(runnable);
        }
    }
}
