package com.valteno.android.googlemapslib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.maps.GoogleMap;
import com.valteno.android.networking.WDTServerSetting;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;

/**
 * A Singleton that provides a convenient mechanism for unique configuration
 * and retrieval of {@link WDTSwarmOverlay} objects.<p> The manager should be
 * initialized by calling
 * {@link #setMap(android.content.Context, GoogleMap, WDTSwarmOverlayListener) },
 * for example in the onCreate method of your activity.
 */
@SuppressLint("NewApi")
public class WDTSwarmManager
{
	// Base URL for all SWARM requests
    private static final String baseUrl = String.format(Locale.US, "http://%s", "weather-tiles.example");

	/** Identifier for the Wind group.<br> Pass this value to
	 * {@link #overlayForGroup(java.lang.String, java.lang.String)
	 * overlayForGroup(String, String)} to retrieve an overlay for it.
	 */
	public static final String GROUP_WIND = "wind";

	/** Identifier for the Storms group.<br> Pass this value to
	 * {@link #overlayForGroup(java.lang.String, java.lang.String)
	 * overlayForGroup(String, String)} to retrieve an overlay for it.
	 */
	public static final String GROUP_STORMS = "stormandtornadoes";

	/** Identifier for the Hurricane group.<br> Pass this value to
	 * {@link #overlayForGroup(java.lang.String, java.lang.String)
	 * overlayForGroup(String, String)} to retrieve an overlay for it.
	 */
	public static final String GROUP_HURRICANE = "hurricaneandtropical";

	/** Identifier for the Hurricane Tracks group.<br> Pass this value to
	 * {@link #overlayForGroup(java.lang.String, java.lang.String)
	 * overlayForGroup(String, String)} to retrieve an overlay for it.
	 */
	public static final String GROUP_HURRICANETRACKS = "hurricanetracks";

	/** Identifier for the Fire group.<br> Pass this value to
	 * {@link #overlayForGroup(java.lang.String, java.lang.String)
	 * overlayForGroup(String, String)} to retrieve an overlay for it.
	 */
	public static final String GROUP_FIRE = "fire";

	/** Identifier for the Freezing group.<br> Pass this value to
	 * {@link #overlayForGroup(java.lang.String, java.lang.String)
	 * overlayForGroup(String, String)} to retrieve an overlay for it.
	 */
	public static final String GROUP_FREEZING = "freezing";

	/** Identifier for the Ice group.<br> Pass this value to
	 * {@link #overlayForGroup(java.lang.String, java.lang.String)
	 * overlayForGroup(String, String)} to retrieve an overlay for it.
	 */
	public static final String GROUP_ICE = "ice";

	/** Identifier for the Snow group.<br> Pass this value to
	 * {@link #overlayForGroup(java.lang.String, java.lang.String)
	 * overlayForGroup(String, String)} to retrieve an overlay for it.
	 */
	public static final String GROUP_SNOW = "snow";

	/** Identifier for the Fog group.<br> Pass this value to
	 * {@link #overlayForGroup(java.lang.String, java.lang.String)
	 * overlayForGroup(String, String)} to retrieve an overlay for it.
	 */
	public static final String GROUP_FOG = "fog";

	/** Identifier for the Winter group.<br> Pass this value to
	 * {@link #overlayForGroup(java.lang.String, java.lang.String)
	 * overlayForGroup(String, String)} to retrieve an overlay for it.
	 */
	public static final String GROUP_WINTER = "winter";

	/** Identifier for the Flood group.<br> Pass this value to
	 * {@link #overlayForGroup(java.lang.String, java.lang.String)
	 * overlayForGroup(String, String)} to retrieve an overlay for it.
	 */
	public static final String GROUP_FLOOD = "flood";

	/** Identifier for the None option.
	 */
	public static final String GROUP_NONE = "overlaynone";

	/** Identifier for the SWARM Base layer that holds lowest tilt radar
	 * products.<br> Pass this value to
	 * {@link WDTSwarmOverlay#updateOverlayParams(java.lang.String, java.lang.String)}
	 * to load this base layer into the
	 * {@link WDTSwarmOverlay}.
	 */
	public static final String BASELAYER_RADAR_LOWEST_TILT = "nalowaltradargrid";

