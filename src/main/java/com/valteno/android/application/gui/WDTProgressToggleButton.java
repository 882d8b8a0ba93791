/*
 * Toggle button that can draw a circular progress ring over its image, and adds an indeterminate
 * ProgressBar to its parent once laid out. onSizeChanged squares the drawing area and rebuilds the
 * arc rectangles and paints. setProgress and setProgressMax store the fraction and redraw. onDraw
 * paints the fill, the ring, two shadow circles and the progress arc only while both values are
 * non-zero. Setting the checked or pressed state hides the indeterminate bar.
 */
package com.valteno.android.application.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;

import com.valteno.android.utils.WDTPlatformUtils;

public class WDTProgressToggleButton extends WDTImageToggleButton {

    private Paint progressPaint;          // Stroke, arc (progress)
    private Paint fillPaint;              // Fill, circle (full circle background)
    private Paint ringPaint;              // Stroke, circle (circle border/outline)
    private Paint shadowPaint;            // Stroke, circle (progress circle shadow)
    
    /**
     * progressRect bounds the ring and the arc; innerRect and outerRect sit half the ring width
     * plus half the shadow width inside and outside it.
     */
    private RectF progressRect; 
    private RectF innerRect;
    private RectF outerRect;
    private int viewWidth;
    private int viewHeight;
    
    private int progressStrokeWidth;
    private int ringStrokeWidth;
    private float shadowWidth;
    
    private int paddingTop;
    private int paddingBottom;
    private int paddingLeft;
    private int paddingRight;

    private int progressColor;
    private int ringColor;
    private int fillColor;
    private int shadowColor;
    
    /**
     * The drawn fraction is progress / progressMax; neither value is clamped.
     */
    private int progress;
    private int progressMax;
    
    private ProgressBar indeterminateBar;
    
    public WDTProgressToggleButton(Context inContext) {
        super(inContext);
        init();
    }

    public WDTProgressToggleButton(Context inContext, AttributeSet inAttrs) {
        super(inContext, inAttrs);
        init();
    }
    
	/**
	 * Runs after a global layout, when the parent and layout params exist, and removes itself so
	 * the bar is added only once.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			addProgressBar();
			unregisterLayoutListener();
		}
	};
	    
    private void init() {
    	
    	progressPaint = new Paint();
    	fillPaint = new Paint();
    	ringPaint = new Paint();
    	shadowPaint = new Paint();
    	
    	progressRect = new RectF();
    	outerRect = new RectF();
    	innerRect = new RectF();
    	
    	registerLayoutListener();
        resetDefaults();
    }

    /**
     * Stroke widths and paddings are in pixels; computeBounds overwrites the paddings once the
     * size is known.
     */
    private void resetDefaults() {
    
	    viewWidth = viewHeight = 0;
	
	    progressStrokeWidth = 10;
	    ringStrokeWidth = 10;
	    // A stroke width of 0 is Paint's hairline mode, so the shadow circles still draw one pixel
	    // wide.
	    shadowWidth = 0;
	    
	    paddingTop = paddingBottom = paddingLeft = paddingRight = 5;
	    
	    progressColor = 0xAA000000;
	    ringColor = 0xAADDDDDD;
	    fillColor = 0x00000000;
	    shadowColor = 0xAA000000;
	    
	    progressPaint = new Paint();
	    fillPaint = new Paint();
	    ringPaint = new Paint();
	    shadowPaint = new Paint();
	    
	    progressRect = new RectF();
	    outerRect = new RectF();
	    innerRect = new RectF();
	    
	    progress = progressMax = 0;
    }
    
    /**
     * The bar starts invisible and is given this button's own layout params, so the parent lays it
     * out with the same rules as the button.
     */
    private void addProgressBar() {
    	
    	Context context = getContext();
    	ViewGroup parent = (ViewGroup) getParent();
    	ViewGroup.LayoutParams params = getLayoutParams();
    	
    	indeterminateBar = new ProgressBar(context);
    	indeterminateBar.setVisibility(View.INVISIBLE);
    	parent.addView(indeterminateBar, params);
    }
    
    @Override
    protected void onSizeChanged(int inWidth, int inHeight, int inOldWidth, int inOldHeight) {
    	
        super.onSizeChanged(inWidth, inHeight, inOldWidth, inOldHeight);
        
        viewWidth = inWidth;
        viewHeight = inHeight;
        
        // Bounds are computed before the paints and invalidate so the next onDraw uses the new
        // size; paints are configured only here, so until the first size change they keep Paint
        // defaults.
        computeBounds();
        configurePaints();
        
        invalidate();
    }
    
