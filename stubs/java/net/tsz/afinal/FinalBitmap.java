package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the outside image loader (afinal's FinalBitmap), which can't be had here.
 * display() fetches the image on a background thread with HttpURLConnection, decodes it with
 * BitmapFactory and sets it on the ImageView on the main thread; when a view is asked for several
 * images, the last request wins. Nothing is cached.
 */
public class FinalBitmap
{
	private Handler handler = new Handler(Looper.getMainLooper());
	// Latest url asked for each view; touched on the main thread only.
	private Map<ImageView, String> requests = new WeakHashMap<ImageView, String>();

	private FinalBitmap()
	{
	}

	public static FinalBitmap create(Context context)
	{
		return new FinalBitmap();
	}

	public void display(final ImageView imageView, final String url)
	{
		requests.put(imageView, url);
		new Thread()
		{
			@Override
			public void run()
			{
				final Bitmap bitmap = load(url);
				if (bitmap == null)
				{
					return;
				}
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (url.equals(requests.get(imageView)))
						{
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		}.start();
	}

	private static Bitmap load(String url)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream is = conn.getInputStream();
			try
			{
				return BitmapFactory.decodeStream(is);
			}
			finally
			{
				is.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}
}
