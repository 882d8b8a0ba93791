package com.valteno.android.googlemapslib;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.TimeZone;

/**
 * Instances of the {@link WDTSwarmOverlay} class are interchangeable objects
 * that enable map users to retrieve animated Swarm imagery on demand. To
 * provide maximum flexibility, {@link WDTSwarmOverlay} objects automatically
 * load on-demand camera changes, and allow map users to
 * {@link #updateOverlayParams(java.lang.String, java.lang.String) update the
 * map at runtime}. Overlay clients can request up to
 * eight frames of {@link #setNumAnimationFrames(int) animation imagery}.<p>
 * Overlays can provide additional information
 * to their clients (e.g. {@link android.app.Activity}) with
 * {@link WDTSwarmOverlayListener} objects.<p> The {@link WDTSwarmManager}
 * returns fully configured overlay objects through its factory methods.
 */
public final class WDTSwarmOverlay extends Observable implements FrameTimesListener, FrameListener
{
	private WDTSwarmOverlayListener listener;

	private String baseLayer;
	private String layerParams;
	private String layerStyle;
	private boolean paramsChanged;

	/**
	 * Created when the first frame loads and discarded by remove(). Keys are "frame" plus the
	 * loader's frame number, e.g. "frame3".
	 */
	private LruCache<String, BitmapDescriptor> frameCache;
	private ArrayList<Calendar> imageTimes;
	private float transparency;

	private int frameIndex;
	private int framesProcessed;
	private int requestedFrames;
	private boolean animating;

	private TileOverlay tileOverlay;
	private GroundOverlay groundOverlay;
	private FrameLoader frameLoader;
	private FrameTimesTask frameTimesTask;
	private FrameTimes frameTimes;
	private Handler handler;
	/**
	 * Runs every 500 ms on handler while animating. It steps frameIndex, wrapping to 0 when it
	 * reaches the number of cached frames, and shows that frame. It reschedules itself every time;
	 * only remove() stops it.
	 */
	private Runnable frameAdvancer = new Runnable()
	{
		@Override
		public void run()
		{
			BitmapDescriptor descriptor;

			// Advance the frame index
			WDTSwarmOverlay.this.frameIndex++;

			if (WDTSwarmOverlay.this.frameIndex == WDTSwarmOverlay.this.frameCache.size())
			{
				WDTSwarmOverlay.this.frameIndex = 0;
			}

			// Show the frame and notify the listener
			descriptor = WDTSwarmOverlay.this.frameCache.get("frame" + WDTSwarmOverlay.this.frameIndex);

			// A frame not yet cached, or a missing ground overlay, skips the display but keeps the
			// timer running.
			if ((null != descriptor) && (null != WDTSwarmOverlay.this.groundOverlay))
			{
				WDTSwarmOverlay.this.groundOverlay.setImage(descriptor);
				WDTSwarmOverlay.this.updateDisplayedFrame();
			}

			// Schedule the next run
			WDTSwarmOverlay.this.handler.postDelayed(WDTSwarmOverlay.this.frameAdvancer, 500);
		}
	};

	/**
	 * Creates an overlay object for internal consumption.
	 */
	public WDTSwarmOverlay()
	{
		super();
		initDefaults();
	}

	/**
	 * Creates an overlay object with a {@link WDTSwarmOverlayListener listener}.
	 *
	 * @param inListener A {@link WDTSwarmOverlayListener listener} that
	 * generally implemented by an activity.
	 */
	public WDTSwarmOverlay(WDTSwarmOverlayListener inListener)
	{
		super();
		setListener(inListener);
		initDefaults();
	}

	private void initDefaults()
	{
		this.transparency = 0.5f;
		this.frameIndex = 0;
		this.framesProcessed = 0;
		this.requestedFrames = 6;
		this.animating = false;
		// The Handler binds to the constructing thread's looper, so the overlay must be created on
		// a looper thread, usually the main one. The frame timer runs there.
		this.handler = new Handler();
	}

	/**
	 * Allow external classes and {@link android.app.Activity} objects to
	 * subscribe for frame load events.
	 *
	 * @param inListener A {@link WDTSwarmOverlayListener} instance.
	 */
	public void setListener(WDTSwarmOverlayListener inListener)
	{
		this.listener = inListener;
	}

	/**
	 * Determine how many frames are available in the frame cache.<br> Allows
	 * external callers to ensure that enough frames have loaded into the cache
	 * before proceeding.
	 *
	 * @return The number of frames available.<br>
	 * A return value of {@code 0} suggests that no frames are loaded.<br>
	 */
	public int getNumAvailableFrames()
	{
		return (null != this.frameCache) ? this.frameCache.size() : 0;
	}

