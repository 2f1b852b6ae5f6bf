/*
 * Loads images from URLs into views, checking an in-memory cache, then a file in a caller-given
 * folder, then the network. displayImage clears the target view and records the requested URL for
 * it in imageViews. It then either shows a cached bitmap at once or queues a PhotosLoader on a
 * five-thread pool. The worker fetches and caches the bitmap, then posts a BitmapDisplayer to the
 * UI thread of the view's Activity. Views can be rebound to a new URL, so imageViews keeps only
 * the latest URL per view, and each stage checks it so a stale load does not overwrite a newer
 * request.
 */
package com.selleto.gtap.utils.imageloader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.selleto.gtap.utils.CallBack;
import com.selleto.gtap.utils.CommonUtility;
import com.selleto.gtap.utils.Utils;
import com.selleto.gtap.widget.CntZoomableImageView;
import com.selleto.togoappg.utils.TapAutoLoadingImage;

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

public class ImageLoader {
        
    /**
     * Shared by the pool threads and the UI thread. getBitmap clears it when loading runs out of
     * memory, and clearCache clears it on request.
     */
    MemoryCache memoryCache = new MemoryCache();
    /**
     * Maps each view to the URL last requested for it, and a later displayImage on the same view
     * replaces the entry. That replacement is how pending loads detect they are stale. Weak keys
     * let a discarded view drop out, and the synchronized wrapper allows access from pool threads
     * and the UI thread.
     */
    private Map<View, String> imageViews = Collections.synchronizedMap(new WeakHashMap<View, String>());
    ExecutorService executorService; 
    CommonUtility cu;
    Activity act;
    
    public ImageLoader(Activity context){
        // At most five images load at once; further requests wait in the pool's queue.
        executorService=Executors.newFixedThreadPool(5);
        cu = new CommonUtility(context);
        act = context;
    }
    
    public void displayImage(String url, ImageView imageView, File folder) {
    	displayImage(url, imageView, folder, null);
    }

    public void displayImage(String url, ImageView imageView, File folder, CallBack call) {
    	
    	// Zoomable views keep their current drawable. Every other view has its bitmap recycled and
    	// cleared first, so it does not keep showing the previous image. The cast assumes any
    	// current drawable is a BitmapDrawable; another drawable type throws ClassCastException.
    	if(!(imageView instanceof CntZoomableImageView)){
	    	cu.unbindDrawables(imageView);
	    	if(imageView.getDrawable() != null && ((BitmapDrawable)imageView.getDrawable()).getBitmap() != null) ((BitmapDrawable)imageView.getDrawable()).getBitmap().recycle();
	        imageView.setImageBitmap(null);
    	}
    	
    	// Must come before the lookup and queueing, since imageViewReused compares against this
    	// entry. Any load still pending for an earlier URL on this view becomes stale here.
    	imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if(bitmap != null) {
        	Log.v("mylog", "display bitmap="+ url+" result="+bitmap+" v="+imageView.hashCode());
        	imageView.setImageBitmap(bitmap);
        	// The view is hidden and then faded in over 500 ms. On a cache hit the callback runs
        	// synchronously on the calling thread.
        	imageView.setVisibility(View.GONE);
        	cu.fadeIn(imageView, 500);
        	if(call!=null) call.execute(null);
        }else {
        	queuePhoto(url, imageView, folder, call);
        	// The view stays hidden until BitmapDisplayer fades it in.
        	imageView.setVisibility(View.GONE);
        }
    }    
    
    public void displayImage(String url, TapAutoLoadingImage imageView, File folder) {
    	displayImage(url, imageView, folder, null);
    }