    private void computeBounds() {
    	
    	// Extra width or height is split as padding on both sides to centre a square. For 120x100
    	// with no view padding: minSide is 100, halfXPad 10 and halfYPad 0, so progressRect is
    	// (20, 10, 100, 90), an 80-pixel square after the 10-pixel stroke inset. innerRect is (25,
    	// 15, 95, 85) and outerRect is (15, 5, 105, 95). An odd difference, such as a width of
    	// 121, leaves the rect one pixel wider than it is tall.
    	int minSide = Math.min(viewWidth, viewHeight);
        
        // Reduce width/height to equal shorter side
        int xPad = (viewWidth - minSide);
        int yPad = (viewHeight - minSide);
        
        int halfXPad = xPad / 2;
        int halfYPad = yPad / 2;
        
        // Reconfigure padding to center the square view, compensating for any rectangularity
        paddingTop = getPaddingTop() + halfYPad;
        paddingBottom = getPaddingBottom() + halfYPad;
        
        paddingLeft = getPaddingLeft() + halfXPad;
        paddingRight = getPaddingRight() + halfXPad;
        
        // With view dimensions known, compute interior progress widget rectangle
        int width = getWidth();
        int height = getHeight();
        
        progressRect = new RectF(
        		paddingLeft + progressStrokeWidth, 
        		paddingTop + progressStrokeWidth, 
        		width - paddingRight - progressStrokeWidth, 
        		height - paddingBottom - progressStrokeWidth);
        
        innerRect = new RectF(
        		progressRect.left + ringStrokeWidth / 2.0f + shadowWidth / 2.0f,
        		progressRect.top + ringStrokeWidth / 2.0f + shadowWidth / 2.0f,
        		progressRect.right - ringStrokeWidth / 2.0f - shadowWidth / 2.0f,
        		progressRect.bottom - ringStrokeWidth / 2.0f - shadowWidth / 2.0f);
        
        outerRect = new RectF(
        		progressRect.left - ringStrokeWidth / 2.0f - shadowWidth / 2.0f,
        		progressRect.top - ringStrokeWidth / 2.0f - shadowWidth / 2.0f,
        		progressRect.right + ringStrokeWidth / 2.0f + shadowWidth / 2.0f,
        		progressRect.bottom + ringStrokeWidth / 2.0f + shadowWidth / 2.0f);
    }
    
    private void configurePaints() {
    
        progressPaint.setColor(progressColor);
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(progressStrokeWidth);

        // Ring - covers inner shadow
        ringPaint.setColor(ringColor);
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringStrokeWidth);
        
        // Fill - for inside of ring
        fillPaint.setColor(fillColor);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        
        // Shadow stroke to indicate progress started 
        shadowPaint.setColor(shadowColor);
        shadowPaint.setAntiAlias(true);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeWidth(shadowWidth);
    }

    @Override
    public void setChecked(boolean isChecked) {
    	super.setChecked(isChecked);
    	// The bar exists only after the first layout, hence the null check.
    	if (indeterminateBar != null) {
    		indeterminateBar.setVisibility(View.INVISIBLE);
    	}
    }
    
    @Override
	public void setPressed(boolean isPressed) {
    	super.setPressed(isPressed);
    	if (indeterminateBar != null) {
    		indeterminateBar.setVisibility(View.INVISIBLE);
    	}
	}
    
    public void clearProgress() {
    	// Zeroing both makes onDraw skip the whole ring.
    	progress = 0;
    	progressMax = 0;
    	invalidate();
    }
    
    public void setProgress(int inProgress) {
    	// There is no clamping: progress above progressMax gives a sweep over 360 degrees, and a
    	// negative value sweeps backwards.
    	progress = inProgress;
    	invalidate();
    }
    
    public void setProgressMax(int inProgressMax) {
    	progressMax = inProgressMax;
    	invalidate();
    }

	@SuppressWarnings("deprecation")
	private void registerLayoutListener() {
		getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}
	
	@SuppressWarnings("deprecation")
	private void unregisterLayoutListener() {
		WDTPlatformUtils.removeGlobalLayoutListener(getViewTreeObserver(), layoutListener);
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
        
    	super.onDraw(canvas);
    	
    	// Show zero progress as a clear progress circle
    	if (progress == 0 || progressMax == 0) {
    		return;
    	}
    	
        // A start of 360 with a sweep of 360 draws each full circle; useCenter false keeps the
        // stroked ones as outlines, while the fill paint covers the whole oval.
        canvas.drawArc(progressRect, 360, 360, false, fillPaint);    // Fill base circle
        canvas.drawArc(progressRect, 360, 360, false, ringPaint);    // Draw circle border
        canvas.drawArc(outerRect, 360, 360, false, shadowPaint);     // Give progress circle outer shadow (outside ring)
        canvas.drawArc(innerRect, 360, 360, false, shadowPaint);     // Give progress circle inner shadow (inside ring)
        
        // Float division keeps fractions: progress 3 of 12 gives 360 / 12 * 3 = 90 degrees, drawn
        // clockwise from -90, the top of the circle.
        float sweepAngle = 360.0f / progressMax * progress;
        canvas.drawArc(progressRect, -90, sweepAngle, false, progressPaint);
    }
}
