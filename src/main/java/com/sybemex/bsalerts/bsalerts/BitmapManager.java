/*
 * Keeps named bitmaps in a small in-memory LRU cache that is backed by PNG files in the app's
 * private storage. setImage puts a bitmap in the cache at once and writes its file on a background
 * task. getImage and getImageWithCompletion look in the cache first; on a miss they read and
 * decode the file, which also puts the bitmap back in the cache. The cache is a static created on
 * first use and shared by all callers, so the public methods that touch it call initCacheIfNeeded
 * first. hasImage checks only the file, not the cache, and SerialBitmap carries a bitmap through
 * Java serialization as raw PNG bytes.
 */
package com.sybemex.bsalerts.bsalerts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class BitmapManager
{
	/**
	 * LruCache's default sizeOf counts each entry as 1, so the limit of 10 set below counts
	 * bitmaps, not bytes: an eleventh distinct put evicts the least recently used one.
	 */
	private static LruCache<String, Bitmap>		bitmapCache;
	
	static private void initCacheIfNeeded()
	{
		if(bitmapCache == null)
			bitmapCache = new LruCache<String, Bitmap>(10);
	}
	
	/**
	 * Writes the bitmap's PNG bytes to a private file named "location_image_" plus the key, so
	 * name "home" becomes location_image_home; MODE_PRIVATE replaces any existing file of that
	 * name.
	 */
	static private void saveToHD(String name, Bitmap bitmap, Context c)
	{
		FileOutputStream objectOut = null;
		try 
		{
			objectOut = c.openFileOutput("location_image_" + name, Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// If the file could not be opened, nothing is written and the failure is only printed.
		if(objectOut != null)
		{
			ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument 0 is ignored and the full image is kept.
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, imageOutputStream);
			byte[] buffer = imageOutputStream.toByteArray();
			try {
				objectOut.write(buffer);
			} catch (IOException e1) 
			{
				e1.printStackTrace();
			}
			try {
				objectOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the whole file into memory one byte at a time, decodes it, and caches the result under
	 * the same key. Returns null when the file is missing or the bytes do not decode. It uses
	 * bitmapCache directly, so initCacheIfNeeded must already have run, as both callers ensure.
	 */
	static private Bitmap loadFromHD(String name, Context c)
	{
		Bitmap retBitmap = null;
		FileInputStream objectOut = null;
		try 
		{
			objectOut = c.openFileInput("location_image_" + name);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if(objectOut != null)
		{
			ByteArrayOutputStream output = new ByteArrayOutputStream();
	        int data;

	        try {
				while((data = objectOut.read()) != -1 )
				{
				    output.write(data);
				}
			} 
	        catch (IOException e1) 
			{
				e1.printStackTrace();
			}
			try {
				objectOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	        byte[] byteArray = output.toByteArray();
	        
		    retBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
			// Only a decoded bitmap is cached, because LruCache refuses null values.
			if(retBitmap != null)
				bitmapCache.put(name, retBitmap);
		}
	
		return retBitmap;
	}
	
	static public class SerialBitmap implements Serializable
	{
		/**
		 * Writes only the PNG bytes with no length prefix, so readObject has to treat every
		 * remaining byte of the stream as the image.
		 */
		private void writeObject(ObjectOutputStream oos) throws IOException
		{
			ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
			
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, imageOutputStream);
			byte[] buffer = imageOutputStream.toByteArray();
			oos.write(buffer, 0, buffer.length);
		}
		
		private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException
		{
			ByteArrayOutputStream output = new ByteArrayOutputStream();
	        int data;

	        // Reads to end of stream, so a SerialBitmap must be the last thing written to its
	        // stream.
	        while((data = inputStream.read()) != -1 ){
	            output.write(data);
	        }
	        byte[] byteArray = output.toByteArray();
	        
	        bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
		}
		  
        public Bitmap bitmap;
        
        public SerialBitmap(Bitmap bm)
        {
        	bitmap = bm;
        	
        }
	}
	
	/**
	 * Opening the file is the existence test: a missing file ends in the FileNotFoundException
	 * branch and gives false. A bitmap that is only in the cache, with its file write not yet
	 * finished, also reports false.
	 */
	static public boolean hasImage(String name, Context context)
	{
		boolean hasImage = false;
		try
		{
			FileInputStream image = context.openFileInput("location_image_" + name);
			if(image != null)
			{
				hasImage = true;
				image.close();
			}
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return hasImage;
	}
	
	static public Bitmap getImage(String name, Context context)
	{
		initCacheIfNeeded();

		Bitmap retImage = null;
		retImage = bitmapCache.get(name);
		if(retImage == null) // Not in memory, try loading from the hard drive.
		{
			retImage = loadFromHD(name, context);
		}
		
		return retImage;
	}
	
	static public void getImageWithCompletion(final String name, final Context context, final ImageCompletionHandler handler)
	{
		initCacheIfNeeded();
		
		// doInBackground runs on a worker thread and calls handler.handle there, not on the UI
		// thread, so the handler must move any view work to the main thread itself. It receives
		// null when neither the cache nor the file has the image.
		new AsyncTask<Void, Void, Void>() 
		{
			@Override
            protected Void doInBackground(Void... params) 
            {
				Bitmap retImage = null;
				retImage = bitmapCache.get(name);
				if(retImage == null) // Not in memory, try loading from the hard drive.
				{
					retImage = loadFromHD(name, context);
				}
				
				handler.handle(retImage);
				
				return null;
			}
		}.execute();
	}
	
	static public void setImage(final String name, final Bitmap image, final Context context)
	{
		initCacheIfNeeded();
		// Caching before the write starts lets getImage return the new bitmap at once, even while
		// its file is still being saved.
		bitmapCache.put(name, image);
		new AsyncTask<Void, Void, Void>() 
		{
			@Override
            protected Void doInBackground(Void... params) 
            {
				saveToHD(name, image, context);
				
				return null;
			}
		}.execute();
		
	}
	
}
