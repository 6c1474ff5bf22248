package com.jalvatia.recommend.util;

import android.content.Context;

import com.jalvatia.v4.a.s;
import com.jalvatia.v4.b.ab;
import com.jalvatia.v4.b.m;

public class VolleyRequestQueue
{
	private static s sRequestQueue = null;
	
	private static m sImageLoader = null;
	
	public static s getInstance(Context context)
	{
		if (sRequestQueue == null)
		{
			sRequestQueue = ab.a(context);
		}
		
		if(sImageLoader == null){
			sImageLoader = new m(sRequestQueue, new BitmapLruCache());
		}
		
		return sRequestQueue;
	}
	
	/**
	 * The loader is created only inside getInstance, so a first call here also creates the shared
	 * queue.
	 */
	public static m getImageLoader(Context context){
		if(sImageLoader == null){
			getInstance(context);
		}
		return sImageLoader;
	}

	public static void destroyInstance()
	{
		if (sRequestQueue != null)
		{
			sRequestQueue.b();
		}
	}
}
