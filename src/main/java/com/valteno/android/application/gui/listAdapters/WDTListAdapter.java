/*
 * Every adapter query goes to the wrapped adapter, so positions, ids and view types match it
 * exactly. Only getView adds a step: the listener may adjust each built row before it is returned.
 */
package com.valteno.android.application.gui.listAdapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

/**
 * Wraps one adapter's rows, as WDTSectionedListAdapter does for a section, and hands each row
 * view with its position to the optional update listener.
 */
public class WDTListAdapter extends BaseAdapter {
	  private final Adapter adapter;
	  /**
	   * Null means rows come back exactly as the wrapped adapter built them.
	   */
	  private WDTListViewUpdateListener updateListener = null;

	  public WDTListAdapter(Adapter inAdapter, WDTListViewUpdateListener inListView) {
	    this.adapter = inAdapter;
	    this.updateListener = inListView;
	  }

	  @Override
	  public int getCount() {
	    return this.adapter.getCount();
	  }

	  @Override
	  public Object getItem(int position) {
	    return this.adapter.getItem(position);
	  }

	  @Override
	  public long getItemId(int position) {
	    return this.adapter.getItemId(position);
	  }

	  @Override
	  public int getViewTypeCount() {
	    // Forwarding the view types means any convertView handed back is one the wrapped adapter
	    // created for that type.
	    return this.adapter.getViewTypeCount();
	  }

	  @Override
	  public int getItemViewType(int position) {
	    return this.adapter.getItemViewType(position);
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    View retval = this.adapter.getView(position, convertView, parent);
	    if (this.updateListener != null) {
	      // Runs after the wrapped adapter has bound the row, so its changes sit on top and are
	      // reapplied whenever a recycled view is rebound.
	      this.updateListener.updateListItem(retval, position);
	    }
	    return retval;
	  }
}