	/** Identifier for the SWARM Base layer that holds composite radar
	 * products.<br> Pass this value to
	 * {@link WDTSwarmOverlay#updateOverlayParams(java.lang.String, java.lang.String)}
	 * to load this base layer into the
	 * {@link WDTSwarmOverlay}.
	 */
	public static final String BASELAYER_RADAR_COMPOSITE = "nacompradargrid";

	/** Identifier for the SWARM Base Layer that holds radar contours.<br> Pass
	 * this value to
	 * {@link WDTSwarmOverlay#updateOverlayParams(java.lang.String, java.lang.String)}
	 * to load this base layer into the
	 * {@link WDTSwarmOverlay}.
	 */
	public static final String BASELAYER_RADAR = "lowaltradarcontours";

	/** Identifier for the SWARM Base Layer that holds satellite products.<br>
	 * Pass this value to
	 * {@link WDTSwarmOverlay#updateOverlayParams(java.lang.String, java.lang.String)}
	 * to load this base layer into the
	 * {@link WDTSwarmOverlay}.
	 */
	public static final String BASELAYER_SATELLITE = "irsatellitegrid";

	// Singleton instance

	private static WDTSwarmManager instance;

	// Instance Members

	private WeakReference<Context> contextRef;
	/**
	 * Map and context are held weakly so the manager does not keep an activity alive; getMap() and
	 * getContext() return null once they are collected.
	 */
	private WeakReference<GoogleMap> mapRef;
	private OkHttpClient httpClient;
	private WDTSwarmOverlayListener overlayListener;

	/**
	 * Both lists stay null until setMap() has run with a non-null context and map.
	 */
	private List<String> baseLayerIds;
	private List<String> groupIdList;


	/**
	 * Private, so getInstance() is the only way to obtain the manager.
	 */
	private WDTSwarmManager()
	{
	}

	/** Returns the {@link WDTSwarmManager} instance, creating it if necessary.
	 * @return the instance
	 */
	public static synchronized WDTSwarmManager getInstance()
	{
		// Synchronized lazy creation; all callers share one instance.
		if (null == instance)
		{
			instance = new WDTSwarmManager();
		}

		return instance;
	}


	// -----------------------------
	// | General Manager Methods   |
	// -----------------------------

	private void loadLayerLists(Context context)
	{
		// Get Swarm overlay groups
		String[] overlayGroups = loadStringArray("overlayGroups");

		// Order matters: the first entry, BASELAYER_RADAR, is the default base layer in
		// overlayForGroup().
		String[] baseLayers = {
				BASELAYER_RADAR,
				BASELAYER_RADAR_COMPOSITE,
				BASELAYER_RADAR_LOWEST_TILT,
				BASELAYER_SATELLITE,
				"globalirgrid",
				"qpe1hrgrid",
				"qpe24hrgrid"
		};

		// New lists are built on every call; callers still holding the previous lists keep the old
		// contents.
		this.groupIdList = new ArrayList<>(Arrays.asList(overlayGroups));
		this.baseLayerIds = new ArrayList<>(Arrays.asList(baseLayers));
	}

	Context getContext()
	{
		return (null != this.contextRef) ? this.contextRef.get() : null;
	}

	GoogleMap getMap()
	{
		return (null != this.mapRef) ? this.mapRef.get() : null;
	}

	OkHttpClient getHttpClient()
	{
		// Created on first use and then shared by every frame-times request.
		if (null == this.httpClient)
		{
			this.httpClient = new OkHttpClient.Builder().addInterceptor(WDTServerSetting.interceptor()).build();
		}

		return this.httpClient;
	}

	String getBaseUrl()
	{
		return baseUrl;
	}

