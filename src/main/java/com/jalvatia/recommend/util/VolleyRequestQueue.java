/*
 * Keeps one process-wide Volley request queue and an image loader built on it, both created lazily
 * on first use. getImageLoader goes through getInstance, so the loader is always bound to the
 * current queue.
 */
package com.jalvatia.recommend.util;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class VolleyRequestQueue
{
	private static RequestQueue sRequestQueue = null;
	
	private static ImageLoader sImageLoader = null;
	
	public static RequestQueue getInstance(Context context)
	{
		if (sRequestQueue == null)
		{
			sRequestQueue = Volley.newRequestQueue(context);
		}
		
		if(sImageLoader == null){
			sImageLoader = new ImageLoader(sRequestQueue, new BitmapLruCache());
		}
		
		return sRequestQueue;
	}
	
	public static ImageLoader getImageLoader(Context context){
		if(sImageLoader == null){
			getInstance(context);
		}
		return sImageLoader;
	}

	public static void destroyInstance()
	{
		if (sRequestQueue != null)
		{
			sRequestQueue.stop();
		}
		// Both fields are cleared after stopping, so the next getInstance call builds a fresh
		// queue and a loader tied to it.
		sRequestQueue = null;
		sImageLoader = null;
	}
}
