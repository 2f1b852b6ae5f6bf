package com.selleto.gtap.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.selleto.gtap.TapApp;
import com.selleto.togoappg.utils.TapAutoLoadingImage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Loads images into TapAutoLoadingImage views using two worker threads. One queues downloads for
 * URLs not yet in imageMap. The other applies bitmaps for URLs already there.
 */
public class ImageManager {
  public Context context;
  private boolean https;
  /**
   * Bitmaps are held weakly, so a key can remain after its bitmap has been collected. The setter
   * thread handles that case by decoding the file again.
   */
  public Map<String, WeakReference<Bitmap>> imageMap = Collections.synchronizedMap(new HashMap<String, WeakReference<Bitmap>>());
  private ImageQueue imageQueue = new ImageQueue();
  private ImageQueueForSetup imageQueueForSetup = new ImageQueueForSetup();
  private Thread imageLoaderThread = new Thread(new ImageQueueManager());
  private Thread imageSetterThread = new Thread(new ImageQueueManagerForSetup());
  private String folder;

  public ImageManager(Context context, String folder) {
    init(context, folder, false);
  }

  public ImageManager(Context context, String folder, boolean https) {
    init(context, folder, https);
  }

  private void init(Context context, String folder, boolean https) {
    // Only the loader thread is lowered one step below normal priority. The setter thread keeps
    // the default.
    imageLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
    this.context = context;
    this.folder = folder;
    this.https = https;
  }

  public void displayImage(String url, Activity activity, TapAutoLoadingImage thumb) {
    // The tag records which URL the view currently wants. setUpImage displays a bitmap only if the
    // tag still equals its URL, so a reused view never shows an older request's image.
    thumb.setTag(url);
    thumb.setParams(getAnimation());

    // A present key means the URL was decoded before, even if its bitmap has since been collected.
    if (imageMap.containsKey(url)) {
      queueImageForSetup(url, activity, thumb);
    } else {
      queueImage(url, activity, thumb);
      thumb.removeImage();
    }
  }

  public static Animation getAnimation() {
    Animation animation = new AlphaAnimation(0.f, 1.f);
    animation.setDuration(100);
    return animation;
  }

  //Task for the queue
  private class ImageRef {
    public String url;
    public TapAutoLoadingImage thumb;

    public ImageRef(String url, TapAutoLoadingImage thumb) {
      this.url = url;
      this.thumb = thumb;
    }
  }

  public void queueImage(String url, Activity activity, TapAutoLoadingImage thumb) {
    // This ImageView might have been used for other images, so we clear
    // the queue of old tasks before starting.
    imageQueue.clean(thumb);
    ImageRef p = new ImageRef(url, thumb);

    synchronized (imageQueue.imageRefs) {
      // The queue is a stack, so the most recently requested image is loaded first.
      imageQueue.imageRefs.push(p);
      imageQueue.imageRefs.notifyAll();
    }

    // Start thread if it's not started yet
    if (imageLoaderThread.getState() == Thread.State.NEW) {
      imageLoaderThread.start();
    }
  }

  private class ImageQueue {
    private Stack<ImageRef> imageRefs = new Stack<ImageRef>();

    // Removes all instances of this ImageView
    public void clean(TapAutoLoadingImage thumb) {
      // The index advances only when nothing was removed, because remove(i) shifts the next
      // element into slot i. The lock keeps the loader thread from popping meanwhile.
      synchronized (imageRefs) {
        for (int i = 0; i < imageRefs.size(); ) {
          if (imageRefs.get(i).thumb == thumb) {
            imageRefs.remove(i);
          } else {
            ++i;
          }
        }
      }
    }
  }

  private class ImageQueueManager implements Runnable {
    @Override
    public void run() {
      try {
        Looper.prepare();
        do {
          // Thread waits until there are images in the
          // queue to be retrieved
          if (imageQueue.imageRefs.size() == 0) {
            synchronized (imageQueue.imageRefs) {
              // Woken by notifyAll in queueImage. An interrupt here leaves the loop through the
              // caught InterruptedException. Checked again under the lock, so a push just made is
              // not missed.
              if (imageQueue.imageRefs.size() == 0)
                imageQueue.imageRefs.wait();
            }
          }

          // When we have images to be loaded
          if (imageQueue.imageRefs.size() != 0) {
            ImageRef imageToLoad;

            synchronized (imageQueue.imageRefs) {
              // clean may have emptied the queue since the check above.
              if (imageQueue.imageRefs.size() == 0)
                continue;
              imageToLoad = imageQueue.imageRefs.pop();
            }

            getBitmap(imageToLoad);
          }
        } while (!Thread.interrupted());
      } catch (InterruptedException e) {
      }
    }
  }

  private boolean getBitmap(ImageRef imageToLoad) {
    return downloadImage(imageToLoad);
  }

  private boolean existsThumb(String photo_url) {
    File f = Utils.getFile(context, folder, Utils.MD5EncodeString(photo_url));
    return f.exists();
  }