	/** Initialize or update the Google Map tied to this instance.<br> No-op if
	 * context or map are nil.
	 * @param inContext An Android {@link Context} instance, typically the
	 * {@link android.app.Activity} that owns the
	 * {@link GoogleMap} object.
	 * @param inMap A {@link GoogleMap} instance, owned by the current
	 * {@link android.app.Activity}.
	 * @param inListener A {@link WDTSwarmOverlayListener } instance, which is
	 * typically the {@link android.app.Activity} that
	 * owns the {@link GoogleMap} object.
	 */
	public void setMap(Context inContext, GoogleMap inMap, WDTSwarmOverlayListener inListener)
	{
		// If either argument is null the call does nothing, and any earlier map, context and
		// listener are kept.
		if ((null != inContext) && (null != inMap))
		{
			this.contextRef = new WeakReference<>(inContext);
			this.mapRef = new WeakReference<>(inMap);
			this.overlayListener = inListener;

			// Group ids are reloaded from the "overlayGroups" array resource each time a map is
			// set.
			loadLayerLists(inContext);
		}
	}

	/** Access available base layer identifiers.
	 * @return A list of the available base layer identifiers
	 */
	public List<String> baseLayers()
	{
		// Returns the internal list itself, not a copy; it is null before setMap().
		return this.baseLayerIds;
	}

	/** Access available group identifiers
	 * @return A list of the available group identifiers
	 */
	public List<String> groupIds()
	{
		return this.groupIdList;
	}

	// ---------------------------------
	// | Methods for Making Overlays   |
	// ---------------------------------

	private HashMap<String, String> resolveLayerInfo(String group, String baseLayer)
	{
		// The group id names a string-array resource. Item 0 is a format pattern filled with the
		// base layer, and the optional item 1 is the layer style. Returns null when there is no
		// context or no such resource.
		HashMap<String, String> layerInfo = null;
		String resolvedLayer;
		String layerStyle;
		Context context = getContext();

		if (null != context)
		{
			Resources resources = context.getResources();
			String PACKAGE_NAME = context.getPackageName();
			// getIdentifier() returns 0 when no resource of that name exists.
			int groupId = resources.getIdentifier(group, "array", PACKAGE_NAME);

			if (0 != groupId)
			{
				String[] layerArray = resources.getStringArray(groupId);

				// Example: item 0 "%s,X" with base layer "nacompradargrid" gives the layer name
				// "nacompradargrid,X". An empty array uses the base layer alone.
				resolvedLayer = ((null != layerArray) && (layerArray.length > 0)) ? String.format(layerArray[0], baseLayer) : baseLayer;
				layerInfo = new HashMap<>();
				layerInfo.put("baseLayer", baseLayer);
				layerInfo.put("layerName", resolvedLayer);

				if ((null != layerArray) && (layerArray.length > 1))
				{
					layerStyle = layerArray[1];
					layerInfo.put("layerStyle", layerStyle);
				}
			}
		}

		return layerInfo;
	}

	/** Access a {@link WDTSwarmOverlay} instance for the
	 * {@link #BASELAYER_RADAR} SWARM base layer.
	 * @return An overlay instance.
	 */
	public WDTSwarmOverlay overlayForRadar()
	{
		return overlayForBaseLayer(BASELAYER_RADAR);
	}

	/** Access a {@link WDTSwarmOverlay} instance for the
	 * {@link #BASELAYER_SATELLITE} SWARM base layer.
	 * @return An overlay instance.
	 */
	public WDTSwarmOverlay overlayForSatellite()
	{
		return overlayForBaseLayer(BASELAYER_SATELLITE);
	}

	/** Access a {@link WDTSwarmOverlay} instance for any SWARM base layer.
	 * @return An overlay instance.
	 */
	public WDTSwarmOverlay overlayForBaseLayer(String inBaseLayer)
	{
		// There is no check against baseLayers(); the id is passed through as both base layer and
		// layer params, with no style.
		WDTSwarmOverlay overlay = new WDTSwarmOverlay(this.overlayListener);
		overlay.updateOverlayParams(inBaseLayer, inBaseLayer, null);
		return overlay;
	}

