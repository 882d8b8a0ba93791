package com.valteno.android.whitelabel.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.valteno.android.utils.WDTDeviceUtils;
import com.valteno.android.whitelabel.R;

import java.util.ArrayList;

/**
 *  This class provides an horizontal scrollview that can have sticky children.
 *
 */
public class WHTStickyHorizontalScrollView extends HorizontalScrollView {
	
	/**
	 * A sticky whose tag contains this is redrawn every 16 ms by refreshRunnable while it stays
	 * the sticky.
	 */
	public static final String FLAG_NONCONSTANT = "-nonconstant";
	/**
	 * The tag must contain this exact spelling for the transparency handling to apply.
	 */
	public static final String FLAG_HASTRANSPARENCY = "-hastransparancy";
	/**
	 * Matched as a substring, so tags with flags appended still count as sticky.
	 */
	public static final String STICKY_TAG = "sticky";
	
	/**
	 * Reference to the view that is currently sticky
	 */
	private View stickyView;
	private int stickyTop;
	private float stickyOffsetX;
	private boolean touchingSticky;
	
	// If the sticky is fixed (not scrolling off screen)
	private boolean stickyFixed; 
	private ArrayList<View> stickyViews;
	private boolean clipPadding;
	private boolean clipPaddingSet;
	private boolean shadowVisible = false;
	
	// Handles the update of the sticky views
	private final Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			// Invalidate the region within the sticky view
			if (stickyView !=null) {
				int left = (int) (getScrollX() + stickyOffsetX);
				int top = getTopOffset(stickyView);
				int right = left + stickyView.getWidth() + getPaddingLeft();
				int bottom = getBottomOffset(stickyView);
				invalidate(left, top, right, bottom);
			}
		
