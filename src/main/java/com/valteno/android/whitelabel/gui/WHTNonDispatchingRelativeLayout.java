/*
 * A RelativeLayout whose dispatchSetPressed does nothing, so when the layout is pressed its
 * children never receive the pressed state and keep their normal look.
 */
package com.valteno.android.whitelabel.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class WHTNonDispatchingRelativeLayout extends RelativeLayout
{
	public WHTNonDispatchingRelativeLayout(Context inContext)
	{
		this(inContext, null);
	}
	
	
	public WHTNonDispatchingRelativeLayout(Context inContext, AttributeSet inAttrs)
	{
		super(inContext, inAttrs);
	}
	


	public WHTNonDispatchingRelativeLayout(Context inContext, AttributeSet inAttrs, int inDefStyle)
	{
		super(inContext, inAttrs, inDefStyle);
	}
	
	
	
	@Override
	protected void dispatchSetPressed(boolean pressed) 
    {
        // don't propagate the pressed state to children
    }
}