    /**
     * Same flow for a TapAutoLoadingImage, whose child 0 must be an ImageView that receives the
     * bitmap. Child 1 is shown while the load is pending and hidden once an image is set.
     */
    public void displayImage(String url, TapAutoLoadingImage imageView, File folder, CallBack call) {
    	
    	cu.unbindDrawables(imageView.getChildAt(0));
    	if(((ImageView)imageView.getChildAt(0)).getDrawable() != null && ((BitmapDrawable)((ImageView)imageView.getChildAt(0)).getDrawable()).getBitmap() != null) ((BitmapDrawable)((ImageView)imageView.getChildAt(0)).getDrawable()).getBitmap().recycle();
    	((ImageView)imageView.getChildAt(0)).setImageBitmap(null);
    	// The compound view itself is the key, so BitmapDisplayer recognises it by type and
    	// updates its children.
    	imageViews.put(imageView, url);
        Bitmap bitmap=memoryCache.get(url);
        if(bitmap != null) {
        	Log.v("mylog", "display bitmap="+ url+" result="+bitmap+" v="+imageView.getChildAt(0).hashCode());
        	((ImageView)imageView.getChildAt(0)).setImageBitmap(bitmap);
        	imageView.getChildAt(1).setVisibility(View.GONE);
        	imageView.getChildAt(0).setVisibility(View.GONE);
        	cu.fadeIn(imageView.getChildAt(0), 500);
        	if(call!=null) call.execute(null);
        }else {
        	queuePhoto(url, imageView, folder, call);
        	imageView.getChildAt(1).setVisibility(View.VISIBLE);
        	imageView.getChildAt(0).setVisibility(View.GONE);
        }
    }    
    