	/**
	 * Access the current zoom level for attached map.
	 *
	 * @return The camera zoom level of the map or 8.0f if the map is nil.
	 */
	public float getZoomLevel()
	{
		GoogleMap map = getMap();
		// Falls back to zoom 8.0 when no map is attached.
		return (null != map) ? map.getCameraPosition().zoom : 8.0f;
	}

	public GoogleMap getMap()
	{
		WDTSwarmManager manager = WDTSwarmManager.getInstance();
		return manager.getMap();
	}

	/**
	 * Determine if the current tile or ground overlay represents an animation.
	 *
	 * @return {@code true} if the object is in "animation" mode or not.
	 */
	public boolean isAnimating()
	{
		return this.animating;
	}

	/**
	 * Access the current frame index
	 *
	 * @return An {@link Integer} value for the current frame index or
	 * {@code 0} if there are no loaded frames.
	 */
	public int getFrameIndex()
	{
		return this.frameIndex;
	}

	/**
	 * Access the number of frames requested for an image animation
	 *
	 * @return An {@link Integer} value for the current number of requested
	 * frames.
	 */
	public int getNumRequestedFrames()
	{
		return this.requestedFrames;
	}

	/**
	 * Set the number of frames to request for image animation.
	 *
	 * @param inNumFrames A value in the range [2, 8] to specify the number of
	 * frames to download for an animation.
	 */
	public void setNumAnimationFrames(int inNumFrames)
	{
		// Values outside 2..8 are ignored. A new count applies the next time an animation starts.
		if ((inNumFrames > 1) && (inNumFrames <= 8))
		{
			this.requestedFrames = inNumFrames;
		}
	}

	// ---------------------------------------------------
	// | Methods for Controlling State, Appearance, Etc	 |
	// ---------------------------------------------------

	/**
	 * Enable or disable overlay "animation" mode.<br> In "animation" mode (i.e.
	 * when {@code inAnimating == true}, an animation
	 * {@link GroundOverlay} replaces the existing
	 * {@link TileOverlay}.<br> In "non-animating" mode (i.e. when
	 * {@code inAnimating == false}, a
	 * {@link TileOverlay} is added, replacing the current
	 * {@link GroundOverlay} object.
	 *
	 * @param inAnimating {@code true} to enable "animation" mode
	 */
	public void setAnimating(boolean inAnimating)
	{
		this.animating = inAnimating;

		// Before the first frame-times result there is nothing to draw; the mode is applied by the
		// refresh that result triggers.
		if (null != this.frameTimes)
		{
			refreshOverlay();
		}
	}

	/**
	 * Control the transparency of the current {@link TileOverlay} or
	 * {@link GroundOverlay}.
	 *
	 * @param inTransparency A float value in the range [0.0, 1.0].<p>
	 * For convenience, {@code inTransparency} values are "clipped" before
	 * setting the final transparency level.
	 */
	public void setTransparency(float inTransparency)
	{
		// Example: 1.5 is stored as 1.0 and -0.2 as 0.0. The stored value is also used by overlays
		// created later.
		if (inTransparency < 0.0f)
		{
			inTransparency = 0.0f;
		}

		if (inTransparency > 1.0f)
		{
			inTransparency = 1.0f;
		}

		this.transparency = inTransparency;

		if (null != this.groundOverlay)
		{
			this.groundOverlay.setTransparency(inTransparency);
		}

		if (null != this.tileOverlay)
		{
			this.tileOverlay.setTransparency(inTransparency);
		}
	}

	// ----------------------------------
	// | Support for Frame Processing |
	// ----------------------------------
	private void reportInitialProgress()
	{
		if (null != this.listener)
		{
			// Reports 0 of the requested frames before loading begins.
			this.listener.onOverlayFrameProcessed(0, getNumRequestedFrames());
		}
	}

	private void onFrameProcessed(int inNumExpectedFrames)
	{
		// Counts every frame callback, including those without a bitmap.
		this.framesProcessed++;

		if (null != this.listener)
		{
			this.listener.onOverlayFrameProcessed(this.framesProcessed, inNumExpectedFrames);
		}

		// Detaching the loader once all frames are in lets cameraChangedTo() start a new load.
		if (this.framesProcessed == inNumExpectedFrames)
		{
			cancelFrameLoader();
		}
	}