  /**
   * Returns true once a download has been started, not when it completes. Offline, it returns
   * whether a cached file exists without displaying it. A null or empty URL returns false.
   */
  private boolean downloadImage(ImageRef imageToLoad) {
    boolean success = false;
    if (imageToLoad.url == null || imageToLoad.url.equals(""))
      return success;

    if (((TapApp) context).checkConnection()) {
      DownloadTask downloadTask = new DownloadTask(null, imageToLoad.url, Utils.getFile(context, folder, Utils.MD5EncodeString(imageToLoad.url)), https) {

        @Override
        public void onSuccess() {

          setUpImage(imageToLoad.url, imageToLoad.thumb, true);

        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onError(Exception ex) {
          imageToLoad.thumb.setBlank();
        }
      };
      BackgroundAsyncTask task = new BackgroundAsyncTask(downloadTask, null);
    // executeOnExecutor exists only from API level 11. The thread pool lets downloads run in
    // parallel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Integer[]) null);
    } else {
      task.execute((Integer[]) null);
    }

      success = true;
    } else {
      success = notDownloaded(imageToLoad);

    }
    return success;
  }

  protected boolean notDownloaded(ImageRef imageToLoad) {
    return existsThumb(imageToLoad.url);
  }

  /**
   * Decodes on a pool thread and posts display to the UI thread. The view's context must be an
   * Activity, or the cast fails.
   */
  protected void setUpImage(final String url, final TapAutoLoadingImage thumb, final Boolean fade) {

    AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>() {

      @Override
      protected Integer doInBackground(Integer... params) {
        Bitmap bmp = BitmapFactory.decodeFile(Utils.getFile(context, folder, Utils.MD5EncodeString(url)).getAbsolutePath());
        if (bmp == null) {
          // A failed decode becomes a 1x1 bitmap, so the map entry and the view still receive a
          // value.
          bmp = emptyBitmap();
        }
        imageMap.put(url, new WeakReference<Bitmap>(bmp));
        Object tag = thumb.getTag();
        if (tag != null && ((String) tag).equals(url)) {
          BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, thumb, fade);
          Activity a = (Activity) thumb.getContext();
          a.runOnUiThread(bmpDisplayer);
        }
        return null;
      }
    };
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    } else {
      task.execute(0);
    }

  }

  private static Bitmap emptyBitmap() {
    Bitmap.Config conf = Bitmap.Config.ARGB_8888;
    return Bitmap.createBitmap(1, 1, conf);
  }

  /**
   * Reached from displayImage when the URL is already a key in imageMap.
   */
  public void queueImageForSetup(String url, Activity activity, TapAutoLoadingImage thumb) {
    // This ImageView might have been used for other images, so we clear
    // the queue of old tasks before starting.
    imageQueueForSetup.clean(thumb);
    ImageRef p = new ImageRef(url, thumb);

    synchronized (imageQueueForSetup.imageRefs) {
      imageQueueForSetup.imageRefs.push(p);
      imageQueueForSetup.imageRefs.notifyAll();
    }

    // Start thread if it's not started yet
    if (imageSetterThread.getState() == Thread.State.NEW) {
      imageSetterThread.start();
    }
  }

  private class ImageQueueForSetup {
    private Stack<ImageRef> imageRefs = new Stack<ImageRef>();

    // Removes all instances of this ImageView
    public void clean(TapAutoLoadingImage thumb) {
      try {
        synchronized (imageRefs) {
          for (int i = 0; i < imageRefs.size(); ) {
            if (imageRefs.get(i).thumb == thumb) {
              imageRefs.remove(i);
            } else {
              ++i;
            }
          }
        }
      } catch (Exception e) {
        Log.e("ImageManager", "ERROR", e);
      }
    }
  }

  private class ImageQueueManagerForSetup implements Runnable {
    @Override
    public void run() {
      try {
        Looper.prepare();
        do {
          // Thread waits until there are images in the
          // queue to be retrieved
          if (imageQueueForSetup.imageRefs.size() == 0) {
            synchronized (imageQueueForSetup.imageRefs) {
              if (imageQueueForSetup.imageRefs.size() == 0)
                imageQueueForSetup.imageRefs.wait();
            }
          }

          // When we have images to be loaded
          if (imageQueueForSetup.imageRefs.size() != 0) {
            ImageRef imageToLoad;
            synchronized (imageQueueForSetup.imageRefs) {
              if (imageQueueForSetup.imageRefs.size() == 0)
                continue;
              imageToLoad = imageQueueForSetup.imageRefs.pop();
            }

            // When queued from displayImage, the key exists. A null get() means the bitmap was
            // collected, so it is decoded again from its file. It is looked up once, so it can't
            // be collected between the check and its use.
            Bitmap bmp = imageMap.get(imageToLoad.url).get();
            if (bmp == null) {
              setUpImage(imageToLoad.url, imageToLoad.thumb, true);
            } else {
              imageToLoad.thumb.setUpImage(bmp, true);
            }
          }
        } while (!Thread.interrupted());
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * Runs on the UI thread. A null bitmap clears the view instead of showing an image.
   */
  private class BitmapDisplayer implements Runnable {
    Bitmap bitmap;
    TapAutoLoadingImage thumb;
    boolean fade;

    public BitmapDisplayer(Bitmap b, TapAutoLoadingImage thumb, boolean fade) {
      bitmap = b;
      this.thumb = thumb;
      this.fade = fade;
    }

    @Override
    public void run() {
      if (bitmap != null)
        thumb.setUpImage(bitmap, fade);
      else
        thumb.removeImage();
    }
  }
}
