/*
 * Presents several list adapters as one ListView adapter in which each section shows a header row
 * with its name followed by that section's items. Every position lookup walks the sections in the
 * order they were added, subtracting each section's item count plus one until the position falls
 * inside one section. Header views come from an internal ArrayAdapter of section names, and
 * content views come from the section's own adapter. Headers use view type 0 and are never
 * enabled, while content rows get shifted types. An optional listener sees each content view
 * together with its whole-list position.
 */
package com.valteno.android.application.gui.listAdapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.valteno.android.application.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WDTSectionedListAdapter extends BaseAdapter {
	  /**
	   * Iteration order follows the addSection calls; getView relies on it matching the order of
	   * names in headerAdapter.
	   */
	  private final Map<String, Adapter> sectionAdapters = new LinkedHashMap<String, Adapter>();
	  private final Map<String, ArrayList<?>> sectionCustomData = new LinkedHashMap<String, ArrayList<?>> ();
	  
	  private final ArrayAdapter<String> headerAdapter;

	  /**
	   * Maps keys to items; getItemKey searches it backwards. setKeyMap replaces the whole map.
	   */
	  private Map<String, String> keyMap = new HashMap<String, String> ();
	  
	  private boolean interactive = true;
	  private WDTListViewUpdateListener updateListener = null;
	  
	  public WDTSectionedListAdapter(Context inContext, WDTListViewUpdateListener inListView) {
	    this.headerAdapter = new ArrayAdapter<String>(inContext, R.layout.listheader_sectioned);
	    this.updateListener = inListView;
	  }
	  
	  public WDTSectionedListAdapter(Context inContext, WDTListViewUpdateListener inListView, int inLayoutResource) {
	    this.headerAdapter = new ArrayAdapter<String>(inContext, inLayoutResource);
	    this.updateListener = inListView;
	  }

	  /**
	   * A null custom-data list is not stored, so getCustomData skips that section entirely.
	   */
	  public void addSection(String inSectionName, Adapter inAdapter, ArrayList<?> inCustomData) {
	    this.headerAdapter.add(inSectionName);
	    this.sectionAdapters.put(inSectionName, inAdapter);
	    if (inCustomData != null) {
	    	this.sectionCustomData.put(inSectionName, inCustomData);
	    }
	  }
	  
	  public void setKeyMap (HashMap<String, String> inKeyMap) {
		  this.keyMap = inKeyMap;
	  }
	  
	  /**
	   * With section A holding 2 items and B holding 3, rows are: 0 header A, 1-2 A, 3 header B,
	   * 4-6 B. For position 4, A's size is 3, so 4 becomes 1; in B, 1 < 4 gives B.getItem(0). A
	   * header row returns the section name, and a position past the end returns null.
	   */
	  public Object getItem(int position) {
	    for (String section : this.sectionAdapters.keySet()) {
	      Adapter adapter = this.sectionAdapters.get(section);
	      int size = adapter.getCount() + 1;

	      if (position == 0) {
	        return section;
	      }

	      if (position < size) {
	        return adapter.getItem(position - 1);
	      }
	      
	      position -= size;
	    }
	    return null;
	  }
	  
	  /**
	   * Items are compared with ==, so a key is found only when the map holds the very object the
	   * section adapter returns. If several keys hold that object, the first one in HashMap
	   * iteration order wins.
	   */
	  public String getItemKey (int position) {
		  Object item = this.getItem(position);
		  String retval = null;
		  boolean found = false;
		  Iterator<String> itr = this.keyMap.keySet().iterator();
		  while ((found == false) &&
				  (itr.hasNext())) {
			  retval = itr.next();
			  if (this.keyMap.get(retval) == item) {
				  found = true;
			  } else {
				  found = false;
			  }
		  }
		  
		  return (found == false ? null : retval);
	  }

	  /**
	   * Walks the custom-data lists with one header slot per list, using the list sizes rather
	   * than the adapter counts; header slots return null.
	   */
	  public Object getCustomData(int inPosition) {
		    for (String section : this.sectionCustomData.keySet()) {
		      ArrayList<?> adapter = this.sectionCustomData.get(section);
		      int size = adapter.size() + 1;

		      if (inPosition == 0) {
		        return null;
		      }

		      if (inPosition < size) {
		        return adapter.get(inPosition - 1);
		      }
		      
		      inPosition -= size;
		    }
		    return null;	  
	}
	  
	  /**
	   * A header and its items both resolve to the same name, for example rows 0-2 all give A in
	   * the example at getItem.
	   */
	  public String getSectionNameAtPosition(int position) {
		    for (String section : this.sectionAdapters.keySet()) {
		      Adapter adapter = this.sectionAdapters.get(section);
		      int size = adapter.getCount() + 1;

		      if (position < size) {
		        return section;
		      }
		      
		      position -= size;
		    }
		    return null;
		  }
	  
	  @Override
	  public int getCount() {
	    int total = 0;
	    // Each section adds one header row, so an empty section still shows its header.
	    for (Adapter adapter : this.sectionAdapters.values())
	      total += adapter.getCount() + 1;
	    return total;
	  }

	  /**
	   * One type for headers plus every section adapter's type count, matching the offsets
	   * getItemViewType uses.
	   */
	  @Override
	  public int getViewTypeCount() {
	    int total = 1;
	    for (Adapter adapter : this.sectionAdapters.values())
	      total += adapter.getViewTypeCount();
	    return total;
	  }

	  /**
	   * Returns 0 for header rows, the section adapter's type shifted past the types of earlier
	   * sections for content rows, and -1 past the last row.
	   */
	  @Override
	  public int getItemViewType(int position) {
	    int typeOffset = 1;
	    for (Object section : this.sectionAdapters.keySet()) {
	      Adapter adapter = this.sectionAdapters.get(section);
	      int size = adapter.getCount() + 1;

	      if (position == 0) {
	        return 0;
	      }

	      if (position < size) {
	        int type = adapter.getItemViewType(position - 1);
	        // A negative type such as Adapter.IGNORE_ITEM_VIEW_TYPE is passed through unshifted.
	        // For example, if A has 2 types, B's type 0 becomes 1 + 2 = 3.
	        return (type < 0) ? type : typeOffset + type;
	      }
	      
	      position -= size;
	      typeOffset += adapter.getViewTypeCount();
	    }
	    return -1;
	  }

	  public boolean areAllItemsSelectable() {
	    return false;
	  }

	  @Override
	  public boolean isEnabled(int position) {
	    // Headers are always disabled; setInteractive(false) disables every row.
	    return (this.interactive) && (getItemViewType(position) != 0);
	  }
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    // the listener receives the position in the whole list
	    final int listPosition = position;
	    // Counts the sections passed so far; it indexes headerAdapter, whose names were added in
	    // section order.
	    int sectionPosition = 0;
	    for (Object section : this.sectionAdapters.keySet()) {
	      Adapter adapter = this.sectionAdapters.get(section);
	      int size = adapter.getCount() + 1;

	      if (position == 0) {
	        return this.headerAdapter.getView(sectionPosition, convertView, parent);
	      }

	      if (position < size) {
	    	// The section adapter gets its local index, while the listener gets the whole-list
	    	// position.
	    	View retval = adapter.getView(position - 1, convertView, parent);
	    	if(this.updateListener != null) {
	    		this.updateListener.updateListItem(retval, listPosition);
	    	}
	        return retval;
	      }
	      
	      // otherwise jump into next section
	      position -= size;
	      sectionPosition++;
	    }
	    return null;
	  }

	  @Override
	  public long getItemId(int position) {
	    // Ids are the row positions themselves.
	    return position;
	  }
	  
	  public void setInteractive(boolean inFlag) {
		  this.interactive = inFlag;
	  }

	  @Override
	  public boolean areAllItemsEnabled() {
	    return false;
	  }
}
