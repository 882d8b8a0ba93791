package com.valteno.android.application.gui.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView.Adapter that allows for sections with varying layouts.
 * Actual converting is done in {@link WDTRecyclerUniformSectionedAdapter}
 */
public final class WDTRecyclerVaryingSectionedAdapter extends WDTRecyclerUniformSectionedAdapter {

    /**
     * Creates WDTRecyclerVaryingSectionedAdapter with given section layout resources and backing adapter.
     * @param context  used by adapter to inflate views.
     * @param sectionResourceId  layout resource id for section headers.
     * @param textResourceId  view id of the text view in section header.
     * @param baseAdapter  backing adapter.
     */
    public WDTRecyclerVaryingSectionedAdapter(Context context, int sectionResourceId, int textResourceId, RecyclerView.Adapter baseAdapter) {
        super(context, sectionResourceId, textResourceId, baseAdapter);
    }

    /**
     * Content items use the index of the section they belong to as view type.
     */
    @Override
    public int getItemViewType(int inPosition) {
        // Content types come from the count of preceding headers. Content rows before the first
        // header count none, so they take the first section's type instead of VIEWTYPE_HEADER.
        return isSectionHeaderPosition(inPosition) ? VIEWTYPE_HEADER : Math.max(VIEWTYPE_CONTENT, sectionIndexForPosition(inPosition));
    }

    /**
     * Counts headers at or before the position and relies on ascending keys; with headers at 0 and
     * 4, row 2 gives 1 and row 5 gives 2.
     */
    public int sectionIndexForPosition(int inPosition) {
        int retval = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).adjustedPosition <= inPosition) {
                retval++;
            } else {
                break;
            }
        }
        return retval;
    }
}
