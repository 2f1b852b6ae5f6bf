package com.selleto.togoappg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.selleto.gtap.utils.BackgroundAsyncTask;
import com.selleto.gtap.utils.CommonUtility;
import com.selleto.gtap.utils.DownloadTask;
import com.selleto.gtap.utils.Utils;
import com.selleto.togoappg.utils.TapAutoLoadingImage;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * executeOnExecutor is only called behind an SDK_INT >= 11 check, which is why the NewApi lint
 * check is silenced here.
 */
@SuppressLint("NewApi")
public class ImageManager {
	
	private CommonUtility cu;
	
	private static final String TAG="ImageManager";
	
	private ImageQueue imageQueue = new ImageQueue();
	private ImageQueueForSetup imageQueueForSetup = new ImageQueueForSetup();
	 
	private Thread imageLoaderThread = new Thread(new ImageQueueManager());
	private Thread imageSetterThread = new Thread(new ImageQueueManagerForSetup());
	
	private String folder;
	public Activity context;
	 
	/**
	 * Decoded bitmaps keyed by url. Weak references let the GC reclaim them, and a cleared entry
	 * stays in the map, so a lookup can find the key but a null bitmap. Synchronized, as setup
	 * tasks write it on the thread pool while the UI and setter threads read it.
	 */
	public Map<String,WeakReference<Bitmap>> imageMap=Collections.synchronizedMap(new HashMap<String,WeakReference<Bitmap>>());
	  
	public ImageManager(Activity context,String folder)   {
		init(context,folder);
	}
	
	private void init (Activity context,String folder){
		// Make background thread low priority, to avoid affecting UI performance
		imageLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
		this.context=context;
		this.folder=folder;
		cu =new CommonUtility(context);
	}
	  
	public void displayImage(String url,String folder,Activity context,TapAutoLoadingImage thumb)
	{
		// the view's tag holds the url it should show
		thumb.setTag(url);
		
		// A url already in the map was decoded before. The setup queue reuses the bitmap if it is
		// still alive, or decodes the file again.
		if(imageMap.containsKey(url)) {
			Log.v(TAG,"queue image ="+url);
			queueImageForSetup(url, folder, context, thumb);
		}else{
			// A file under the hashed name means no download is needed, so it is decoded straight
			// from disk.
			if(existsThumb(getPath(folder,url))){
				Log.v(TAG,"setup image ="+url);
				setUpImage(url, folder, thumb,true);
			}else{
				Log.v(TAG,"queue image with clear ="+url);
				queueImage(url, folder, context, thumb);  
				// Clears the view so a recycled row doesn't keep showing the previous url's image
				// while this one downloads.
				thumb.removeImage();
			}
		}
	}
	
	/**
	 * Files are named by the MD5 of the url, so "cache" gives "cache/<hash>", and a null folder
	 * gives just "<hash>". If hashing throws, the result is null.
	 */
	private String getPath(String folder,String url){
		String path=null;
		try {
			if(folder!=null){
				path=folder+"/"+Utils.MD5EncodeString(url); 
			}else{
				path=Utils.MD5EncodeString(url);
			}
		} catch(Exception e){}
		return path;
	} 
	
	public static Animation getAnimation(){
		Animation animation = new AlphaAnimation(0, 1);  
		animation .setDuration(100);     
		return animation;
	}
	
	
	
	public void queueImage(String url,String folder,Activity context,TapAutoLoadingImage thumb)
	{
		// Drops pending requests for this view, so a recycled view only loads its latest url.
		imageQueue.clean(thumb);
		
		ImageRef p=new ImageRef(url,thumb,folder);
		synchronized(imageQueue.imageRefs) {
			Log.v(TAG,"put item="+url);
			// The queue is a stack, so the most recently requested image is loaded first.
			imageQueue.imageRefs.push(p);
			imageQueue.imageRefs.notifyAll();
		}
		
		// Start thread if it's not started yet
		if(imageLoaderThread.getState()==Thread.State.NEW) 
			imageLoaderThread.start();
	}
	
	
	//task for the queue
	private class ImageQueue
	{ 
		private Stack<ImageRef> imageRefs = new Stack<ImageRef>(); 
		
		/**
		 * Views are matched by identity. i is not advanced after a removal because the next
		 * element shifts into slot i. The stack is held meanwhile, so the loader thread's pop waits.
		 */
		public void clean(TapAutoLoadingImage thumb){
			synchronized(imageRefs) {
				int i=0;
				while(i<imageRefs.size()){
					ImageRef ref=imageRefs.get(i);
					if(ref.thumb==thumb){
						imageRefs.remove(i);
						continue;
					} 
					i++;
				}
			}
		}
	} 
	  