	/** Access a {@link WDTSwarmOverlay} instance for the supplied SWARM group
	 * identifier.<br> The first entry of {@link #baseLayers()} is used as the
	 * base layer.
	 * @param inGroup An identifier that matches an entry in the
	 * {@link #groupIds()} array.
	 * @return An overlay instance with the specified properties, or a nil
	 * value.
	 */
	public WDTSwarmOverlay overlayForGroup(String inGroup)
	{
		return overlayForGroup(inGroup, null);
	}

	/** Access a {@link WDTSwarmOverlay} instance for the supplied SWARM group
	 * identifier and SWARM base layer.<br> The first entry of
	 * {@link #baseLayers()} is used as a default base layer.
	 * @param inGroup An identifier that matches an entry in the
	 * {@link #groupIds()} array.
	 * @param inBaseLayer An identifier that matches a SWARM base layer and an
	 * entry in the {@link #baseLayers()} array.
	 * @return An overlay instance with the specified properties. <br>
	 * A <b>nil</b> value will be returned if the base layer is not in the
	 * {@link #baseLayers()} array.
	 */
	public WDTSwarmOverlay overlayForGroup(String inGroup, String inBaseLayer)
	{
		WDTSwarmOverlay overlay = null;
		HashMap<String, String> layerInfo;
		// Null selects the first base layer, which requires setMap() to have filled baseLayerIds.
		String baseLayer = (null != inBaseLayer) ? inBaseLayer : this.baseLayerIds.get(0);

		// A base layer that is not in the list yields null instead of an overlay.
		if (this.baseLayerIds.contains(baseLayer))
		{
			layerInfo = resolveLayerInfo(inGroup, baseLayer);

			if (null != layerInfo)
			{
				String baseLayerName = layerInfo.get("baseLayer");
				String layerName = layerInfo.get("layerName");
				String layerStyle = layerInfo.get("layerStyle");

				overlay = new WDTSwarmOverlay(this.overlayListener);
				overlay.updateOverlayParams(baseLayerName, layerName, layerStyle);
			}
			else
			{
				// Unknown group: fall back to the plain base-layer overlay.
				overlay = overlayForBaseLayer(baseLayer);
			}
		}

		return overlay;
	}

	/** Access a {@link WDTSwarmOverlay} instance for the supplied SWARM type
	 * identifier and SWARM base layer.
	 * @param inId An identifier that matches an entry of the "mapAlerts"
	 * string array resource.
	 * @param inBaseLayer An identifier that matches a SWARM base layer and an
	 * entry in the {@link #baseLayers()} array.
	 * @return An overlay instance with the specified properties. A value of
	 * <b>nil</b> is returned if the base layer is not in the
	 * {@link #baseLayers()} array.
	 */
	public WDTSwarmOverlay overlayForType(String inId, String inBaseLayer)
	{
		WDTSwarmOverlay overlay = null;
		String layerName = inBaseLayer;
		String layerStyle = null;

		if (this.baseLayerIds.contains(inBaseLayer))
		{
			// The alert layers apply only while a context is available and inId is listed in the
			// "mapAlerts" array resource; otherwise the plain base layer is shown.
			if (null != getContext() && null != inId && Arrays.asList(loadStringArray("mapAlerts")).contains(inId))
			{
				// Example: inId "X" with "nacompradargrid" gives "X,nacompradargrid,X". The three
				// styles below line up with these three layers in order.
				layerName = String.format("%s,%s,%s", inId, inBaseLayer, inId);
				layerStyle = "default,default,wapo";
			}

			overlay = new WDTSwarmOverlay(this.overlayListener);
			overlay.updateOverlayParams(inBaseLayer, layerName, layerStyle);
		}

		return overlay;
	}

	private String[] loadStringArray(String name)
	{
		// Returns null when there is no context.
		String[] array = null;
		Context context = getContext();

		if (null != context)
		{
			Resources resources = context.getResources();
			String PACKAGE_NAME = context.getPackageName();
			int arrayId = resources.getIdentifier(name, "array", PACKAGE_NAME);

			array = resources.getStringArray(arrayId);
		}

		return array;
	}
}
