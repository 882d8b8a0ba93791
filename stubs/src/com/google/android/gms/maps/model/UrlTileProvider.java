/*
 * Stand-in for Google Maps' UrlTileProvider (com.google.android.gms.maps, a renderer that needs Google Play
 * services): fetches the image at the URL a subclass gives for each tile.
 */
package com.google.android.gms.maps.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {
	private final int mWidth;
	private final int mHeight;

	public UrlTileProvider(int inWidth, int inHeight) {
		mWidth = inWidth;
		mHeight = inHeight;
	}

	public abstract URL getTileUrl(int inX, int inY, int inZoom);

	@Override
	public final Tile getTile(int inX, int inY, int inZoom) {
		URL url = getTileUrl(inX, inY, inZoom);
		if (url == null) {
			return NO_TILE;
		}
		try (InputStream in = url.openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, count);
			}
			return new Tile(mWidth, mHeight, out.toByteArray());
		} catch (IOException e) {
			return null;
		}
	}
}