	private class ImageRef
	{
		public String url;
		public TapAutoLoadingImage thumb; 
		public String path;
		public ImageRef(String u,TapAutoLoadingImage thumb,String path){
			url=u;
			this.thumb=thumb;
			this.path=path;
		}
	}
	  
	private boolean getBitmap(ImageRef imageToLoad) {	
		return downloadImage(imageToLoad);  
	}
	
	private boolean existsThumb(String path){
		boolean exists=false;       
		try
		{
			File f= new File(path);
			if (f.exists())
				exists=true;
		}
		catch(Exception e){
			Log.e(TAG,e.getMessage());
		}
		return exists; 
	}
	  
	//The thread manager
	private class ImageQueueManager implements Runnable {
		@Override
		public void run() {
			try 
			{
				Looper.prepare();
				while(true)
				{
					// Thread waits until there are images in the
					// queue to be retrieved
					synchronized(imageQueue.imageRefs) {
						// Checked under the lock, so a push in between is not missed. Woken by
						// notifyAll in queueImage after a push.
						if(imageQueue.imageRefs.size() == 0) {
							imageQueue.imageRefs.wait();
						}
					}
	 
					// When we have images to be loaded
					if(imageQueue.imageRefs.size()!=0)
					{
						// Temporarily stores the image to be processed
						ImageRef imageToLoad;
						 
						synchronized(imageQueue.imageRefs) {
							imageToLoad =imageQueue.imageRefs.pop();
						} 
						
						getBitmap(imageToLoad);				
					}

					// Stop when the thread is interrupted
					if(Thread.interrupted())
						break;
				}
			}
			catch (InterruptedException e) {
				Log.e(TAG,e.getMessage());
			}
		}
	}
	
