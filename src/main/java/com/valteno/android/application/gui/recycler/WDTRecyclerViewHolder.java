package com.valteno.android.application.gui.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Wrapper for {@link RecyclerView.ViewHolder} with built-in support for click and long-click events.
 */
public class WDTRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Interface for handling click and long-click events from {@link WDTRecyclerViewHolder}.
     */
    public interface ViewHolderClickListener {
        /**
         * Called when a view has been clicked.
         *
         * @param inCaller Caller {@link android.support.v7.widget.RecyclerView.ViewHolder}
         * @param inPosition The adapter position when the holder was clicked.
         */
        void onRecyclerItemClick(WDTRecyclerViewHolder inCaller, int inPosition);

        /**
         * Called when a view has been clicked and held.  This is not the inverse of clicks,
         * click and long-click events should both be possible.
         *
         * @param inCaller Caller {@link android.support.v7.widget.RecyclerView.ViewHolder}
         * @param inPosition The adapter position when the holder was clicked-and-held.
         */
        void onRecyclerItemLongClick(WDTRecyclerViewHolder inCaller, int inPosition);

    }
    private ViewHolderClickListener clickListener;

    public WDTRecyclerViewHolder(View inView, ViewHolderClickListener inListener) {
        super(inView);
        this.clickListener = inListener;

        // Listeners are attached only when a click listener is given; otherwise the view keeps
        // whatever listeners it already had.
        if (this.clickListener != null) {
            inView.setOnClickListener(this);
            inView.setOnLongClickListener(this);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        // Read at click time; this can be RecyclerView.NO_POSITION if the item was removed or a
        // layout is pending.
        final int adapterPosition = getAdapterPosition();
        if (this.clickListener != null) {
            this.clickListener.onRecyclerItemClick(this, adapterPosition);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        final int adapterPosition = getAdapterPosition();
        if (this.clickListener != null) {
            this.clickListener.onRecyclerItemLongClick(this, adapterPosition);
        }
        // Always consumes the long press, so a plain click does not also fire after it.
        return true;
    }

    /**
     * Uses the same zero-size collapse as section headers so a hidden row takes no space; showing
     * restores wrap height and full width.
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
}
