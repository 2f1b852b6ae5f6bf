/*
 * Downloads a URL with an HTTP GET and reports through the subclass's onProgress, onSuccess and
 * onError callbacks. These are posted to the activity's UI thread when an activity was given, and
 * otherwise run on the calling worker thread. execute picks stream mode when an OutputStream was
 * supplied and otherwise writes to the file. The body is copied in 1024-byte chunks, and
 * bytesWritten against the content length gives the progress. In file mode, setRunning(false)
 * called from elsewhere stops the copy at the next chunk.
 */
package com.selleto.gtap.utils;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class DownloadTask implements Task {
   private File file;
   private String url;
   private boolean https;
   /**
    * Set only after the whole body was read; it tells the inner error handlers whether a failure
    * still counts.
    */
   boolean ok;
   private OutputStream out;
   /**
    * Content length cast to int; it is -1 when the server sends none.
    */
   int size;
   int bytesWritten;
   private Activity activity;
   /**
    * Set directly or through setRunning; file mode reads it through isRunning between chunks.
    */
   public boolean running; 
      
   public DownloadTask(Activity activity, String url, File file) {
      this.activity = activity;
      this.url = url;
      this.file = file;
      this.https=false;
   }
   
   public DownloadTask(Activity activity, String url, File file,boolean https) {
       this.activity = activity;
       this.url = url;
       this.file = file;
       this.https=https;
    }
   
   public DownloadTask(Activity activity, String url, OutputStream out) {
      this.activity = activity;
      this.url = url;
      this.out = out;
   }
   
   @Override
   public boolean isRunning() {
    return running;
} 
   
   @Override
   public void setRunning(boolean running) {
    this.running = running;
} 
   
   @Override
   public void execute() throws Exception {
      // A missing out stream means file mode, and only the third constructor sets out.
      if (out==null) {
    	  executeForFile();
      } else {
    	  executeForOutPutStream();
      }
   }
   
   
   /**
    * Stream mode: out belongs to the caller and is never closed here. Errors before the end of the
    * stream reach onError, with or without an activity.
    */
   public void executeForOutPutStream() throws Exception {
	   ok = false;
	   try {
		  // Stream mode uses the client from Utils, while file mode builds a DefaultHttpClient.
		  HttpClient client = Utils.getNewHttpClient();
	      HttpGet httpGet = new HttpGet();
	      httpGet.setURI(new URI(url));
	      HttpResponse response = client.execute(httpGet);
	      final int httpStatusCode = response.getStatusLine().getStatusCode();
	      if (httpStatusCode == HttpStatus.SC_OK) {
	         HttpEntity entity = response.getEntity();
	         // A 200 response with no entity ends with no callback at all.
	         if (entity != null) {
	            size = (int) entity.getContentLength();
	            bytesWritten = 0;
	               try {
		            InputStream in = response.getEntity().getContent();
		            byte[] buffer = new byte[1024];
		            int len = 0;
		            while (true) {
		               len = in.read(buffer);
		               if (len == -1) {
		                  ok=true;
		                  in.close();
		                  if (activity!=null) {
						     activity.runOnUiThread(new Runnable() {
							    @Override
							    public void run() {

				                  DownloadTask.this.onSuccess();
							    }
						     });
		                  } else {
			                  DownloadTask.this.onSuccess();
		                  }
			              return;
		                  
		               }
		               out.write(buffer, 0, len);
			           bytesWritten += len;
		               if (activity!=null) {
					    activity.runOnUiThread(new Runnable() {
						 @Override
						 public void run() {
				        	try {
	                 		 // Percentage example: 512 of 2048 bytes gives 25. A size of -1 yields
	                 		 // negative values, and a size of 0 throws, which is passed to
	                 		 // onError.
	                 		 // bytesWritten is read when the runnable runs, so it may already
	                 		 // include later chunks.
	                 		 DownloadTask.this.onProgress((int) ((bytesWritten * 100L) / size));
			        		 } catch (Exception e) {
			        			 DownloadTask.this.onError(e);
			        		 }
						 }
					    });
		               }
		            }
                } catch (Exception e){
                   // An error before the end of the stream reaches onError below.
                   Log.e("DownloadTask", String.valueOf(e));
                   if (!ok)
                      throw e;
                } finally {
                	// Runs on success, on failure and on the early return alike, releasing the
                	// connection.
                	entity.consumeContent();
                }
	         }
	      } else {
	    	  // Any status other than 200 reports an error whose message carries the code, e.g.
	    	  // RequestFailed:HttpStatusCode=404.
	    	  if (activity!=null) {
	  			activity.runOnUiThread(new Runnable() {
	 				 @Override
	 				 public void run() {
	     				  DownloadTask.this.onError(new Exception("RequestFailed:HttpStatusCode="+httpStatusCode));
	 				 }
	  			});
	    	  } else {
			  	  onError(new Exception("RequestFailed:HttpStatusCode="+httpStatusCode));
	    	  }
	      }
	   } catch (final Exception e1) {
		  // Every Exception from the request or the copy ends here, so neither mode passes an
		  // Exception on to its caller.
		  if (activity!=null) {
	  			activity.runOnUiThread(new Runnable() {
	 				 @Override
	 				 public void run() {
	 	   		      DownloadTask.this.onError(e1);
	 				 }
	  			});
		  } else {
			  onError(e1);
		  }
	   }
   }
   
   
   public void executeForFile() throws Exception {
	   ok = false;
	   try {
		  // Set before the request; a caller stops the copy later by calling setRunning(false).
		  running=true;
		  DefaultHttpClient client = new DefaultHttpClient();
		  
	      HttpGet httpGet = new HttpGet();
	      httpGet.setURI(new URI(url));
	      HttpResponse response = client.execute(httpGet);
	      final int httpStatusCode = response.getStatusLine().getStatusCode();
	      if (httpStatusCode == HttpStatus.SC_OK) {
	         HttpEntity entity = response.getEntity();
	         if (entity != null) {
	            size = (int) entity.getContentLength();
	            bytesWritten = 0;
	               // The file is opened, and so truncated, only after a 200 response;
	               // try-with-resources also closes it when the copy fails.
	               try (FileOutputStream out = new FileOutputStream(file)) {
		            InputStream in = response.getEntity().getContent();
		            byte[] buffer = new byte[1024];
		            int len = 0;
		            while (true) {
		               len = in.read(buffer);
		               //if file downloading is completed
		               if (len == -1) {
		                  ok=true;
		                  // Closed before onSuccess, so the file is closed when the callback uses
		                  // it; the later close from try-with-resources does no harm.
		                  out.close();
		                  in.close();
		                  if (activity!=null) {
						     activity.runOnUiThread(new Runnable() {
							    @Override
							    public void run() {
				                  DownloadTask.this.onSuccess();
							    }
						     });
		                  } else {
			                  DownloadTask.this.onSuccess();
		                  }
			              return;
		                  
		               }
		               //if the download was cancelled, drop the partial file
		               if(!isRunning())
		               {
		                   // No callback of any kind is made for a cancel, and a cancel is seen
		                   // only after the next read returns data.
		                   out.close();
			               in.close();
		            	   file.delete();
		            	   Log.d("DownloadTask", "cancellato download");
		            	   return;
		               }
		               
		               out.write(buffer, 0, len);
			           bytesWritten += len;
		               if (activity!=null) {
					    activity.runOnUiThread(new Runnable() {
						 @Override
						 public void run() {
				        	// The product is computed in long before dividing because 30,000,000
				        	// bytes times 100 would exceed the int range.
				        	DownloadTask.this.onProgress((int) ((bytesWritten * 100L) / size));
						 }
					    });
		               }
		            }
                } catch (Exception e){
                   // A read or write error drops the partial file and reaches onError below;
                   // one after the download completed is only logged. running stays true.
                   Log.e("DownloadTask", "ERROR", e);
                   if (!ok) {
                      file.delete();
                      throw e;
                   }
                } finally {
                	entity.consumeContent();
                }
	         }
	      } else {
	    	  if (activity!=null) {
	  			activity.runOnUiThread(new Runnable() {
	 				 @Override
	 				 public void run() {
	     				  DownloadTask.this.onError(new Exception("RequestFailed:HttpStatusCode="+httpStatusCode));
	 				 }
	  			});
	    	  } else {
			  	  onError(new Exception("RequestFailed:HttpStatusCode="+httpStatusCode));
	    	  }
	      }
	   } catch (final Exception e) {
		  if (activity!=null) {
	  			activity.runOnUiThread(new Runnable() {
	 				 @Override
	 				 public void run() {
	 	   		      DownloadTask.this.onError(e);
	 				 }
	  			});
	  		  } else {
		  		onError(e);
	  		  }
	   }
   }
};