	/**
	 * Returns true as soon as a download task is started, not when it finishes. It returns false
	 * for an empty url or when nothing could be shown.
	 */
	private boolean downloadImage(final ImageRef imageToLoad){  
		
		if(imageToLoad.url==null || imageToLoad.url.equals("")) 
			return false;
		
		if(!cu.checkConnection())
			return notDownloaded(imageToLoad);
			
		// The download writes a file of its own, renamed to the hashed name once complete, so a
		// partial file never counts as cached.
		final File file=new File(getPath(imageToLoad.path,imageToLoad.url));
		final File part=new File(file.getPath()+"."+System.nanoTime());
		FileOutputStream out=null;
		try{
			out=new FileOutputStream(part);
			BackgroundAsyncTask task=new BackgroundAsyncTask(
					new DownloadTask(context,imageToLoad.url,out){
						@Override
						public void onSuccess() {
							part.renameTo(file);
							setUpImage(imageToLoad.url,imageToLoad.path,imageToLoad.thumb,true);
						}
						@Override
						public void onProgress(int percent) {}
						@Override
						public void onError(Exception ex) {
							part.delete();
							imageToLoad.thumb.setBlank();
						}
					},null);
			// From API 11 the thread pool is used so downloads run in parallel instead of one
			// after another.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,null);
			}else{
				task.execute((Object[]) null);
			}
		}catch(Exception e){
			// A download that could not start leaves no open stream and no file.
			try{
				if(out!=null) out.close();
			}catch(Exception ex){}
			part.delete();
			return notDownloaded(imageToLoad);
		}
		return true;  
	}
	
	/**
	 * Returns true only if an existing file was set up instead.
	 */
	protected boolean notDownloaded(final ImageRef imageToLoad){
		if(existsThumb(getPath(imageToLoad.path,imageToLoad.url))){
			setUpImage(imageToLoad.url,imageToLoad.path,imageToLoad.thumb, true);
		}else{
			 if(imageToLoad.thumb.progress!=null){
				  context.runOnUiThread(new Runnable(){
						public void run(){
							imageToLoad.thumb.setBlank();
					  }
				  });
			  }
			  return false;
		}
		return true;
	}
	 
	protected void setUpImage(final String url,final String path,final TapAutoLoadingImage thumb,final Boolean fade){
		AsyncTask<Integer,Integer,Integer> task=new AsyncTask<Integer,Integer,Integer>(){
			@Override
			protected Integer doInBackground(Integer... params) {
				try{
					 Bitmap bmp=BitmapFactory.decodeFile(getPath(path,url));
					 
					 // decodeFile gives null for an incomplete or unreadable file. Both the cache
					 // entry and the file are dropped so a later request downloads it again.
					 if(bmp==null){
						 removeImage(path, url);	 
					 }else{
						 // Cached before the tag check, so the bitmap is reused even if this view
						 // has moved on.
						 imageMap.put(url,new WeakReference<Bitmap>(bmp));
						 
						  //the tag of UI is equal to url
						  Object tag=thumb.getTag();
						  if(tag!=null){ 
							  // By now the view may have been recycled for another url. It is only
							  // updated if its tag still names this one.
							  if(((String)tag).equals(url)){
								  BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, thumb,fade);
								  // Assumes the view's context is an Activity. Any other context
								  // makes the cast throw, and the exception is logged below.
								  Activity a=(Activity)thumb.getContext();
								  a.runOnUiThread(bmpDisplayer);
							  }
						  }
					 }
				}catch(Exception e){
					Log.e(TAG,"setupImage error "+e.getMessage());
				} 
				return null;
			}
		};
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Integer[]{0});
		}else{
			task.execute(new Integer[]{0});
		}
	}
	
	//Used to display bitmap in the UI thread
	private class BitmapDisplayer implements Runnable{
		Bitmap bitmap;
		TapAutoLoadingImage thumb;
		boolean fade;
		
		public BitmapDisplayer(Bitmap b,TapAutoLoadingImage thumb,boolean fade){
			bitmap=b;
			this.thumb=thumb;
			this.fade=fade;
		}
		
		public void run()
		{
			if(bitmap!=null){
				thumb.setUpImage(bitmap,fade);
			}else{
				thumb.removeImage();
			}
		}
	}
	    
	/**
	 * Clears both the cache entry and the file, so the next request for the url falls through to a
	 * download.
	 */
	private void removeImage(String path,String url) {
		if(imageMap.containsKey(url)) {
			imageMap.remove(url);
		} 
		File f=new File(getPath(path,url));
		f.delete();
	} 
	
	 
	private static Bitmap emptyBitmap() {
		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		Bitmap bmp = Bitmap.createBitmap(1, 1, conf); // this creates a 1px, 1px MUTABLE bitmap
		return bmp;
	}

	
	//RENDER QUEUE
	public void queueImageForSetup(String url,String folder,Activity context,TapAutoLoadingImage thumb)
	{
		imageQueueForSetup.clean(thumb);
		ImageRef p=new ImageRef(url,thumb,folder);
		synchronized(imageQueueForSetup.imageRefs) {
			imageQueueForSetup.imageRefs.push(p);
			imageQueueForSetup.imageRefs.notifyAll();
		}
		
		// Start thread if it's not started yet
		if(imageSetterThread.getState()==Thread.State.NEW) 
			imageSetterThread.start();
	}
	//task for the queue
	private class ImageQueueForSetup
	{ 
		private Stack<ImageRef> imageRefs = new Stack<ImageRef>(); 
		
		public void clean(TapAutoLoadingImage thumb){
			try{
				synchronized(imageRefs) {
					int i=0;
					while(i<imageRefs.size()){
						ImageRef ref=imageRefs.get(i);
						if(ref.thumb==thumb){
							imageRefs.remove(i);
							continue;
						} 
						i++;
					}
				}
			} catch(Exception e){
				Log.e(TAG,"ERROR",e);
			}
		}
	}
	//The thread manager
	private class ImageQueueManagerForSetup implements Runnable {
		@Override
		public void run() {
			try 
			{ 
				Looper.prepare();
				while(true)
				{
					// Thread waits until there are images in the
					// queue to be retrieved
					synchronized(imageQueueForSetup.imageRefs) {
						if(imageQueueForSetup.imageRefs.size() == 0) {
							imageQueueForSetup.imageRefs.wait();
						}
					}
	 
					// When we have images to be loaded
					if(imageQueueForSetup.imageRefs.size()!=0)
					{
						// Temporarily stores the image to be processed
						ImageRef imageToLoad;
						 
						synchronized(imageQueueForSetup.imageRefs) {
							imageToLoad =imageQueueForSetup.imageRefs.pop();
						} 
						 // The entry may have been removed, or its weak reference cleared, since
						 // queueing. In that case the bitmap is decoded from disk again.
						 WeakReference<Bitmap> ref=imageMap.get(imageToLoad.url);
						 Bitmap bmp=ref!=null?ref.get():null;
						 if(bmp==null){
							 setUpImage(imageToLoad.url,imageToLoad.path,imageToLoad.thumb, true);
						 }else{
							 imageToLoad.thumb.setUpImage(bmp,true); 
						 }
					}

					// Stop when the thread is interrupted
					if(Thread.interrupted())
						break;
				}
			}
			catch (InterruptedException e) {
				Log.e(TAG,e.getMessage());
			}
		}
	}
}
