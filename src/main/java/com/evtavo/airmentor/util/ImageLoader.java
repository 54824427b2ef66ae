/*
 * Shows bitmaps in ImageViews from a local file path, downloading the file from a remote URL first
 * when it is absent. loadImage records the path each view last asked for, serves a cached bitmap
 * when it can, and otherwise starts a background thread. That thread downloads and decodes, then
 * posts to a Handler, which caches the bitmap and sets it only if the view still wants that path.
 * Both maps are weak-keyed, so entries can disappear once their keys are no longer referenced
 * elsewhere.
 */
package com.evtavo.airmentor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageLoader {

	private static final Logger LOG = LoggerFactory.getLogger(ImageLoader.class);
	
	/**
	 * Latest path requested per view; it lets a late result for an older request be dropped.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private Map<String, Bitmap> imageCache = Collections.synchronizedMap(new WeakHashMap<String, Bitmap>());
	
	/**
	 * The no-argument Handler binds to the Looper of the thread constructing this loader, so that
	 * thread must have one, and posted work runs there.
	 */
	Handler handler = new Handler();
	
	public void clear() {
		// Recycled bitmaps can no longer be drawn, so views still showing one need a new image.
		for (Map.Entry<String, Bitmap> entry : imageCache.entrySet()) {
			if (entry.getValue() != null) {
				entry.getValue().recycle();
			}
		}
		imageCache.clear();
		imageViews.clear();
	}
	
	public void loadImage(ImageView imageView, String localPath,String remotePath) {
		LOG.info("loadImage");
		
		imageViews.put(imageView, localPath);

		File fileLocalPath = new File(localPath);
		// A cached bitmap is used only while its file still exists; otherwise the file is fetched
		// and decoded again.
		if (imageCache.containsKey(localPath) && fileLocalPath.exists()) {
			Bitmap bitmap = imageCache.get(localPath);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				return;
			}
		}
				
		LOG.info("asyncTask." + localPath);
		
		ImageLoadThread runnable = new ImageLoadThread(imageView, localPath, remotePath);
		// Each cache miss starts its own thread, so repeated requests for one path can run at
		// once.
		new Thread(runnable).start();
	}
	
	class ImageLoadThread implements Runnable {
		
		ImageView imageView;
		String localPath;
		String remotePath;
		
		ImageLoadThread(ImageView imageView, String localPath, String remotePath) {
			this.imageView = imageView;
			this.localPath = localPath;
			this.remotePath = remotePath;
		}
		
		@Override
		public void run() {	
				
			
			// cache to file.
			File fileImage = new File(localPath);
			// The file acts as a disk cache: an existing file is used as is and never downloaded
			// again, so a failed download leaves no file behind.
			if (!fileImage.exists()){
				URL url;
				try {
					url = new URL(remotePath);
					// Both streams are closed on every path, the error paths included.
					try (InputStream inputStream = url.openStream();
							FileOutputStream fileStream =new FileOutputStream(fileImage)) {
						byte[] buffer= new byte[1024];
						int bufferLength;
						while ((bufferLength =inputStream.read(buffer)) != -1) {
								fileStream.write(buffer, 0, bufferLength);
						}
					    fileStream.flush();
					}
				}catch (MalformedURLException e) {
					e.printStackTrace();
					LOG.error("Load event photo failed MalformedURLException."+ e.toString());
					return;
				} catch (IOException e) {
					e.printStackTrace();
					LOG.error("Load event photo failed IOException."+ e.toString());
					// A partial file would pass for the picture from then on.
					fileImage.delete();
					return;
				}
			}
			
			if (fileImage.exists()) {
				Bitmap bitmap = null;
				try {
					// decodeFile gives null for a file it cannot decode; the posted runnable then
					// sets nothing.
					bitmap = BitmapFactory.decodeFile(fileImage.getAbsolutePath());
				} catch (Exception e) {
					return;
				} catch (OutOfMemoryError e) {
					LOG.error("OutOfMemoryError:" + e.toString());
					try {
						System.gc();
					} catch (Exception ex) {
						LOG.error("System GC:" + ex.toString());
					}
					return;
				}
				
				// Caching and touching the view happen on the Handler's thread rather than on this
				// worker thread.
				handler.post(new ImageLoadRunnable(imageView, localPath, bitmap));
			}
		}		
	}
	
	class ImageLoadRunnable implements Runnable {

		ImageView imageView;
		String localPath;
		Bitmap bitmap;
		
		ImageLoadRunnable(ImageView imageView, String localPath, Bitmap bitmap) {
			this.imageView = imageView;
			this.localPath = localPath;
			this.bitmap = bitmap;
		}

		@Override
		public void run() {
			
			if (localPath != null && bitmap != null) {
				// The bitmap is cached even when the view has since asked for another path.
				imageCache.put(localPath, bitmap);				
			}
			
			if (localPath == null || bitmap == null || imageView == null) return;
			
			if (!imageViews.containsKey(imageView)) return;
			
			String currentPath = imageViews.get(imageView);
			// Paths compare without case; a view that now wants a different path keeps its newer
			// image.
			if (currentPath == null || localPath.equalsIgnoreCase(currentPath)) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
