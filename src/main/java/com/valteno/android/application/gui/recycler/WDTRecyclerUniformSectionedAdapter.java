/*
 * Wraps a RecyclerView adapter and inserts section header rows between its items, converting
 * between row positions in the combined list and positions in the base adapter. Sections are
 * stored in a SparseArray keyed by each header's row position; setSections fills it by sorting
 * sections by their first base position and adding one for every earlier header. An observer on
 * the base adapter moves the headers when items are inserted or removed, and it forwards change
 * events with converted positions. Header rows are created and bound here, while all other rows go
 * to the base adapter with converted positions. When the base adapter reports no items, the list
 * shows no rows at all, headers included.
 */
package com.valteno.android.application.gui.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

public class WDTRecyclerUniformSectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static class Section {
        /**
         * Row of the header in the combined list; setSections computes it.
         */
        int adjustedPosition;
        /**
         * Base-adapter position of the section's first item.
         */
        int firstPosition;
        /**
         * When set, the header is bound collapsed to zero size and GONE.
         */
        boolean hidden;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }

        public CharSequence getTitle() {
            return title;
        }
    }

    /**
     * ViewHolder for section header.
     */
    public static class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView mTitleView;

        public SectionHeaderViewHolder(View inView, int mTextResourceid) {
            super(inView);
            this.mTitleView = (TextView) inView.findViewById(mTextResourceid);
        }

        /**
         * Switches both the visibility and the layout size, then sets the params on the view again
         * so the new size is applied.
         */
        public void setVisibility (boolean isVisible) {
            RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) this.itemView.getLayoutParams();
            if (isVisible == true) {
                param.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                param.width = RecyclerView.LayoutParams.MATCH_PARENT;
                this.itemView.setVisibility(View.VISIBLE);
            } else {
                this.itemView.setVisibility(View.GONE);
                param.height = 0;
                param.width = 0;
            }
            this.itemView.setLayoutParams(param);
        }

        public TextView getTitle() {
            return mTitleView;
        }
    }

    public static final int VIEWTYPE_HEADER = 0;
    public static final int VIEWTYPE_CONTENT = 1;
    private int sectionLayoutResId;
    private int sectionTextResId;
    /**
     * Keyed by adjustedPosition; because setSections adds them sorted, index order is also row
     * order.
     */
    protected SparseArray<Section> mSections = new SparseArray<>();
    private RecyclerView.Adapter baseAdapter = null;
    /**
     * Starts true and changes only through the base-adapter observer callbacks; getItemCount
     * returns 0 while it is false.
     */
    private boolean hasItems = true;

    private final Context context;

    /**
     * Creates WDTRecyclerUniformSectionedAdapter with given section header layout resources
     * and backing adapter.
     *
     * @param context         used by adapter to inflate views
     * @param sectionResourceId  layout resource id for section headers
     * @param textResourceId  view id of the text view in section header
     * @param baseAdapter     backing adapter
     */
    public WDTRecyclerUniformSectionedAdapter(Context context,
                                              int sectionResourceId, int textResourceId, RecyclerView.Adapter baseAdapter) {
        sectionLayoutResId = sectionResourceId;
        sectionTextResId = textResourceId;
        this.baseAdapter = baseAdapter;
        this.context = context;

        this.baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                hasItems = (baseAdapter.getItemCount() > 0);
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int count) {
                hasItems = (baseAdapter.getItemCount() > 0);
                // Headers can lie inside the range, so each item is converted on its own.
                for (int position = positionStart; position < positionStart + count; position++) {
                    notifyItemChanged(positionToSectionedPosition(position));
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hasItems = (baseAdapter.getItemCount() > 0);
                // shiftSections ends in setSections, which triggers a full notifyDataSetChanged.
                shiftSections(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                hasItems = (baseAdapter.getItemCount() > 0);
                shiftSections(positionStart, -itemCount);
            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup inParent, int inTypeView) {
        if (inTypeView == VIEWTYPE_HEADER) {
            final View view = LayoutInflater.from(context)
                    .inflate(sectionLayoutResId, inParent, false);
            return new SectionHeaderViewHolder(view,sectionTextResId);
        } else {
            // Every content row has type VIEWTYPE_CONTENT here, so the base adapter always
            // receives 1 as its view type.
            return baseAdapter.onCreateViewHolder(inParent, inTypeView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder inViewHolder, int inPosition) {
        if (isSectionHeaderPosition(inPosition)) {
            SectionHeaderViewHolder sectionView = (SectionHeaderViewHolder) inViewHolder;
            final TextView titleView = sectionView.getTitle();
            // The key is the header's row position, so this returns the section whose header sits
            // at this row.
            Section inSection = this.mSections.get(inPosition);
            sectionView.setVisibility(!inSection.hidden);
            titleView.setText(inSection.title);

        } else {
            baseAdapter.onBindViewHolder(inViewHolder, sectionedPositionToPosition(inPosition));
        }
    }

    @Override
    public int getItemViewType(int inPosition) {
        return isSectionHeaderPosition(inPosition) ? VIEWTYPE_HEADER : VIEWTYPE_CONTENT;
    }

    /**
     * Sorts the caller's array in place. For example, first positions 4 and 0 become 0 and 4, with
     * header rows 0 and 5. Sections with the same first position get consecutive header rows.
     */
    public void setSections(Section[] sections) {
        mSections.clear();

        Arrays.sort(sections, new Comparator() {
            @Override
            public int compare(Object o, Object o1) {
                return compareSections((Section) o, (Section) o1);
            }

            public int compareSections (Section inFirst, Section inSecond) {
                return (inFirst.firstPosition == inSecond.firstPosition ? 0 : (inFirst.firstPosition < inSecond.firstPosition ? -1 : 1));
            }
        });

        int offset = 0; // offset positions for the headers we're adding
        for (Section section : sections) {
            section.adjustedPosition = section.firstPosition + offset;
            mSections.append(section.adjustedPosition, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

    public int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) {
            // Header rows have no base position.
            return RecyclerView.NO_POSITION;
        }

        // Subtracts one for each header at or before the row. With headers at rows 0 and 5, row 3
        // maps to 2 and row 6 maps to 4.
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).adjustedPosition > sectionedPosition) {
                break;
            }
            --offset;
        }
        return sectionedPosition + offset;
    }

    /**
     * Adds one for each header at or before the base position; with headers at 0 and 4, base item 3
     * maps to row 5.
     */
    public int positionToSectionedPosition(int position) {
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).firstPosition > position) {
                break;
            }
            ++offset;
        }
        return position + offset;
    }

    /**
     * Moves the headers after positionStart with their first items when base items are inserted
     * (positive shift) or removed (negative shift); a section whose first items were removed starts
     * at positionStart. setSections then places the headers again and notifies.
     */
    private void shiftSections(int positionStart, int shift) {
        final Section[] sections = new Section[mSections.size()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = mSections.valueAt(i);
            // The strict > keeps a section that starts exactly at positionStart in place, so items
            // inserted there join it. For example, removing 3 items at 2 moves a section at 4 to
            // max(2, 1) = 2.
            if (sections[i].firstPosition > positionStart) {
                sections[i].firstPosition = Math.max(positionStart, sections[i].firstPosition + shift);
            }
        }
        setSections(sections);
    }

    public boolean isSectionHeaderPosition(int position) {
        return mSections.get(position) != null;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by header index, keeping them apart from
        // the base ids of most adapters.
        return isSectionHeaderPosition(position)
                ? Integer.MAX_VALUE - mSections.indexOfKey(position)
                : baseAdapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public int getItemCount() {
        return (this.hasItems == true ? baseAdapter.getItemCount() + mSections.size() : 0);
    }

    /* Hide or show a section header */
    public void setSectionHidden(int inSectionIndex, boolean inHidden) {
        // inSectionIndex is the index in row order, not a row position.
        int key = this.mSections.keyAt(inSectionIndex);
        Section section = this.mSections.get(key);
        if (section != null) {
            section.hidden = inHidden;
        }
    }
}
