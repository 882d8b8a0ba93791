package com.valteno.android.googlemapslib;

import com.google.android.gms.maps.model.UrlTileProvider;
import com.valteno.android.networking.WDTServerSetting;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Gives the SWARM tile URLs of an overlay, for the latest valid frame time or a given one.
 * Example: layers "a,b" at time T, zoom 5, tile (8, 12) and style "s" give
 * "<base>/swarmweb/tile/a,b/T/5/8/12.png?style=s". URLs go where the server setting says.
 */
class FrameTileProvider extends UrlTileProvider
{
	private String baseLayer;
	private String layerParams;
	private String layerStyle;
	private FrameTimes frameTimes;

	public FrameTileProvider(int width, int height, String baseLayer, String layerParams, String layerStyle, FrameTimes frameTimes)
	{
		super(width, height);
		this.baseLayer = baseLayer;
		this.layerParams = layerParams;
		this.layerStyle = layerStyle;
		this.frameTimes = frameTimes;
	}

	/**
	 * @return The frame times of the base layer, or of the first layer when the base layer has
	 * none; null when neither has any.
	 */
	List<String> getFrameTimes()
	{
		List<String> times = this.frameTimes.getTimes(this.baseLayer);
		return (null != times) ? times : this.frameTimes.getTimes(this.layerParams.split(",")[0]);
	}

	@Override
	public URL getTileUrl(int x, int y, int zoom)
	{
		List<String> times = getFrameTimes();
		return ((null == times) || times.isEmpty()) ? null : getTileUrl(x, y, zoom, times.get(times.size() - 1));
	}

	URL getTileUrl(int x, int y, int zoom, String time)
	{
		String url = String.format(Locale.US, "%s/swarmweb/tile/%s/%s/%d/%d/%d.png", WDTSwarmManager.getInstance().getBaseUrl(), this.layerParams, time, zoom, x, y);

		if (null != this.layerStyle)
		{
			url += "?style=" + this.layerStyle;
		}

		try
		{
			return new URL(WDTServerSetting.rewrite(url));
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}
}