    private void fade(final View v, int delay){
    	Animation anim = new AlphaAnimation(0.0f, 1.0f);
    	anim.setDuration(delay);
    	anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
	            v.setVisibility(View.VISIBLE);
			}
		});
    	v.startAnimation(anim);
    }
    
    private void queuePhoto(String url, View imageView, File folder, CallBack call) {
        // Captures the URL, view, folder and callback for the worker, which runs after this method
        // returns.
        PhotoToLoad p=new PhotoToLoad(url, imageView, folder, call);
        executorService.submit(new PhotosLoader(p));
    }
    
    private Bitmap getBitmap(File folder, String url) {
    	// The same URL always maps to the same file within a folder, so a second request reads
    	// from disk instead of downloading.
    	String filename = Utils.MD5EncodeString(url);
 
        //I identify the file
        File f = new File(folder, filename);
        

        // A missing or undecodable file makes decodeFile return null, which falls through to the
        // download.
        Bitmap b = decodeFile(f);
        if(b!=null)
            return b;
        
        //Otherwise I download it from the web
        try {
            URL imageUrl=new URL(url);
            HttpURLConnection conn=(HttpURLConnection)imageUrl.openConnection();
            
            // Connect and read each time out after 30 seconds; a timeout is caught below and
            // yields null.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            // The download goes straight into the cache file, so it is decoded from disk rather
            // than from the stream. A failed copy drops the partial file.
            try (InputStream is=conn.getInputStream(); OutputStream os=new FileOutputStream(f)) {
                ImageLoaderUtils.CopyStream(is, os);
            } catch (IOException e) {
                f.delete();
                throw e;
            }
 
            return decodeFile(f);
        } catch (Throwable ex){
           ex.printStackTrace();
           if(ex instanceof OutOfMemoryError)
               memoryCache.clear();
           return null;
        }

    }
 
    //decodes a cached file, returns null if it does not exist
    private Bitmap decodeFile(File f){
        // A missing file raises FileNotFoundException, an IOException, so the method returns null.
        // The first pass with inJustDecodeBounds only fills outWidth and outHeight, without
        // allocating pixels.
        try {
            //I decode the image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(f)) {
                BitmapFactory.decodeStream(in, null, o);
            }
            
            //On the image size we find the scale that we have to draw
            final int REQUIRED_SIZE=70;
            int width_tmp=o.outWidth, height_tmp=o.outHeight;
            int scale=1;
            // Halves both sides while both halves stay at least 70. A 500x300 image becomes
            // 250x150 (scale 2), then 125x75 (scale 4), and stops there because 62 is below 70,
            // giving scale 4.
            while(true){
                if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
                    break;
                width_tmp/=2;
                height_tmp/=2;
                scale*=2;
            }
 
            //the scaled options are built but the image is decoded at full size
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scale;
            try (FileInputStream in = new FileInputStream(f)) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {}
        return null;
    }
 
    //a pending image load: url, target view, cache folder and callback
    private class PhotoToLoad{
        public String url;
        public View imageView;
        public File folder;
        public CallBack displayCallback;
        public PhotoToLoad(String u, View i, File f, CallBack call){
            url=u; 
            imageView=i;
            folder=f;
            displayCallback = call;
        }
    }
    
    class PhotosLoader implements Runnable {
        PhotoToLoad photoToLoad;
        PhotosLoader(PhotoToLoad photoToLoad){
            this.photoToLoad = photoToLoad;
        }
        
        @Override
        public void run() {
        	Log.v("mylog", "isReused url="+photoToLoad.url+" result="+imageViewReused(photoToLoad));
            // Checked before loading so that a view rebound to another URL while this task waited
            // in the queue costs no disk or network work.
            if(imageViewReused(photoToLoad))
                return;
            Bitmap bmp = getBitmap(photoToLoad.folder, photoToLoad.url);
            // The bitmap is cached under its URL even if the view has since moved on, so a later
            // request for the same URL hits memory. bmp is null here when the load failed.
            memoryCache.put(photoToLoad.url, bmp);
            // Checked again because the download can take long enough for the view to be rebound.
            if(imageViewReused(photoToLoad))
                return;
            BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad);
            // Requires the view's context to be an Activity; the displayer then runs on its UI
            // thread, where views may be changed.
            Activity a = (Activity)photoToLoad.imageView.getContext();
            a.runOnUiThread(bd);
        }
    }
    
    boolean imageViewReused(PhotoToLoad photoToLoad){
        String tag = imageViews.get(photoToLoad.imageView);
        // A missing entry also counts as reused, so the load is dropped rather than shown.
        if(tag == null || !tag.equals(photoToLoad.url))
            return true;
        return false;
    }
    
    //Shows the loaded image on the ui thread
    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;
        public BitmapDisplayer(Bitmap b, PhotoToLoad p){bitmap=b;photoToLoad=p;}
            public void run()
            {
                // This last check, on the UI thread, catches a rebinding made after the worker
                // posted this runnable.
                if(imageViewReused(photoToLoad)){
                    return;
                }
                if(bitmap!=null){
                	// The compound type is tested first. A view of neither type receives no image,
                	// although the callback below still runs.
                	if(photoToLoad.imageView instanceof TapAutoLoadingImage){
	                	((ImageView)((TapAutoLoadingImage)photoToLoad.imageView).getChildAt(0)).setImageBitmap(bitmap);
	                	((TapAutoLoadingImage)photoToLoad.imageView).getChildAt(0).setVisibility(View.GONE);
	                	((TapAutoLoadingImage)photoToLoad.imageView).getChildAt(1).setVisibility(View.GONE);
	                	cu.fadeIn(((TapAutoLoadingImage)photoToLoad.imageView).getChildAt(0), 500);
                	}else if(photoToLoad.imageView instanceof ImageView){
                		((ImageView)photoToLoad.imageView).setImageBitmap(bitmap);
    	                photoToLoad.imageView.setVisibility(View.GONE);
                		cu.fadeIn(photoToLoad.imageView, 500);
                	}
                	if(photoToLoad.displayCallback != null) photoToLoad.displayCallback.execute(null);
                } else{
                	// On failure the callback is not run; a TapAutoLoadingImage shows child 1
                	// again and keeps child 0 hidden.
                	if(photoToLoad.imageView instanceof TapAutoLoadingImage){
                    	((TapAutoLoadingImage)photoToLoad.imageView).getChildAt(1).setVisibility(View.VISIBLE);
                    	((TapAutoLoadingImage)photoToLoad.imageView).getChildAt(0).setVisibility(View.GONE);
                	}else if(photoToLoad.imageView instanceof ImageView){
                		photoToLoad.imageView.setVisibility(View.VISIBLE);
                		photoToLoad.imageView.setVisibility(View.GONE);
                	}
                }
            }
    }

    /**
     * Only the memory cache is emptied; files already written to cache folders stay on disk.
     */
    public void clearCache() {
        memoryCache.clear();
    }
}
