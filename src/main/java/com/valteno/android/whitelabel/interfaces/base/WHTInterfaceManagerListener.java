package com.valteno.android.whitelabel.interfaces.base;

import com.valteno.android.whitelabel.fragments.base.WHTBaseFragment;

/**
 * Callback interface that provides WHTBaseInterface with the section and item data.
 *
 */
public interface WHTInterfaceManagerListener
{

    // Operations

    /**
     * Return whether the given section index is a location section or not
     *
     * @param sectionIndex  The section index
     * @return              True if it is a location section, false otherwise
     */
    public boolean isLocationSection(int sectionIndex);

    /**
     * Return whether the given section item index is a location item or not
     *
     * @param sectionIndex  The section index
     * @param itemIndex     The item section index
     * @return              True if it is a location item, false otherwise
     */
    public boolean isLocationItem(int sectionIndex, int itemIndex);

    /**
     * @return  Total number of sections for the interface
     */
    public int numberOfSections();

    /**
     * Total number of items for an interface section
     *
     * @param sectionNumber The section index
     * @return              Number of items for the provided section index
     */
    public int numberOfItemsInSection(int sectionNumber);

    /**
     * Title for a section
     *
     * @param sectionNumber The section index
     * @return              Title
     */
    public String titleForSection(int sectionNumber);

    /**
     * Get page view fragment for a section
     *
     * @param sectionNum    The section index
     * @param item          The items section index
     * @return              The page view fragment
     */
    public WHTBaseFragment fragmentForSectionItem(int sectionNum, int item);

}
