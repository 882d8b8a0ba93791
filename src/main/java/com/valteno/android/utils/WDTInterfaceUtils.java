package com.valteno.android.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextPaint;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
* Provides helpful interface-related methods and functionality.
*/
public final class WDTInterfaceUtils
{
    /**
    Gets the height in pixels of the status bar on the device.

    @param inActivity The Activity whose status bar will be measured.
    @return The height (in pixels) of the status bar, or 0 if the height could not be determined.
    */
    public static int getStatusBarHeight(Activity inActivity)
    {
        final Resources activityResources = inActivity.getResources();

        // Approach 1: Resource identifier approach
        int statusBarHeight = 0;
        // The platform exposes the status bar height as the "status_bar_height" dimension in the
        // "android" package. getIdentifier returns 0 when no such resource exists, so only a
        // positive ID is read.
        int resourceId = activityResources.getIdentifier("status_bar_height", "dimen", "android");
        if(resourceId > 0)
            statusBarHeight = activityResources.getDimensionPixelSize(resourceId);

        // Approach 2: Visible display frame approach
        if(statusBarHeight == 0)
        {
            // Fallback: the top of the window's visible display frame sits just below the status
            // bar, so its y coordinate equals the bar height. If the bar is hidden, top is 0 as
            // well, and the method returns 0.
            Rect appRect = new Rect();
            Window appWindow = inActivity.getWindow();
            appWindow.getDecorView().getWindowVisibleDisplayFrame(appRect);
            statusBarHeight = appRect.top;
        }

        return statusBarHeight;
    }

    /**
    Gets the parent view for the content associated with the given Activity.

    @param inActivity The Activity.
    @return ViewGroup object containing the Activity's content, or null if the content view is unavailable.
    */
    public static ViewGroup getActivityContentView(Activity inActivity)
    {
        // android.R.id.content is the platform frame that holds whatever was passed to
        // setContentView. findViewById returns null when no view with that ID is in the hierarchy.
        return (ViewGroup)inActivity.findViewById(android.R.id.content);
    }

