/*
 * Feed entry that turns its media links into media-viewer content and narrows isValid using the
 * hasPhoto value from the JSON in its description. Copy and clone keep the subclass type by
 * passing through the base copy constructor.
 */
package com.valteno.android.location.feeds.datamodel.atom;

import com.google.gson.JsonObject;
import com.valteno.android.location.feeds.media.WDTMediaViewerContent;
import com.valteno.android.location.feeds.media.WDTMediaViewerContentProvider;
import com.valteno.android.utils.WDTGsonUtils;

public class WDTCellJournalistItem extends WDTAtomEntry implements WDTMediaViewerContentProvider {

	public WDTCellJournalistItem()
	{
	}
	
	public WDTCellJournalistItem(WDTCellJournalistItem inEntry)
	{
		super(inEntry);
	}

    @Override
    public Object clone() {
        return new WDTCellJournalistItem(this);
    }

	
	/**
	 * Reads the "primaryimage", "video" and "thumbnail" links. The type is VIDEO exactly when a
	 * video href exists, and IMAGE otherwise, even if there is no image link either. mAuthor must
	 * be non-null because its name is read directly.
	 */
	@Override
	public WDTMediaViewerContent getMediaViewerContent() {
        WDTMediaViewerContent toRetun = new WDTMediaViewerContent();

		toRetun.setImageUrl(this.getMediaLinkByType("primaryimage"));
		toRetun.setVideoUrl(this.getMediaLinkByType("video"));
		toRetun.setVideoThumbnail(this.getMediaLinkByType("thumbnail"));
		toRetun.setType(toRetun.getVideoUrl() != null ? WDTMediaViewerContent.EnumType.VIDEO : WDTMediaViewerContent.EnumType.IMAGE, null);
		toRetun.setTitle(mTitle);
		toRetun.author = this.mAuthor.getName();
		toRetun.date = this.mPublished;
		return toRetun;
	}

    @Override
    public boolean isValid() {
        boolean retVal = true;
        JsonObject json = this.jsonFromDescription();
        // When jsonFromDescription yields no object the entry stays valid. For example, a
        // description of {"hasPhoto":0} makes it invalid, and {"hasPhoto":1} keeps it valid.
        if ((json != null) && (1 != WDTGsonUtils.integerValueForKey(json, KEY_HAS_PHOTO))) {
            retVal = false;
        }

        return retVal;
    }
}