			// Reposts itself with no end of its own; only removeCallbacks in detachSticky stops
			// it.
			postDelayed(this, 16); // 16ms to roughly match 60fps
		}
	};

	/**
	 * Whether a down event has to be created before the next touch event is handled.
	 */
	private boolean downEventPending = true;
	
	/**
	 * Shadow fields
	 */
	private Drawable trailingShadow;
	private Drawable leadingShadow;
	private int shadowWidth;
	
	/**
	 * Creates a new sticky scrollview with the given context
	 */
	public WHTStickyHorizontalScrollView(Context inContext){
		this(inContext, null);
	}

	/**
	 *  Instantiates a view from an inflated layout xml file.
	 * @param inContext The context of the current encompassing application
	 * @param inAttrs The attribute set of the current view
	 */
	public WHTStickyHorizontalScrollView(Context inContext, AttributeSet inAttrs){
		this(inContext, inAttrs, android.R.attr.scrollViewStyle);
	}
	
	/**
	 * Instantiates the view and reads the shadow attributes.
	 * @param inContext The context of the current application.
	 * @param inAttrs The attributes of the view.
	 * @param inDefStyle The default theme for the view.
	 */
	public WHTStickyHorizontalScrollView(Context inContext, AttributeSet inAttrs, int inDefStyle){
		super(inContext, inAttrs, inDefStyle);
		setup();
		
		TypedArray typedArray = inContext.obtainStyledAttributes(inAttrs, R.styleable.WHTStickyHorizontalScrollView, inDefStyle, 0);

		// Falls back to 10 dp rounded to pixels: density 2.0 gives 20 px, density 1.5 gives 15 px.
		shadowWidth = typedArray.getDimensionPixelSize(0, (int) (10.0f * inContext.getResources().getDisplayMetrics().density + 0.5f));
		
		// -1 means the attribute is absent; the shadow then stays null and is never drawn.
		int trailingShadowId = typedArray.getResourceId(1, -1);
		
		if (trailingShadowId != -1){
			trailingShadow = inContext.getResources().getDrawable(trailingShadowId);
		}

		int leadingShadowId = typedArray.getResourceId(2, -1);
		
		if (leadingShadowId != -1){
			leadingShadow = inContext.getResources().getDrawable(leadingShadowId);
		}

		typedArray.recycle();
	}

	/**
	 * Converted by devicePixelsToPixels, so shadowWidth is held in pixels as in the constructor.
	 */
	public void setShadowWidthDp(int inDevicePixels){
		shadowWidth = (int) WDTDeviceUtils.devicePixelsToPixels(inDevicePixels);
	}
	
	public void setup() {
		stickyViews = new ArrayList<View>();
	}
	
	/**
	 * Gets the left position of the view, taking the offsets of parents 
	 * into consideration
	 * @param view
	 */
	private int getLeftOffset(View view) {
		int left = view.getLeft();
		View parent = (View) view.getParent();
		// Stops when the parent is the scroll view's single child, so the result is relative to
		// that content container, or stops at the root.
		while (parent != null && view.getParent() != getChildAt(0) ) {
			left += parent.getLeft();
			view = parent;
			parent = (View) parent.getParent();
		}
		return left;
	}
	
	/**
	 * Gets the top position of the view, taking the offsets of parents 
	 * into consideration
	 * @param view
	 */
	private int getTopOffset(View view) {
		int top = view.getTop();
		View parent = (View) view.getParent();
		while (parent != null && view.getParent() != getChildAt(0) ) {
			top += parent.getTop();
			view = parent;
			parent = (View) parent.getParent();
		}
		return top;
	} 
	
	/**
	 * Gets the right position of the view, taking the offsets of parents 
	 * into consideration
	 * @param view
	 */
	private int getRightOffset(View view) {
		int right = view.getRight();
		View parent = (View) view.getParent();
		while (parent != null && view.getParent() != getChildAt(0) ) {
			right += parent.getLeft();
			view = parent;
			parent = (View) parent.getParent();
		}
		return right;
	}
	
	/**
	 * Gets the bottom position of the view, taking the offsets of parents 
	 * into consideration
	 * @param view
	 */
	private int getBottomOffset(View view) {
		int bottom = view.getBottom();
		View parent = (View) view.getParent();
		while (parent != null && view.getParent() != getChildAt(0) ) {
			bottom += parent.getTop();
			view = parent;
			parent = (View) parent.getParent();
		}
		return bottom;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// Without an explicit setClipToPadding call, clipping to padding is assumed.
		if (!clipPaddingSet)
			clipPadding = true;
		// The sticky list is rebuilt on every layout, which also detaches the current sticky and
		// picks one again.
		rebuildStickyList();
		
	}
	
	@Override 
	public void setClipToPadding(boolean clipToPadding){
		super.setClipToPadding(clipToPadding);
		clipPadding = clipToPadding;
		clipPaddingSet = true;
	}
	
	@Override
	public void addView (View child){
		super.addView(child);
		// Collects sticky descendants of the new child at once, before the next layout rebuilds
		// the list.
		collectStickyViews(child);
	}
	
	@Override
	public void addView (View child, int index){
		super.addView(child, index);
		collectStickyViews(child);
	}
	
	@Override
	public void addView (View child, int index, ViewGroup.LayoutParams params){
		super.addView(child, index, params);
		collectStickyViews(child);
	}
	
	@Override
	public void addView (View child, int width, int height){
		super.addView(child, width, height);
		collectStickyViews(child);
	}
	
	@Override
	public void addView (View child, ViewGroup.LayoutParams params){
		super.addView(child, params);
		collectStickyViews(child);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The sticky copy is drawn after the children so it lies over the scrolled content.
		super.dispatchDraw(canvas);
		if (stickyView != null) {
			canvas.save();
			Paint paint = new Paint();
			paint.setColor(Color.RED);
			
			if (stickyFixed) { // fixed
				
				float scrollX = getScrollX();
				float scrollXLeavingRoomForStickyView = scrollX + stickyOffsetX;
				// Moves the origin to the sticky's place on screen. Adding scrollX keeps it still
				// while content scrolls; a negative offset slides it out. scrollX 300, offset -40
				// and padding 8 give x 268.
				canvas.translate(scrollXLeavingRoomForStickyView + (clipPadding ? getPaddingLeft() : 0), getPaddingTop() + stickyTop);
				
				// Handle the trailing shadow
				RectF clipRect = new RectF();
				clipRect.left = clipPadding ? -stickyOffsetX : 0;
				// Widened by shadowWidth + 1 so the trailing shadow drawn right of the sticky is
				// not clipped.
				clipRect.right = clipRect.left + (stickyView.getWidth() + shadowWidth + 1);
				clipRect.top = 0;
				clipRect.bottom = getHeight();
				
				canvas.clipRect(clipRect);

				// Draw shadow
				if (trailingShadow != null && shadowVisible == true){
					int l = stickyView.getWidth();
					int t = 0;
					int r = l + shadowWidth;
					int b = stickyView.getHeight();

					trailingShadow.setBounds(l, t, r, b);
					trailingShadow.draw(canvas);					
				}
												
				// Then handle the main body of the sticky view since the trailing shadow is covering it
				clipRect = new RectF();				
				clipRect.left = clipPadding ? -stickyOffsetX : 0;
				clipRect.top = 0;
				clipRect.right = stickyView.getWidth();
				clipRect.bottom = getHeight();
				
				// clipRect intersects with the earlier clip, so the view drawn next cannot paint
				// over the shadow strip to its right.
				canvas.clipRect(clipRect);
			}  else { // scrolling
				int maxScrollOffset = getMaxScrollOffset();
				int currentScrollOffset = getScrollX();
				

				int distanceAwayFromOffset = (maxScrollOffset - currentScrollOffset);

				float scrollXLeavingRoomForStickyView = stickyOffsetX + getScrollX();				
				
				canvas.translate(scrollXLeavingRoomForStickyView, getPaddingTop() + stickyTop);

				RectF clipRect = new RectF();
				// Starts shadowWidth + 1 left of the origin to leave room for the leading shadow.
				clipRect.left = -(shadowWidth + 1);
				clipRect.right = clipRect.left + (stickyView.getWidth() + shadowWidth + 1);
				clipRect.top = 0;
				clipRect.bottom = stickyView.getHeight();

				canvas.clipRect(clipRect);

				// Draw shadow, making sure to draw it to the left since this is being scrolled off the screen
				if (leadingShadow != null && shadowVisible == true){
					Rect drawRect = new Rect();
					drawRect.left = (int) clipRect.left;
					drawRect.top = (int) clipRect.top;
					drawRect.right = (int) (clipRect.left + shadowWidth);
					drawRect.bottom = (int) clipRect.bottom;

					leadingShadow.setBounds(drawRect);
					leadingShadow.draw(canvas);					
				}
				
				// Then handle the main body of the sticky view since the leading shadow is covering it
				clipRect = new RectF();
				clipRect.left = 0;
				clipRect.right = clipRect.left + stickyView.getWidth();
				clipRect.top = 0;
				clipRect.bottom = stickyView.getHeight();

				canvas.clipRect(clipRect);
			}
			
			// Draw the view
			if (getTagString(stickyView).contains(FLAG_HASTRANSPARENCY)){
				// The real view is kept transparent while it is the sticky, so only this copy
				// shows. It is made opaque just for this draw and hidden again after.
				makeOpaque(stickyView);
				stickyView.draw(canvas);
				makeTransparent(stickyView);
			} else {
				stickyView.draw(canvas);
			}
			
			// Undoes the translate and both clips before the canvas is used again.
			canvas.restore();
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		// Every gesture starts with a down, so whether it hits the sticky is decided again here.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			touchingSticky = true;
		}
		
		if (touchingSticky) {
			// Once a gesture misses the sticky, it stays false until the next down.
			touchingSticky = stickyView != null;
			if (touchingSticky) {
				// Check if it's inside or a fixed sticky
				boolean touchingStickyFixed = ev.getX() <= stickyOffsetX + stickyView.getWidth() && // to the left of the right edge of the sticky view
						ev.getY() >= getTopOffset(stickyView) && // below the top edge of the sticky view
						ev.getY() <= getBottomOffset(stickyView); // above the bottom edge of the sticky view
				
				// Check if it's inside or a moving sticky
				boolean touchingStickyMoving = ev.getX() >= stickyOffsetX && // to the right of the left edge of the sticky view
						ev.getY() >= getTopOffset(stickyView) && // below the top edge of the sticky view
						ev.getY() <= getBottomOffset(stickyView); // above the bottom edge of the sticky view
				
				touchingSticky = stickyFixed ? touchingStickyFixed : touchingStickyMoving;
			}
		} else if (stickyView == null) {
			touchingSticky = false;
		} 

		if (touchingSticky) { 
			// Shifts x from where the sticky copy is drawn to where the real view sits in the
			// content, so touches on the copy reach the real view. With scrollX 300, offset 0 and
			// a left offset of 120, x 10 becomes -170; the parent then adds scrollX, giving 130.
			ev.offsetLocation(-1 * (getScrollX() + stickyOffsetX - getLeftOffset(stickyView)), 0); // offset x
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		if (touchingSticky) {
			// Undoes the shift made in dispatchTouchEvent, so scrolling sees the original screen
			// coordinates.
			ev.offsetLocation( (getScrollX() + stickyOffsetX - getLeftOffset(stickyView)), 0);
		}
		
		// Check to see if we need to create a new down event. If so or not we'll set the pending flag to false
		if (ev.getAction() == MotionEvent.ACTION_DOWN){
			downEventPending = false;
		}
		// If this view never saw the down of a gesture, a down is made from the current event so
		// the scroll view starts tracking from here.
		if (downEventPending){
			// Create the new down event and dispatch it
			MotionEvent newDownEvent = MotionEvent.obtain(ev);
			newDownEvent.setAction(MotionEvent.ACTION_DOWN);
			super.onTouchEvent(newDownEvent);
			downEventPending = false;
		}
		
		// After an up event has been made set the flag to be true indicating that the next event needs to be preceded by a down
		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL){
			// Set after up or cancel, so the next gesture gets a down made for it if its real down
			// does not arrive here.
			downEventPending = true;
		}
		
		
		return super.onTouchEvent(ev);
	}
	
	private int getMaxScrollOffset(){
		int screenWidthInPixels = WDTDeviceUtils.getScreenPixelWidth();
		// Uses this view's width less its padding, and is never negative. Content 1500 wide in a
		// 1080 wide view without padding gives 420.
		int offset = Math.max(0, this.getChildAt(0).getMeasuredWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
		
		return offset;
	}
	
	@Override
	protected void onScrollChanged(int inLeft, int inTop, int inOldLeft, int inOldTop) {
		super.onScrollChanged(inLeft, inTop, inOldLeft, inOldTop);
		updateStickyPosition();
		updateShadowVisibility(inLeft, inTop);
	}
	
	private void updateShadowVisibility(int inLeft, int inTop){
		int maxScrollOffset = getMaxScrollOffset();
		boolean newShadowVisibility = false;

		// If there is a sticky view then decide whether or not we should be showing the shadow depending on the scroll position
		if (stickyView != null){

			// If the sticky is fixed then the only position we want to hide the trailing shadow at is exactly the left of the scrollview
			if (stickyFixed == true){
				// A fixed sticky hides its trailing shadow only at the scroll origin.
				if (inLeft != 0 || inTop != 0){
					newShadowVisibility = true;
				}
			} else{
				// If the sticky isn't fixed then the only position we *don't* want the leading shadow at is exactly the rightmost position
				if (inLeft != maxScrollOffset || inTop != 0){
					newShadowVisibility = true;
				}
			}
			shadowVisible = newShadowVisibility;
		} else
			shadowVisible = false;
	}
	
	/**
	 * Updates the position of the sticky view
	 */
	private void updateStickyPosition() {

		View nextStickyViewBelowStickyView = null;
		View stickyViewOnLeft = null;
		// Of the tagged views, keeps the one whose left edge has scrolled past the left edge and
		// is nearest to it, and the nearest one still to the right. When none has passed the left
		// edge, views past the right edge are used instead.
		for (View view : stickyViews) {

			//view's x offset relative to the left clip padding
			int viewXoffset = getLeftOffset(view)-getScrollX() + 
					(clipPadding ? 0 : getPaddingLeft());
			
			
			if (viewXoffset <= 0){ //view's left edge is on left side of the screen
				//get the view on left that is closest to left edge of screen
				if (stickyViewOnLeft != null){ //already have a sticky view on left
					int stickyViewOnLeftXoffset = getLeftOffset(stickyViewOnLeft)-getScrollX();
					
					//check if this view is closer to the left edge
					if (viewXoffset > stickyViewOnLeftXoffset + 
							(clipPadding ? 0 : getPaddingLeft())){
						stickyViewOnLeft = view;
					}
				} else {
					stickyViewOnLeft = view;
				}
			} else { //left side off right hand side of screen to consider
				if (nextStickyViewBelowStickyView != null){
					//check if the current view is closer than best so far
					int nextStickyViewBelowStickyViewXoffset = getLeftOffset(nextStickyViewBelowStickyView)-
							getScrollX();
					
					//has to be closer to the left edge
					if (viewXoffset < nextStickyViewBelowStickyViewXoffset + 
							(clipPadding ? 0 : getPaddingLeft())){
						nextStickyViewBelowStickyView = view;
					}
				} else {
					nextStickyViewBelowStickyView = view;
				}
			}
			
			
			if (stickyViewOnLeft != null) {
				float stickyXOffset;
				if (nextStickyViewBelowStickyView == null){
					stickyXOffset = 0;
				} else {
					// If there is covered view, we need to make the sticky 
					// start gradually disappearing as soon as there is
					// no room left for it to completely fill the horizontal space
					// available from its x position to the next sticky view.
					int coveredViewLeftXOffset = getLeftOffset(nextStickyViewBelowStickyView)-getScrollX();
					// Pushes the sticky left once the next sticky would overlap it. Next sticky at
					// 150 on screen and a sticky width of 200 gives -50; next at 300 gives 0.
					stickyXOffset = Math.min(0,  coveredViewLeftXOffset + 
							(clipPadding ? 0 : getPaddingLeft()) - stickyViewOnLeft.getWidth());
				}
				stickyOffsetX = stickyXOffset;
				stickyFixed = true;
			} else { //stickyViewOnRight
				//check if view is off screen (right)
				int viewXOffset = getRightOffset(view) - 
						getScrollX() + 
						(clipPadding ? 0 : getPaddingLeft());
				
				if (viewXOffset >= getWidth()){ //view is off right of screen
					if (stickyViewOnLeft != null){ //if there is already a found that is off right hand side,
						//check if this view is closer
						int stickyViewOnLeftXoffset = getRightOffset(stickyViewOnLeft)-getScrollX() + 
								(clipPadding ? 0 : getPaddingRight());
						if (viewXOffset <= stickyViewOnLeftXoffset){
							// keep the view found so far
						} else {
							stickyViewOnLeft = view;
						}
					} else {
						stickyViewOnLeft = view;
					}
				} else {
					if (nextStickyViewBelowStickyView != null){
						//check if view is closer (but still visible)
						int nextStickyViewBelowStickyViewXOffset = getRightOffset(nextStickyViewBelowStickyView) - getScrollX();
						if (viewXOffset >= nextStickyViewBelowStickyViewXOffset + 
								(clipPadding ? 0 : getPaddingRight())){
							// keep the view found so far
						} else {
							nextStickyViewBelowStickyView = view;
						}
					} else {
						nextStickyViewBelowStickyView = view;
					}
				}
				
				if (stickyViewOnLeft != null){
					// A sticky past the right edge is pinned against it. Width 1080 and sticky
					// width 200 give an offset of 880.
					stickyOffsetX = getWidth() - stickyViewOnLeft.getWidth();
					stickyFixed = false;
				}
			}
		}

		if (stickyViewOnLeft != null) {
			// Found stickyview, check if it's a new sticky
			if (stickyViewOnLeft != stickyView) {
				if (stickyView != null) {
					detachSticky();
				}
				
				// Read once on attach; a later vertical move of the same sticky is not picked up.
				stickyTop = getTopOffset(stickyViewOnLeft);

				attachSticky(stickyViewOnLeft);
			}
		} else if (stickyView != null) {
			// None were found, detach sticky if found previously
			detachSticky();
		}
	}

	/**
	 * Sets the "sticky" view. It also handles updating the sticky view by forcing
	 * repeated redraws.
	 * @param inStickyView
	 */
	private void attachSticky(View inStickyView) {
		stickyView = inStickyView;

		TextView v = (TextView) stickyView.findViewById(R.id.tabTitle);
		
		String normalizedStickyTag = getTagString(this.stickyView);
		if (normalizedStickyTag.contains(FLAG_HASTRANSPARENCY)){
			makeTransparent(stickyView);
		}
		
		// Check to see if the sticky is constant or not
		if (((String)stickyView.getTag()).contains(FLAG_NONCONSTANT)) {
			post(refreshRunnable);
		}
	}

	/**
	 * Removes the reference to the current sticky view as well as removing
	 * any pending updates of that view.
	 */
	private void detachSticky() {
		String normalizedStickyTag = getTagString(stickyView);
		if (normalizedStickyTag.contains(FLAG_HASTRANSPARENCY)){
			makeOpaque(stickyView);
		}
		
		stickyView = null;
		// Stops the repeating redraw started for a nonconstant sticky.
		removeCallbacks(refreshRunnable);
	}

	/**
	 * Notify that the sticky attribute has been added or removed from one of the children views
	 */
	public void notifyStickyAttributeChanged() {
		rebuildStickyList();
	}
	
	/**
	 * Rebuilds the sticky list. For example if any items are added to the view hierarchy
	 * or if any items are removed through a GONE flag or swapping.
	 */
	private void rebuildStickyList() {
		if (stickyView != null){
			detachSticky();
		}
		// Cleared first so views that lost the tag or were removed drop out.
		stickyViews.clear();
		if (this.getChildAt(0) != null) {
			collectStickyViews(this.getChildAt(0));
		}
		updateStickyPosition();
		
		if (stickyView != null){
			updateShadowVisibility(getScrollX(), getScrollY());
		}
		
		invalidate();
	}
	
	/**
	 * Add the sticky tagged views into a list for later processing when scrolling
	 * @param view
	 */
	private void collectStickyViews(View view){
		String tag;
		if (view instanceof ViewGroup) {
			ViewGroup holder = (ViewGroup) view;
			for (int j=0; j < holder.getChildCount(); j++) {
				tag = getTagString(holder.getChildAt(j));
				// A matching ViewGroup is not searched further, so tagged views inside a sticky
				// are not collected.
				if (tag != null && tag.contains(STICKY_TAG)) {
					stickyViews.add(holder.getChildAt(j));
				} else if (holder.getChildAt(j) instanceof ViewGroup) {
					collectStickyViews(holder.getChildAt(j));
				}
			}
		} else {
			tag = (String) view.getTag();
			if (tag != null) {
				if (tag.contains(STICKY_TAG))
					stickyViews.add(view);
			}
		}
	}
	
	private String getTagString(View inView){
		// String.valueOf turns a null tag into "null", so callers can use contains without a null
		// check.
		String tagString = String.valueOf(inView.getTag());
		
		return tagString;
	}
	
	/**
	 * Hides a view so that it is fully transparent. The view will still receive layout events but will not appear
	 * on the screen.
	 * @param inView
	 */
	private void makeTransparent(View inView){
		// From API 11 setAlpha is used; before that, a zero-length animation with fill-after holds
		// the alpha.
		if (Build.VERSION.SDK_INT >= 11){
			inView.setAlpha(0.0f);
		} else{
			AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(0);
			anim.setFillAfter(true);
			inView.startAnimation(anim);
		}
	}
	
	/**
	 * Reverses the effect of makeTransparent, making the view appear on the screen. If the view is not transparent
	 * then this should have no effect.
	 * @param inView
	 */
	private void makeOpaque(View inView){
		if (Build.VERSION.SDK_INT >= 11){
			inView.setAlpha(1.0f);
		} else{
			AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(0);
			anim.setFillAfter(true);
			inView.startAnimation(anim);
		}
	}
	
}
