/*
 * Animates a view's height by rewriting its layout params on every frame. expandView shows the
 * view and grows it from zero to its measured natural height. collapseView shrinks it from its
 * current height to zero, then hides it with GONE.
 */
package com.valteno.android.utils;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

public final class WDTAnimationUtils {
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void expandView(View inView) {
		inView.setVisibility(View.VISIBLE);
		// Measuring with UNSPECIFIED in both directions gives the height the view wants with no
		// limit from its parent, and that becomes the target height.
		inView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		
		ValueAnimator heightAnim = createHeightAnimator(inView, 0, inView.getMeasuredHeight());
		heightAnim.start();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void collapseView(final View inView) {
		ValueAnimator heightAnim = createHeightAnimator(inView, inView.getHeight(), 0);
		heightAnim.addListener(new AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator arg0) {			
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				// Android also calls onAnimationEnd after a cancel, so a cancelled collapse still
				// ends up GONE.
				inView.setVisibility(View.GONE);				
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}
			
		});
		heightAnim.start();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static ValueAnimator createHeightAnimator(final View view, int start, int end) {
		ValueAnimator animator = ValueAnimator.ofInt(start, end);
	    
	    animator.addUpdateListener(new AnimatorUpdateListener() {
	        @Override
	        public void onAnimationUpdate(ValueAnimator valueAnimator) {
	            int value = (Integer)valueAnimator.getAnimatedValue();
	            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
	            // The height stays a fixed pixel value, so after expanding, the view no longer
	            // follows later changes in its content size.
	            layoutParams.height = value;
	            view.setLayoutParams(layoutParams);
	        }
	    });
	    return animator;
	}
}
