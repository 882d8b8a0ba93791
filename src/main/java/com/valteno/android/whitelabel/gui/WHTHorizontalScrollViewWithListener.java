/*
 * Horizontal scroller that forwards scroll changes to an optional listener and, once scrolling
 * stops, snaps to the nearest panel of its single child container. Each scroll change received
 * while listening is enabled schedules settleRunnable 300 ms later. That runnable keeps
 * rescheduling while the position still changes, then calls snapToPanel, which turns listening off
 * and smooth-scrolls to a panel boundary; one more settle pass turns listening back on. Two
 * animation hooks let callers pause listening and later scroll back to the last recorded position.
 */
package com.valteno.android.whitelabel.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.valteno.android.whitelabel.R;

public class WHTHorizontalScrollViewWithListener extends HorizontalScrollView
{
    private HorizontalScrollViewListener scrollListener;

    /**
     * When false, onScrollChanged drops the event entirely, including the superclass call, so
     * nothing is forwarded or scheduled.
     */
    private boolean scrollListenerEnabled = true;

    /**
     * lastScrollX is the newest reported x; settleTargetX is the value it had when the last settle
     * was scheduled, and the two are compared 300 ms later to detect motion.
     */
    private int lastScrollX = 0;
    private int settleTargetX = 0;
    private boolean settling = false;

    /**
     * Pixel size read from resources; it is subtracted twice from every snap target.
     */
    private int panelMargin = 0;

    private int snapScrollX = 0;
    /**
     * Stays true from the start of a snap until the settle pass that follows it.
     */
    private boolean snapping = false;

    /**
     * Position that restoreScrollRunnable scrolls back to.
     */
    private int savedScrollX = 0;

    private Runnable restoreScrollRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            smoothScrollTo(savedScrollX, 0);
        }
    };

    /**
     * Runs in three phases: still moving, so check again later; stopped but not snapped, so snap;
     * stopped after a snap, so clear the flags and resume listening.
     */
    private Runnable settleRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Not settled, still moving
            if (settleTargetX != lastScrollX)
            {
                scheduleSettle();
            }
            // Else settled, but not snapped yet
            else if (!snapping)
            {
                snapToPanel();
            }
            // Else snapped and now settled
            else
            {
                settling = false;
                snapping = false;

                scrollListenerEnabled = true;

                // Scroll events were dropped during the snap, so the snap target is recorded as
                // the current position here.
                lastScrollX = snapScrollX;
                settleTargetX = lastScrollX;
            }
        }
    };


    public WHTHorizontalScrollViewWithListener(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        readPanelMargin();
    }


    public WHTHorizontalScrollViewWithListener(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readPanelMargin();
    }


    public WHTHorizontalScrollViewWithListener(Context context)
    {
        super(context);
        readPanelMargin();
    }


    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        if (scrollListenerEnabled)
        {
            super.onScrollChanged(l, t, oldl, oldt);
            lastScrollX = l;

            // A change that jumps from x 0 straight to 400 or more is undone by scrolling back to
            // 0, and that jump neither reaches the listener nor schedules a settle.
            if (oldl == 0 && l >= 400)
            {
                scrollTo(0, 0);
            }
            else
            {
                if (scrollListener != null)
                {
                    scrollListener.onScrollChanged(l, t, oldl, oldt);
                }

                // If not currently settling, need to schedule settling to ensure that it ends up in the right
                // place after over-scrolling.
                if (!settling)
                {
                    scheduleSettle();
                }
            }

        }
    }


    private void readPanelMargin()
    {
        panelMargin = getResources().getDimensionPixelSize(R.dimen.carousel_margin_left_right_panels);
    }


    /**
     * Takes the current x as the reference and checks again after 300 ms; the settling flag stops
     * onScrollChanged from queueing more runnables meanwhile.
     */
    private void scheduleSettle()
    {
        this.settleTargetX = lastScrollX;
        this.settling = true;
        postDelayed(settleRunnable, 300);
    }


    private void snapToPanel()
    {
        settling = false;
        settleTargetX = lastScrollX;
        if (!snapping)
        {
            snapping = true;
            scrollListenerEnabled = false;

            // Expects the first child to be a ViewGroup whose visible children are equal-width
            // panels.
            final ViewGroup carousel = (ViewGroup) getChildAt(0);

            // GONE children are not counted, so the width is split among visible panels only.
            int numPanels = carousel.getChildCount();
            final int numCarouselChildren = numPanels;
            for (int i = 0; i < numCarouselChildren; ++i)
            {
                final View child = carousel.getChildAt(i);
                if (child.getVisibility() == View.GONE)
                {
                    --numPanels;
                }
            }

            // Example: a 900 px carousel with 3 visible panels gives panelWidth 300; settleTargetX
            // 420 gives 420 / 300 = 1.4, which rounds to 1, so snapScrollX is 300 before the
            // margin is subtracted.
            final int panelWidth = carousel.getWidth() / numPanels;
            int targetPanel = (int) Math.round(settleTargetX / ((double) panelWidth));
            targetPanel *= panelWidth;
            snapScrollX = targetPanel;

            // Clamped at 0 before the margin is subtracted.
            snapScrollX = snapScrollX < 0 ? 0 : snapScrollX;
            snapScrollX -= panelMargin * 2;

            smoothScrollTo(snapScrollX, 0);
            // Schedules the settle pass that ends the snap once the smooth scroll has stopped
            // moving.
            scheduleSettle();
        }
    }

    //
    // Shared Getters & Setters
    //


    public void setHorizontalScrollViewListener(final HorizontalScrollViewListener inHorizontalScrollViewListener)
    {
        scrollListener = inHorizontalScrollViewListener;
    }


    /**
     * Turns listening back on and, 400 ms later, smooth-scrolls to the x recorded at this moment.
     */
    public void animationStartingMoveScrollbarBackToLastGrabbedPosition()
    {
        scrollListenerEnabled = true;
        savedScrollX = lastScrollX;
        postDelayed(restoreScrollRunnable, 400);
    }


    /**
     * Stops listening, so scroll changes during the caller's animation are ignored and lastScrollX
     * keeps its value.
     */
    public void animationStartingGrabScrollPosition()
    {
        if (scrollListenerEnabled)
        {
            scrollListenerEnabled = false;
        }
    }

    //
    // Listeners
    //


    public interface HorizontalScrollViewListener
    {

        public void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}