    /**
    Displays a native Android AlertDialog to the user with the given title and message
    text. An "OK" button is provided to dismiss the dialog.
    <p>
    This method uses the main thread.

    @param inActivityContext Context object of the Activity to be associated with the dialog (use an Activity object).
    @param inTitle (Optional) Title for the dialog (use null for no title).
    @param inMessage Message text for the dialog.
    */
    public static void displayDialogWithOK(final Context inActivityContext,
                                           final String inTitle, final String inMessage)
    {
        // Dialogs must be built and shown on the UI thread, so all of the work below is handed to
        // the main thread.
        WDTDispatchUtils.performMainThreadRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The builder needs an Activity context. With an application context, or an
                    // Activity whose window is gone, show() throws
                    // WindowManager.BadTokenException. The catch below swallows that, and no
                    // dialog appears.
                    AlertDialog.Builder builder
                        = new AlertDialog.Builder(inActivityContext);

                    if(inTitle != null)
                        builder.setTitle(inTitle);

                    builder.setMessage(inMessage);
                    // Back presses and outside touches do not close the dialog, so the OK button
                    // is the only way to dismiss it.
                    builder.setCancelable(false);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface inDialog, int inWhichButton)
                        {
                            inDialog.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                catch(WindowManager.BadTokenException e)
                {
                    // Handle where the Activity is no longer valid; not a big deal.
                }
            }
        });
    }
    
    /**
    Display an Android AlertDialog that includes an action button and a cancel button. If no action listener
    is provided, a default one that simply dismisses the dialog is used.
    <p>
    This method already uses the main thread.

    @param inActivityContext Context object of the Activity to be associated with the dialog (use an Activity object).
    @param inTitle Dialog title.
    @param inMessage Dialog message.
    @param inActionButtonTitle Text to be displayed on the dialog's action button.
    @param inActionButtonListener Listener for the action button.
    */
    public static void displayDialogWithCustomActionAndCancel(final Context inActivityContext, final String inTitle,
                                                              final String inMessage, final String inActionButtonTitle,
                                                              final DialogInterface.OnClickListener inActionButtonListener)
    {
        // Handed to the main thread, where dialogs must be built and shown.
        WDTDispatchUtils.performMainThreadRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(inActivityContext);

                if(inTitle != null)
                    builder.setTitle(inTitle);

                builder.setMessage(inMessage);
                // Not cancelable, so the user must choose either the action button or Cancel.
                builder.setCancelable(false);

                // Use the provided action listener
                if(inActionButtonListener != null)
                    builder.setPositiveButton(inActionButtonTitle, inActionButtonListener);
                else  // Create a default action listener that simply dismisses the dialog
                {
                    // With no listener, the action button behaves like Cancel and only closes the
                    // dialog.
                    builder.setPositiveButton(inActionButtonTitle, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface inDialog, int inButtonId)
                        {
                            inDialog.dismiss();
                        }
                    });
                }

                // Add default cancel button with built-in string
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface inDialog, int inButtonId)
                    {
                        inDialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                try
                {
                    dialog.show();
                }
                catch(WindowManager.BadTokenException e)
                {
                    // Handle where the Activity is no longer valid; not a big deal.
                }
            }
        });
    }

    /**
    Displays a text-only notification to the user that will fade after a couple seconds.
    <p>
    This method uses the main thread.

    @param inMessage Text-only message to display.
    */
    public static void displayToast(final String inMessage)
    {
        WDTDispatchUtils.performMainThreadRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                // Uses the application context, so no Activity is needed. If
                // WDTResourceUtils.appContext() yields null, the message is dropped without any
                // error.
                Context context = WDTResourceUtils.appContext();
                if(context != null)
                {
                    Toast theToast = Toast.makeText(context, inMessage, Toast.LENGTH_LONG);
                    theToast.show();
                }
            }
        });
    }

    /**
    Scales the size of text (TextPaint object) required to fit within bounds of the given pixel width and height.
    The text size of the TextPaint object might be adjusted to meet the targeted width and height dimensions.
    If the text cannot be fitted within a few attempts, the initial text size is kept.
    <p>
    Ex: Text initial size = 100, bounds = 100 x 100 -> Text fills entirely, can't make a good assumption about sizing.
    Ex: Text initial size = 100, bounds = 400 x 200 -> Text could probably have been sized bigger.
    Ex: Text initial size = 100, bounds = 10 x 20 -> Text is definitely too big and needs to be scaled down.

    @param inTextToFill String of the text that needs to be resized.
    @param inTextPaint TextPaint object where the current character size is stored.
    @param inBoundsWidth Target width in pixels that bounds the text.
    @param inBoundsHeight Target height in pixels that bounds the text.
    */
    public static void scaleTextSizeToFit(String inTextToFill, TextPaint inTextPaint,
                                          int inBoundsWidth, int inBoundsHeight)
    {
        // Make sure that the bounds are non-zero; sizing won't help when there is nothing to fill into.
        if(inBoundsWidth == 0 || inBoundsHeight == 0)
            return;

        // The initial rect values are placeholders. getTextBounds overwrites all four edges with
        // the tight bounds of the string at the paint's current size.
        Rect textRect = new Rect(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
        inTextPaint.getTextBounds(inTextToFill, 0, inTextToFill.length(), textRect);
        // Negative inset values grow the rect by 5px on every side, which adds 10px to both width
        // and height. Ex: measured 80 x 20 becomes 90 x 30 before it is compared to the bounds.
        textRect.inset(-5,  -5);  // Seems to report smaller than necessary, so add

        // Loop and decrement the font size until the text fits within the itemBounds
        float fontSize = inTextPaint.getTextSize();
        float initialFontSize = fontSize;
        // The counter is incremented before the check, so at most 9 sizes below the starting one
        // are tried. Ex: starting at 24px, the loop tries 23 down to 15, then gives up on the 10th
        // pass without trying 14.
        int sizingAttempt = 0;
        while(textRect.width() > inBoundsWidth || textRect.height() > inBoundsHeight)
        {
            if(++sizingAttempt >= 10)
                break;

            --fontSize;
            // The paint itself is changed on each step, because getTextBounds measures at the
            // paint's current size.
            inTextPaint.setTextSize(fontSize);
            inTextPaint.getTextBounds(inTextToFill, 0, inTextToFill.length(), textRect);
            textRect.inset(-5,  -5);  // Seems to report smaller than necessary, so add
        }

        // Make sure to apply the new text size if sizing was successful
        if(sizingAttempt != 10)
            inTextPaint.setTextSize(fontSize);
        else
            inTextPaint.setTextSize(initialFontSize);
    }

    /**
    Scales the size of text used by a TextView to fit within the boundaries of the widget corresponding
    to the TextView. Consider this method when keeping a consistent text size across the app
    isn't a priority.
    <p>
    Ex: Text initial size = 100, TextView bounds = 100 x 100 -> Reduces text to fit in TextView.
    Ex: Text initial size = 100, TextView bounds = 10 x 20 -> Keeps original text size. 

    @param inText String of the text for which the sizing check will be made.
    @param inInitialScaledSize Text size of the TextView in SPs; tries to keep the text at this size if possible.
    @param inTextView The TextView whose text size needs to be checked and possibly changed.
    */
    public static void scaleTextSizeToFit(String inText, float inInitialScaledSize,
                                          TextView inTextView)
    {
        // getPaint returns the TextView's own paint, so each setTextSize in the loop changes the
        // view's paint directly.
        TextPaint viewTextPaint = inTextView.getPaint();
        float initialTextSize = viewTextPaint.getTextSize();

        Rect textRect = new Rect(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
        viewTextPaint.getTextBounds(inText, 0, inText.length(), textRect);

        // Calculate the usable width and height
        int availableWidth = inTextView.getWidth();
        // Only the content area counts. Ex: a 200px wide view with 16px left and right padding
        // leaves 168px for the text.
        availableWidth -= (inTextView.getPaddingLeft() + inTextView.getPaddingRight());

        int availableHeight = inTextView.getHeight();
        availableHeight -= (inTextView.getPaddingTop() + inTextView.getPaddingBottom());

        // Return immediately if the width or height are 0, can't assume layout information
        if(availableWidth <= 0 || availableHeight <= 0)
            return;

        // Adjust the font size until the rect of the string fits within the available rect
        float newFontSizePixels = WDTDeviceUtils.scaledPixelsToPixels(inInitialScaledSize);
        // Same 10-pass limit as the TextPaint overload: at most 9 one-pixel reductions are tried.
        // The size stays in pixels throughout, which is why it is applied with COMPLEX_UNIT_PX at
        // the end. Plain setTextSize(float) would read it as SP and scale it a second time.
        int sizingAttempt = 0;
        while(textRect.width() > availableWidth || textRect.height() > availableHeight)
        {
            if(++sizingAttempt >= 10)
                break;

            --newFontSizePixels;
            viewTextPaint.setTextSize(newFontSizePixels);

            // Any loop requires new bounds information
            viewTextPaint.getTextBounds(inText, 0, inText.length(), textRect);
        }

        // Apply the new font size if success
        if(sizingAttempt != 10)
            inTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newFontSizePixels);
        else
            viewTextPaint.setTextSize(initialTextSize);
    }
    
    /**
    Get the text size for the given string and TextView that has the text scaled to fit within the boundaries
    of the TextView. If the desired string does not fit or cannot be drawn, 0 is returned.
    <p>
    Ex: There is ample room for the desired string given its Text Size. The Text Size is returned.
    Ex: The desired string does not fit even when given a Text Size of 1. 0 is returned.
    
    @param inTextView TextView whose text size and layout bounds are considered.
    @param inText Text for which the maximum text size is needed.
    @return Maximum text size, or 0 if there is no size at which the string can be drawn without needing to increase the height of the TextView.
    */
    public static float getTextSizeScaledToFit(TextView inTextView, String inText)
    {
        // The search sets sizes on a copy of the view's paint, so the view's own paint keeps its
        // size after return.
        TextPaint viewTextPaint = new TextPaint(inTextView.getPaint());

        Rect textRect = new Rect(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
        viewTextPaint.getTextBounds(inText, 0, inText.length(), textRect);

        // Calculate the usable width and height
        int availableWidth = inTextView.getWidth();
        // Padding is subtracted so that only the content area is compared, as in
        // scaleTextSizeToFit.
        availableWidth -= (inTextView.getPaddingLeft() + inTextView.getPaddingRight());

        int availableHeight = inTextView.getHeight();
        availableHeight -= (inTextView.getPaddingTop() + inTextView.getPaddingBottom());

        // If either the width or height are 0, make a non-scaling assumption
        if(availableWidth <= 0 || availableHeight <= 0)
            return inTextView.getTextSize();
        
        // Calculate the new text size
        float newFontSizePixels = inTextView.getTextSize();
        // At most 9 one-pixel reductions are tried. Ex: with a 30px text size the loop tries 29
        // down to 21; if 21 still overflows, the 10th pass returns 0. Results are in pixels, like
        // getTextSize(), including the unscaled size returned for zero bounds.
        int sizingAttempt = 0;
        while(textRect.width() > availableWidth || textRect.height() > availableHeight)
        {
            if(++sizingAttempt >= 10)
                return 0;
            
            --newFontSizePixels;
            viewTextPaint.setTextSize(newFontSizePixels);
            
            // Any loop requires new bounds information
            viewTextPaint.getTextBounds(inText, 0, inText.length(), textRect);
        }
        
        return newFontSizePixels;
    }

    /**
    Shows the soft keyboard on the device.

    @param inContext Context object used to access the relevant input method manager.
    */
    public static void showSoftKeyboard(Context inContext)
    {
        InputMethodManager inputManager = (InputMethodManager)inContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state rather than only showing it, so calling this
        // while the keyboard is up can hide it. SHOW_FORCED keeps the keyboard open until it is
        // closed explicitly.
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
    Hides the soft keyboard from the screen, provided that the keyboard belongs to the screen.
    <p>
    This method will fail if the receiving view is not the active widget or hasn't requested focus at
    some point.
    
    @param inViewAcceptingInput "Main" view that has or had keyboard responsibility.
    @see WDTInterfaceUtils#hideSoftKeyboard(Activity)
    */
    public static void hideSoftKeyboard(View inViewAcceptingInput)
    {
        Context context = inViewAcceptingInput.getContext();
        InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // getWindowToken is null while the view is not attached to a window. The input method
        // manager then has no window for which to hide the keyboard.
        inputManager.hideSoftInputFromWindow(inViewAcceptingInput.getWindowToken(), 0);
    }

    /**
    Hides the soft keyboard from the screen, provided that the keyboard belongs to the screen.
    Hides the keyboard for the view that currently has focus.

    @param inActivity The Activity whose soft keyboard should be hidden (use an Activity object).
    @see WDTInterfaceUtils#hideSoftKeyboard(View)
    */
    public static void hideSoftKeyboard(Activity inActivity)
    {
        // getCurrentFocus is null when no view in the Activity has focus. In that case there is no
        // keyboard owner to hide.
        View currentFocusView = inActivity.getCurrentFocus();
        if(currentFocusView != null)
            hideSoftKeyboard(currentFocusView);
    }

    /**
    Gets the theme ID for a dialog that behaves like a simple popup alert and should match the current
    visual design of Android.

    @return ID of the theme to be applied to the dialog.
    */
    @SuppressLint("NewApi")
    public static int getDialogTheme()
    {
        // Theme_Holo_Dialog exists from API 11 on. The version check guards its use, which is why
        // the NewApi lint warning is suppressed.
        if(WDTPlatformUtils.hasHoneycomb())  // Use the newer Holo dialog theme
            return android.R.style.Theme_Holo_Dialog;
        else  // Use the older dialog theme
            return android.R.style.Theme_Dialog;
    }

    /**
    Converts an absolute point expressed relative to one View's coordinate to the coordinates of
    another View.
    
    @param inPoint Point to be converted.
    @param inFromView View relative to which the point is expressed.
    @param inToView View for which the analogous point will be found.
    @return Converted point.
    */
    public static Point convertPoint(Point inPoint, View inFromView, View inToView)
    {
        int[] fromLocation = new int[2];
        inFromView.getLocationOnScreen(fromLocation);

        int[] toLocation = new int[2];
        inToView.getLocationOnScreen(toLocation);
        
        // This is the offset between the two views' screen origins. Ex: from view at (100, 200),
        // to view at (40, 50) gives dx = 60, dy = 150, so (10, 10) in the from view becomes (70,
        // 160) in the to view.
        int dx = fromLocation[0] - toLocation[0];
        int dy = fromLocation[1] - toLocation[1];
        
        // Works on a copy, so inPoint is left unchanged.
        Point convertedPoint = new Point(inPoint);
        convertedPoint.x += dx;
        convertedPoint.y += dy;
        
        return convertedPoint;
    }

    /**
    Converts a point relative to a view to a screen point.
    
    @param inView Relative view.
    @param inLocalPoint Point to be converted.
    @return Local point relative to inView, converted to a point on the screen.
    */
    public static PointF localPointToScreen(View inView, PointF inLocalPoint)
    {
        int[] viewScreenPoint = new int[2]; 
        inView.getLocationOnScreen(viewScreenPoint);
        
        // Ex: a view at screen (100, 200) and a local point (5.5, 10) give the screen point
        // (105.5, 210).
        float xScreen = viewScreenPoint[0] + inLocalPoint.x;
        float yScreen = viewScreenPoint[1] + inLocalPoint.y;
        
        PointF screenPoint = new PointF(xScreen, yScreen);
        return screenPoint;
    }
    
    /**
    Converts a point relative to the screen to some other view's local coordinate space.
    
    @param inScreenPoint Absolute point relative to the screen.
    @param inToView View whose local space the point will convert to.
    @return Point coordinate relative to the view's internal coordinate system.
    */
    public static PointF screenPointToLocal(PointF inScreenPoint, View inToView)
    {
        int[] viewScreenPoint = new int[2];
        inToView.getLocationOnScreen(viewScreenPoint);
        
        // Inverse of localPointToScreen: the view's screen origin is subtracted. Ex: screen
        // (105.5, 210) with the view at (100, 200) gives (5.5, 10).
        float xLocal = inScreenPoint.x - viewScreenPoint[0];
        float yLocal = inScreenPoint.y - viewScreenPoint[1];

        PointF localPoint = new PointF(xLocal, yLocal);
        return localPoint;
    }

    /**
    Converts a rectangle relative to a view to a screen rect.
    
    @param inView Relative view.
    @param inLocalRect Rect to be converted.
    @return Local rect relative to inView, converted to a rect on the screen.
    */
    public static RectF localRectToScreen(View inView, RectF inLocalRect)
    {
        int[] viewScreenPoint = new int[2];
        inView.getLocationOnScreen(viewScreenPoint);
        
        // Offsets a copy, so inLocalRect is left unchanged, and width and height stay the same.
        RectF screenRect = new RectF(inLocalRect);
        screenRect.offset(viewScreenPoint[0], viewScreenPoint[1]);
        
        return screenRect;
    }

    /**
    Determines if a touch event occurred anywhere inside the frame of a view.
    
    @param inMotionEvent Touch event that occurred.
    @param inView View to be tested.
    @return true if the touch occurred inside the view's frame, otherwise false.
    */
    public static boolean touchOccurredInView(MotionEvent inMotionEvent, View inView)
    {
        if(inMotionEvent == null || inView == null)
            return false;
        
        // Raw coordinates are in screen space, matching getLocationOnScreen; getX/getY would be
        // relative to the receiving view instead. The cast drops the fractional part.
        int x = (int)inMotionEvent.getRawX();
        int y = (int)inMotionEvent.getRawY();
        
        int[] viewLocation = new int[2];
        inView.getLocationOnScreen(viewLocation);
        
        Rect viewScreenRect = new Rect(viewLocation[0], viewLocation[1],
                                       viewLocation[0] + inView.getWidth(), viewLocation[1] + inView.getHeight());
        
        // Rect.contains includes the left and top edges and excludes the right and bottom ones. A
        // touch at x = left + width is therefore outside.
        return viewScreenRect.contains(x, y);
    }
    
    /**
    Sets the tint for the Drawable being used by an ImageView.
    <p>
    Before Lollipop, the Drawable is wrapped with the Support Library's DrawableCompat to apply the tint.

    @param inImageView ImageView whose image's tint will be assigned.
    @param inColorStateListResId Resource ID of the color state list that will be applied as the tint.
    */
    public static void setTint(ImageView inImageView, int inColorStateListResId)
    {
        // Resource ID 0 never names a resource, so there is nothing to tint.
        if(inImageView == null || inColorStateListResId == 0)
            return;
        
        ColorStateList colorStateList = WDTResourceUtils.getColorStateList(inColorStateListResId);
        if(colorStateList == null)
            return;
        
        // Drawable.setTintList is available from API 21. It tints the current drawable in place,
        // so no reassignment is needed.
        if(WDTPlatformUtils.hasLollipop())
        {
            Drawable imageDrawable = inImageView.getDrawable();
            if(imageDrawable != null)
                imageDrawable.mutate().setTintList(colorStateList);
        }
        else
        {
            // Before API 21 the plain Drawable has no tint API, so tinting goes through the
            // DrawableCompat wrapper. The wrapper must then be set back on the ImageView.
            Drawable imageDrawable = DrawableCompat.wrap(inImageView.getDrawable());
            if(imageDrawable != null)
            {
                DrawableCompat.setTintList(imageDrawable, colorStateList);
                inImageView.setImageDrawable(imageDrawable);
            }
        }
    }

    public interface WDTInterfaceLayoutCallback
    {
        void onLayoutCompleted();
    }

    /**
     * Attempts to run a callback block to be performed after the target View is laid out in a ViewGroup.
     * There are no guarantees about where the View will ultimately be positioned; the callback just asks
     * "By now, are the subviews laid out?"
     *
     * @param inView View that will be laid out into a ViewGroup; only needed for detecting layout completion of the ViewGroup
     * @param inCallback Program block to be performed after the view is completely laid out.
     */
    @SuppressWarnings("deprecation")
    public static void setLayoutCompletedCallback(final View inView, final WDTInterfaceLayoutCallback inCallback)
    {
        if(inView == null || inCallback == null)
            return;

        // Use a ViewTreeObserver's OnGlobalLayoutListener to get one-time notification of the
        // layout pass completion. Using the same root ViewGroup should be okay, even though the
        // layout must only affect a subtree.
        ViewTreeObserver viewTreeObserver = inView.getViewTreeObserver();
        // The listener removes itself after the first global layout pass, so the callback runs
        // only once.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Notify that the laid out view's subviews have been positioned (but don't make any assumption about the view location)
                inCallback.onLayoutCompleted();

                // Invalidate the layout listener
                ViewTreeObserver viewTreeObserver = inView.getViewTreeObserver();
                // The observer is fetched again because the one captured at registration may no
                // longer be alive. ViewTreeObserver methods throw IllegalStateException on a dead
                // observer, hence the isAlive check.
                if(viewTreeObserver.isAlive())
                    WDTPlatformUtils.removeGlobalLayoutListener(viewTreeObserver, this);
            }
        });
    }

    public interface WDTInterfaceSplashCallback
    {
        void onSplashCompleted();
    }

    /**
    Shows the splash screen for the duration specified by inDuration, then fades out the splash when the
    period has elapsed. Provide a callback that can be used to get notification of the splash's completion,
    for example to inform program logic to continue with a particular task.
    <p>
    The launch image drawable matching the device type and orientation is applied to the splash view.
    
    @param inActivity The activity that will receive the splash.
    @param inSplashView ImageView on which to display the splash Drawable.
    @param inDuration Duration in milliseconds to display the splash image to the user before it fades out.
    @param inCallback Program block to be performed after the splash image completely fades out off the
          screen. If null is provided, the splash is not shown.
    */
    public static void showSplash(final Activity inActivity, final ImageView inSplashView,
                                  long inDuration, final WDTInterfaceSplashCallback inCallback)
    {
        // Early-out when anything but a valid view and callback are provided
        if(inSplashView == null || inCallback == null)
            return;

        // The launch image is applied right away, and the fade is scheduled inDuration
        // milliseconds later.
        applyLaunchImage(inSplashView);

        // Create a runnable block to fade out (and remove) the splash
        WDTDispatchUtils.performMainThreadRunnableAfterDelay(new Runnable()
        {
            @Override
            public void run()
            {
                // The duration from the XML animation is overridden with a fixed 300ms fade.
                Animation fadeoutAnimation = AnimationUtils.loadAnimation(inSplashView.getContext(), R.anim.fadeout_image);
                fadeoutAnimation.setDuration(300);
                fadeoutAnimation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // The view is removed from its parent only once the fade has finished, so
                        // the whole fade stays visible.
                        removeSplash(inSplashView);

                        // Let tablets rotate freely again
                        if(WDTDeviceUtils.isTablet())
                            inActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                        if(inCallback != null)
                            inCallback.onSplashCompleted();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                });

                inSplashView.startAnimation(fadeoutAnimation);
            }
        }, inDuration);
    }

    // Shows the launch image drawable matching the device type and orientation, if one exists
    private static void applyLaunchImage(ImageView inSplashContainerView)
    {
        // Phones use one image for both orientations, while tablets pick an image by the current
        // orientation.
        String launchImageName = WDTDeviceUtils.isPhone() ? "launch_image_phone" :
                                    WDTDeviceUtils.isLandscape() ? "launch_image_tablet_landscape" : "launch_image_tablet_portrait";
        int splashImageResId = WDTResourceUtils.getDrawableId(launchImageName);
        // A 0 ID means no drawable of that name. In that case the view's image and visibility are
        // left as they were.
        if(splashImageResId != 0)
        {
            inSplashContainerView.setImageResource(splashImageResId);
            inSplashContainerView.setVisibility(View.VISIBLE);
        }
    }

    /**
    Removes the splash view from whatever parent is responsible for holding it. Use this method to
    gracefully dispose of the splash when it is no longer needed.
    
    @param inSplashView ImageView containing the splash image to be removed.
    */
    public static void removeSplash(View inSplashView)
    {
        if(inSplashView != null)
        {
            // getParent returns a ViewParent, and the cast assumes the splash sits directly inside
            // a ViewGroup. A detached view has no parent and is left alone.
            ViewGroup splashSuperview = (ViewGroup)inSplashView.getParent();
            if(splashSuperview != null)
                splashSuperview.removeView(inSplashView);
        }
    }
    
    /**
    Tricks the passed-in TextView into enabling vertical scroll bars for scrolling when the user touches the view and
    prevents parent views from receiving the user touches.
    <p>
    Typically, this method will be called by custom Views that embed a TextView as a component and want to give a
    scrolling feature, such that when extra touches on a TextView further down the vertical position than can be seen
    are performed, the TextView scrolls.
    
    @param inTextView TextView to receive the scrolling feature.
    */
    public static void configureScrollingForEmbeddedTextView(TextView inTextView)
    {
        // The max number of lines needs to be specified for the TextView's height when word wrap will be active
        inTextView.setMaxLines(10);

        // At least one scroll bar here needs to be enabled
        inTextView.setVerticalScrollBarEnabled(true);

        // Enabling movement method is what enables the TextView to receive input for the scroll bars
        inTextView.setMovementMethod(new ScrollingMovementMethod());

        // Setting an OnTouch listener allows you to intercept when the user tries to touch the content of the TextView,
        // including the scroll bars
        inTextView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View inTextView, MotionEvent event)
            {
                // Content height is estimated as line count times line height. Ex: 12 lines at
                // 40px is 480px, which exceeds a 400px tall view, so the view needs to scroll.
                int textViewLineCount = ((TextView)inTextView).getLineCount();
                int contentHeight = textViewLineCount * ((TextView)inTextView).getLineHeight();

                // The TextView can scroll only if its content is taller than the view
                boolean needsToScroll = (contentHeight) > inTextView.getHeight();

                // Prevent the ScrollView containing the TextView from intercepting the touch event only if it's capable of scrolling
                boolean isTouchIntendedForEmbeddedTextView = event.getAction() == MotionEvent.ACTION_MOVE && needsToScroll;
                // Only drags on a scrollable view stop the parent from intercepting. Every other
                // action passes false, which lets the parent intercept again for later events.
                inTextView.getParent().requestDisallowInterceptTouchEvent(isTouchIntendedForEmbeddedTextView);

                // Returning false leaves the event to the TextView's own handling, so the
                // ScrollingMovementMethod still performs the scroll.
                return false;
            }
        });
    }
}