	/**
	 * Update the overlay to display the specified SWARM/BASE LAYER bundle.<br>
	 * If the {@link WDTSwarmOverlay} object is in "animation" mode, the update
	 * will also trigger an animated forecast.
	 *
	 * @param inBaseLayer A SWARM base layer identifier
	 * @param inLayerParams A comma-separated list of SWARM group identifiers
	 * @param inLayerStyle A SWARM layer style, or null
	 */
	public void updateOverlayParams(String inBaseLayer, String inLayerParams, String inLayerStyle)
	{
		this.paramsChanged |= !TextUtils.equals(baseLayer, inBaseLayer) || !TextUtils.equals(layerStyle, inLayerStyle);
		baseLayer = inBaseLayer;
		layerParams = inLayerParams;
		layerStyle = inLayerStyle;
		// Replaces any pending task; a result for a task cleared by remove() is ignored.
		// layerParams is split on commas, so it must not be null.
		this.frameTimesTask = new FrameTimesTask(this, this.layerParams);
		// Posted to the current thread's looper, so the request starts after this call returns.
		new Handler().post(this.frameTimesTask);
	}

	/**
	 * Update the overlay to display the specified SWARM/BASE LAYER bundle.<br>
	 * If the {@link WDTSwarmOverlay} object is in "animation" mode, the update
	 * will also trigger an animated forecast.
	 *
	 * @param inBaseLayer A SWARM base layer identifier
	 * @param inLayerParams A comma-separated list of SWARM group identifiers
	 */
	public void updateOverlayParams(String inBaseLayer, String inLayerParams)
	{
		updateOverlayParams(inBaseLayer, inLayerParams, null);
	}

