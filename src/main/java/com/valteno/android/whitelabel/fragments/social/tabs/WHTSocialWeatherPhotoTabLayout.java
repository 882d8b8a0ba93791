/*
 * Lays out its children normally, then moves the photoPreview child into the largest square that
 * fits, centred in this layout's bounds. For a 400 by 300 layout, size is 300, xOffset is 50 and
 * yOffset is 0, so the preview spans from (50,0) to (350,300).
 */
package com.valteno.android.whitelabel.fragments.social.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.valteno.android.whitelabel.R;

public class WHTSocialWeatherPhotoTabLayout extends RelativeLayout {

   public WHTSocialWeatherPhotoTabLayout(Context inContext) {
      super(inContext);
      init(inContext);
   }

   public WHTSocialWeatherPhotoTabLayout(Context inContext, AttributeSet inAttrs) {
      super(inContext, inAttrs);
      init(inContext);
   }

   public WHTSocialWeatherPhotoTabLayout(Context inContext, AttributeSet inAttrs,
                                         int inDefStyleAttr) {
      super(inContext, inAttrs, inDefStyleAttr);
      init(inContext);
   }

   private void init(Context inContext) {
   }

   @Override
   protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

      // The super call runs first so the other children keep their normal places; only the preview
      // is repositioned afterwards.
      super.onLayout(changed, left, top, right, bottom);

      View v = findViewById(R.id.photoPreview);

      int width = right - left;
      int height = bottom - top;
      int size = width < height ? width : height;

      int yOffset = (height - size) / 2;
      int xOffset = (width - size) / 2;

      v.layout(xOffset, yOffset, xOffset + size, yOffset + size);
   }
}
