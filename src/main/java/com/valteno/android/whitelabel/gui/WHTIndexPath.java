package com.valteno.android.whitelabel.gui;

/**
 * Class for imitating a multi-part index path.
 */
public class WHTIndexPath {

    /**
     * Public, mutable and never range-checked.
     */
    public int sectionIndex;
    public int itemIndex;

    public WHTIndexPath(int inSectionIndex, int inItemIndex) {
        sectionIndex = inSectionIndex;
        itemIndex = inItemIndex;
    }
}
