/*
 * Writes bitmaps to files and deletes files. One method saves a drawable as PNG unless the target
 * already has content, and another saves a Bitmap as JPEG into a directory, removing the partly
 * written file on failure.
 */
package com.drarivik.zhuhai.k8.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.drarivik.android.common.log.KLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DrawableUtil {
	private static final String TAG = "DrawableUtil";

	/**
	 * 將繪圖物件存成指定格式
	 * 
	 * @param drawable
	 * @param target
	 * @return
	 */
	public static final boolean saveDrawable2File(Drawable drawable, File target)	{
		// An existing non-empty target counts as success and is left untouched, so the drawable is
		// not written again.
		boolean isOkay = true;    
		if (target.exists() && target.length() > 0) {
		
		} else {
		    FileOutputStream fOut = null;
		    try {
		        // A failure to create or open the file sets the result to false. The following
		        // steps still run, and any exception they raise is caught, so the result stays
		        // false.
		        target.createNewFile();
		        fOut = new FileOutputStream(target);
		    } catch (FileNotFoundException e) {
		    	isOkay = false;
		    	KLog.w(TAG, e.getMessage(), e);
		    } catch (IOException e) {
		    	isOkay = false;
		    	KLog.w(TAG, e.getMessage(), e);
		    }
		    try {
		    	// The drawable must be a BitmapDrawable; any other type raises ClassCastException,
		    	// which is caught below as a failure. PNG is lossless, so the quality value 100
		    	// has no effect.
		    	Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		    	bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		        fOut.flush();
		    } catch (IOException e) {
		    	isOkay = false;
		    	KLog.w(TAG, e.getMessage(), e);
		    } catch (Exception e) {
		    	isOkay = false;
		    	KLog.w(TAG, e.getMessage(), e);
		    }
		    try {
		        fOut.close();
		    } catch (IOException e) {
		    	KLog.w(TAG, e.getMessage(), e);
		    } catch (Exception e) {
		    	isOkay = false;
		    	KLog.w(TAG, e.getMessage(), e);
		    }
		}
		return isOkay;
	}
	
	static public void saveBitmapFile(Bitmap bm, String path, String fileName) {  
        File dirFile = new File(path);  
        if(!dirFile.exists()){  
            dirFile.mkdir();  
        }  
        try {
            // path is joined to fileName without a separator, so path must end with one; mkdir
            // creates only the last missing directory level.
            File targetFile = new File(path + fileName);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(targetFile));  
            // Writes JPEG at quality 80; on any exception the partly written file is deleted.
            bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);  
            bos.flush();  
            bos.close();  
        } catch (Exception e){
        	deleteFile(path + fileName);
			KLog.w(TAG, e);
        }
    }
    
    public static boolean deleteFile(String fileName){
        File file = new File(fileName);  
        // Returns true only for an existing regular file, whatever File.delete reports;
        // directories and missing paths give false.
        if(file.isFile() && file.exists()){  
            file.delete();  
            return true;  
        }  
        return false;  
    }
}