	// ----------------------------------
	// | Methods for Refreshing Overlay |
	// ----------------------------------
	private void updateDisplayedFrame()
	{
		Calendar forecastTime;

		if (!this.animating)
		{
			// Non-animated display needs frameTimes and shows the last listed time for the base
			// layer.
			List<String> frameTimeStrings = this.frameTimes.getTimes(this.baseLayer);

			if (null != frameTimeStrings)
			{
				String forecastTimeString;

				// Non-animated overlays show the most recent frame time
				forecastTimeString = frameTimeStrings.get(frameTimeStrings.size() - 1);
				// Times are parsed as "yyyy-MM-dd'T'HH:mm:ss" in UTC.
				forecastTime = DateParser.parse(forecastTimeString, 0, "yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("UTC"));

				if (null != this.listener)
				{
					this.listener.onOverlayDateChanged(forecastTime);
				}

				notifyDateChanged(forecastTime);
			}
		}
		else
		{
			// Needs image times for the current frame index from onImageTimesAvailable().
			forecastTime = this.imageTimes.get(this.frameIndex);

			if (null != this.listener)
			{
				this.listener.onOverlayDateChanged(forecastTime);
			}

			notifyDateChanged(forecastTime);
		}
	}

	private void notifyDateChanged(Calendar inDate)
	{
		// Without setChanged(), Observable.notifyObservers() does nothing.
		setChanged();
		notifyObservers(inDate);
	}

	/**
	 * Inform the overlay that the attached camera has moved.<br> This method is
	 * typically not called directly, but through a {@link GoogleMap} object.
	 *
	 * @param inPosition A {@link CameraPosition} instance.
	 */
	public void cameraChangedTo(CameraPosition inPosition)
	{
		// load overlay if needed
		if (this.animating && (null != this.frameTimes) && (null == this.frameLoader))
		{
			// Runs only while animating and with no load in progress, so camera moves during a
			// load are ignored.
			refreshOverlay();
		}
	}

	private void refreshOverlay()
	{
		GoogleMap map = getMap();

		// With no map attached, nothing is removed or added.
		if (null != map)
		{
			// Clears the current overlay, loader and frame timer first, so only one overlay is on
			// the map.
			FrameTimesTask pendingTask = this.frameTimesTask;
			remove();
			this.frameTimesTask = pendingTask;

			if (this.animating)
			{
				startAnimation(map);
			}
			else
			{
				addTileLayer(map);
			}
		}
	}

	private void addTileLayer(GoogleMap map)
	{
		// Uses the same z-index as the animation ground overlay; tiles are 256 by 256 pixels.
		TileOverlayOptions options = new TileOverlayOptions().zIndex(100).transparency(this.transparency);
		options.tileProvider(new FrameTileProvider(256, 256, this.baseLayer, this.layerParams, this.layerStyle, this.frameTimes));
		this.tileOverlay = map.addTileOverlay(options);
		this.tileOverlay.setTransparency(this.transparency);
		updateDisplayedFrame();
	}

	// ----------------------------------
	// | Methods for Retrieving Frames |
	// ----------------------------------
	private void startAnimation(GoogleMap map)
	{
		reportInitialProgress();

		// Frames arrive through onFrameAvailable(). requestedFrames is read here, so later changes
		// wait for the next start.
		this.frameLoader = new FrameLoader(map, this.baseLayer, this.layerParams, this.layerStyle, this.frameTimes, this.requestedFrames);
		this.frameLoader.setListener(this);
	}

	private void cancelFrameLoader()
	{
		if (null != this.frameLoader)
		{
			// Clearing the listener keeps a late loader from delivering frames to this overlay.
			this.frameLoader.setListener(null);
			this.frameLoader = null;
		}
	}

	/**
	 * Clear overlay and purge all resources.<br> Calling this method will clear
	 * the {@link GoogleMap} of the current {@link TileOverlay}
	 * or {@link GroundOverlay}, terminate the image frame cache,
	 * and release resources allocated for animation frames.
	 */
	public void remove()
	{
		cancelFrameLoader();
		this.frameIndex = 0;
		this.framesProcessed = 0;

		// Stops the frame timer; it restarts when the next frame cache is created.
		this.handler.removeCallbacks(this.frameAdvancer);

		// A frame-times result still in flight is ignored after this.
		this.frameTimesTask = null;

		if (null != this.tileOverlay)
		{
			this.tileOverlay.remove();
			this.tileOverlay = null;
		}

		if (null != this.groundOverlay)
		{
			this.groundOverlay.remove();
			this.groundOverlay = null;
		}

		if (null != this.frameCache)
		{
			this.frameCache.evictAll();
			// Nulling the cache makes the next first frame restart the timer. frameTimes is kept
			// so refreshOverlay() can redraw.
			this.frameCache = null;
		}
	}

	// ----------------------
	// | Delegate Methods   |
	// ----------------------
	@Override
	public void onImageTimesAvailable(List<Calendar> inImageTimes)
	{
		// Copied so later changes to the caller's list do not affect this overlay.
		this.imageTimes = new ArrayList<>(inImageTimes);
	}

	@Override
	public void onFrameAvailable(int inFrameNum, int inTotalFrames, Bitmap inBitmap, LatLngBounds inLatLngBounds)
	{
		GoogleMap map = getMap();

		// Frames from a detached loader, or arriving with no map, are dropped without being
		// counted.
		if ((null != this.frameLoader) && (null != map))
		{
			onFrameProcessed(inTotalFrames);

			if (null != inBitmap)
			{
				BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(inBitmap);

				// a solution for OutOfMemory error
				if (null == this.groundOverlay)
				{
					// Only the first usable bitmap creates the ground overlay; later frames are
					// shown by swapping its image.
					try
					{
						GroundOverlayOptions options = new GroundOverlayOptions().zIndex(100);
						options.image(descriptor).anchor(0, 0).positionFromBounds(inLatLngBounds);
						this.groundOverlay = map.addGroundOverlay(options);
						this.groundOverlay.setTransparency(this.transparency);
					}
					catch (OutOfMemoryError e)
					{
						// On OutOfMemoryError the ground overlay stays null and the next frame
						// tries again.
						this.groundOverlay = null; // free memory
					}

				}

				// Create frame cache if it hasn't been initialized
				if (null == this.frameCache)
				{
					// Eight entries, the largest allowed frame count. The timer starts once,
					// together with the cache.
					this.frameCache = new LruCache<>(8);
					this.handler.postDelayed(this.frameAdvancer, 500);
				}

				// Add descriptor to the cache
				if (null != descriptor)
				{
					this.frameCache.put("frame" + inFrameNum, descriptor);
				}
			}
		}
	}

	@Override
	public void onFrameTimesTaskDidComplete(FrameTimes inValidTimes)
	{
		// Results that arrive after remove() cleared the task are ignored.
		if (null != this.frameTimesTask)
		{
			this.frameTimesTask = null;
			// Refreshes when the new times differ by equals() from the current ones, or when the
			// base layer or style changed.
			boolean isNewData = !inValidTimes.equals(this.frameTimes) || this.paramsChanged;
			this.paramsChanged = false;

			this.frameTimes = inValidTimes;

			if (isNewData)
			{
				refreshOverlay();
			}
		}
	}

	@Override
	public void onFrameTimesTaskDidFail(String inError)
	{
		if (null != this.listener)
		{
			// On failure the current overlay is left unchanged.
			this.listener.onOverlayCreationFailed(inError);
		}
	}
}
