package com.valteno.android.location.feeds.media;

/**
 * Interface that should be implemented by an object that can provide off-disk content representing its associated
 * on-disk content.
 *
 */
public interface WDTMediaViewerContentProvider
{
	/**
	 * Get media viewer related content.
	 * @return WDTMediaViewerContent information for the associated item
	 */
	public WDTMediaViewerContent getMediaViewerContent();
}
