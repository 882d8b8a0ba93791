package com.valteno.android.googlemapslib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads the animation frames of an overlay. Each frame is one image of the SWARM tiles that cover
 * the map's visible region, at the camera's zoom, for one of the latest valid times of the base
 * layer. Loading starts once the constructor returns: one frame per {@link PeriodicRunner} tick,
 * each on its own thread. The listener gets the frame times first, then each frame (oldest is
 * frame 0), on the main thread; a frame whose tiles all fail comes with a null bitmap.
 */
class FrameLoader implements Runnable
{
	private static final int TILE_SIZE = 256;
	// At most 4 by 4 tiles a frame; wider regions are loaded at a lower zoom.
	private static final int MAX_TILES_PER_SIDE = 4;
	private static final long FRAME_INTERVAL_MILLIS = 100;

	private volatile FrameListener listener;
	private FrameTileProvider tileProvider;
	private List<String> times;
	private int zoom;
	private int minTileX;
	private int minTileY;
	private int columns;
	private int rows;
	private LatLngBounds bounds;
	private AtomicInteger nextFrame = new AtomicInteger();
	private Handler handler = new Handler(Looper.getMainLooper());
	private PeriodicRunner runner;

	public FrameLoader(GoogleMap map, String baseLayer, String layerParams, String style, FrameTimes frameTimes, int frames)
	{
		this.tileProvider = new FrameTileProvider(TILE_SIZE, TILE_SIZE, baseLayer, layerParams, style, frameTimes);

		// The latest times, oldest first
		List<String> allTimes = this.tileProvider.getFrameTimes();
		allTimes = (null != allTimes) ? allTimes : new ArrayList<String>();
		this.times = new ArrayList<>(allTimes.subList(Math.max(0, allTimes.size() - frames), allTimes.size()));

		final List<Calendar> imageTimes = new ArrayList<>();

		for (String time : this.times)
		{
			imageTimes.add(DateParser.parse(time, 0, "yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("UTC")));
		}

		computeTiles(map.getProjection().getVisibleRegion().latLngBounds, Math.round(map.getCameraPosition().zoom));

		// Posted before the first tick, so the times reach the listener before any frame.
		this.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				FrameListener frameListener = FrameLoader.this.listener;

				if (null != frameListener)
				{
					frameListener.onImageTimesAvailable(imageTimes);
				}
			}
		});

		this.runner = new PeriodicRunner(this, FRAME_INTERVAL_MILLIS, 0);
	}

	public void setListener(FrameListener listener)
	{
		// A null listener ends the loading at the next tick.
		this.listener = listener;
	}

	private void computeTiles(LatLngBounds region, int cameraZoom)
	{
		double west = worldX(region.southwest.longitude);
		double east = worldX(region.northeast.longitude);
		double north = worldY(region.northeast.latitude);
		double south = worldY(region.southwest.latitude);

		if (east < west)
		{
			// The region crosses the 180th meridian.
			east += 1.0;
		}

		this.zoom = Math.max(0, Math.min(21, cameraZoom));

		while (true)
		{
			int worldTiles = 1 << this.zoom;
			this.minTileX = (int) Math.floor(west * worldTiles);
			this.minTileY = Math.max(0, Math.min(worldTiles - 1, (int) Math.floor(north * worldTiles)));
			this.columns = Math.min(worldTiles, (int) Math.floor(east * worldTiles) - this.minTileX + 1);
			this.rows = Math.max(0, Math.min(worldTiles - 1, (int) Math.floor(south * worldTiles))) - this.minTileY + 1;

			if (((this.columns <= MAX_TILES_PER_SIDE) && (this.rows <= MAX_TILES_PER_SIDE)) || (0 == this.zoom))
			{
				break;
			}

			this.zoom--;
		}

		double worldTiles = 1 << this.zoom;
		double westLongitude = this.minTileX / worldTiles * 360.0 - 180.0;
		// A frame as wide as the world ends just short of its west edge.
		double eastLongitude = Math.min((this.minTileX + this.columns) / worldTiles * 360.0 - 180.0, westLongitude + 359.999999);

		this.bounds = new LatLngBounds(new LatLng(latitude((this.minTileY + this.rows) / worldTiles), westLongitude),
				new LatLng(latitude(this.minTileY / worldTiles), eastLongitude));
	}

	// Web Mercator: the fraction of the world east of the 180th meridian, and south of its top edge.
	private static double worldX(double longitude)
	{
		return (longitude + 180.0) / 360.0;
	}

	private static double worldY(double latitude)
	{
		double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
		return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
	}

	private static double latitude(double worldY)
	{
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * worldY))));
	}

	@Override
	public void run()
	{
		final int frameNum = this.nextFrame.getAndIncrement();
		final int totalFrames = this.times.size();

		if ((frameNum >= totalFrames) || (null == this.listener))
		{
			this.runner.stop();
			return;
		}

		final Bitmap bitmap = loadFrame(this.times.get(frameNum));

		this.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				FrameListener frameListener = FrameLoader.this.listener;

				if (null != frameListener)
				{
					frameListener.onFrameAvailable(frameNum, totalFrames, bitmap, FrameLoader.this.bounds);
				}
			}
		});
	}

	private Bitmap loadFrame(String time)
	{
		Bitmap frame = null;
		Canvas canvas = null;
		int worldTiles = 1 << this.zoom;

		for (int row = 0; row < this.rows; row++)
		{
			for (int column = 0; column < this.columns; column++)
			{
				int tileX = ((this.minTileX + column) % worldTiles + worldTiles) % worldTiles;
				Bitmap tile = loadTile(this.tileProvider.getTileUrl(tileX, this.minTileY + row, this.zoom, time));

				if (null != tile)
				{
					if (null == frame)
					{
						frame = Bitmap.createBitmap(this.columns * TILE_SIZE, this.rows * TILE_SIZE, Bitmap.Config.ARGB_8888);
						canvas = new Canvas(frame);
					}

					canvas.drawBitmap(tile, null, new Rect(column * TILE_SIZE, row * TILE_SIZE, (column + 1) * TILE_SIZE, (row + 1) * TILE_SIZE), null);
				}
			}
		}

		return frame;
	}

	private static Bitmap loadTile(URL url)
	{
		Bitmap tile = null;

		if (null != url)
		{
			Request request = new Request.Builder().url(url).build();

			try (Response response = WDTSwarmManager.getInstance().getHttpClient().newCall(request).execute())
			{
				if (response.isSuccessful())
				{
					byte[] data = response.body().bytes();
					tile = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
			}
			catch (IOException e)
			{
				// A missing tile leaves its part of the frame empty.
			}
		}

		return tile;
	}
}
