/*
 * Maps an image URL to a file in the given folder, named by Utils.MD5EncodeString(url), the same
 * naming ImageLoader.getBitmap uses.
 */
package com.selleto.gtap.utils.imageloader;

import android.content.Context;

import com.selleto.gtap.utils.Utils;

import java.io.File;

public class FileCache {
        
    public FileCache(Context context){
    }

    public File getFile(File folder, String url){
     String filename = Utils.MD5EncodeString(url);
        return new File(folder, filename);
    }
    
    public void clear(){
    	
    }

}
