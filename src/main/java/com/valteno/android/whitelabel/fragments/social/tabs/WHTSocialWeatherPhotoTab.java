/*
 * Lets the user take or pick a photo and choose a caption for it, and reports the tab label,
 * caption and whether a caption was settled to the parent through the static helpers of
 * WHTSocialWeatherTab. The photo result comes back as a local broadcast to the nested
 * PhotoReceiver. The receiver stores the Uri in WDTPrefs and redraws the preview, and each later
 * layout reads that saved Uri back and shows it. onCreateView must find the views before
 * onActivityCreated wires the list, buttons and layout callback, because those steps use
 * getView(). Decoding waits for the layout callback, since the preview has no size before layout.
 */
package com.valteno.android.whitelabel.fragments.social.tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.utils.WDTBitmapUtils;
import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.utils.WDTInterfaceUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.gui.WHTPhotoSourceDialog;
import com.valteno.android.whitelabel.helpers.WHTAnalyticsHelper;
import com.valteno.android.whitelabel.helpers.WHTFragmentHelper;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;

import java.lang.ref.WeakReference;
import java.util.List;

public class WHTSocialWeatherPhotoTab extends Fragment
      implements WHTPhotoSourceDialog.WHTPhotoSourceDialogListener {

   /**
    * Prefs key holding the chosen photo Uri as a string; PhotoReceiver writes it and
    * loadSavedPhotoUri reads it back.
    */
   public static final String KEY_SOCIALWEATHER_PHOTO_URI = "socialWeatherphotoUri";

   private ImageView            photoView;
   private ListView             captionList;
   private TextView             captionView;
   private View                 changeCaptionButton;
   private PhotoReceiver        receiver;
   /**
    * Set when the camera is launched, by either broadcast, or from prefs on layout; showPhoto
    * decodes whatever it holds.
    */
   private Uri                  photoUri;
   /**
    * Only ever set to true here, by picking a list item or by Skip, and passed with every
    * updatePhotoTab call.
    */
   private boolean              captionSelected = false;

   @Override
   public View onCreateView(LayoutInflater inInflater,
                            ViewGroup inContainer,
                            Bundle inSavedInstanceState) {

      View view = inInflater.inflate(R.layout.tab_socialweather_photo, inContainer, false);

      photoView = (ImageView) view.findViewById(R.id.photoPreview);
      captionList = (ListView) view.findViewById(R.id.captionList);
      captionView = (TextView) view.findViewById(R.id.caption);

      // One receiver per fragment instance; a recreated view keeps the existing one. The
      // constructor calls getActivity(), so it needs the fragment attached, which holds during
      // onCreateView.
      if(receiver == null) {
         receiver = new PhotoReceiver(this);
      }

      return view;
   }

   @Override
   public void onActivityCreated(Bundle inSavedState) {

      super.onActivityCreated(inSavedState);

      // getCaption maps the add-caption placeholder to "", so a view showing only that placeholder
      // starts hidden.
      int visibility = WDTStringUtils.isValid(getCaption()) ? View.VISIBLE : View.GONE;

      captionView.setVisibility(visibility);

      // All three setup steps use getView(), which is non-null only after onCreateView has
      // returned.
      setupCaptionList();
      setupButtons();
      setupLayoutCallback();
   }

   private void setupLayoutCallback() {
      WDTInterfaceUtils.setLayoutCompletedCallback(photoView,
         new WDTInterfaceUtils.WDTInterfaceLayoutCallback() {
            @Override
            public void onLayoutCompleted() {
               // Returns true when prefs held a Uri or when photoUri was already set, for example
               // by a camera launch, so either one gets shown.
               if(loadSavedPhotoUri()) {
                  showPhoto();
               }
            }
         });
   }

   private boolean loadSavedPhotoUri() {

      String photoUriStr = WDTPrefs.stringForKey(KEY_SOCIALWEATHER_PHOTO_URI);

      if(photoUriStr != null) {
         photoUri = Uri.parse(photoUriStr);
      }
      return (photoUri != null);
   }

   private void setupCaptionList() {

      if(captionList != null) {

         Context context = getView().getContext();
         // Captions come from the parent fragment, so the list reflects whatever it supplies.
         List<String> items = WHTSocialWeatherTab.getPhotoCaptions();
         ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.listitem_photo_caption, items);

         captionList.setAdapter(adapter);
         captionList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

               TextView v = (TextView) view.findViewById(R.id.captionItem);
               String caption = v.getText().toString();
               // Picking the no-caption entry sets the text to null, which the TextView shows as
               // empty, and getCaption then returns "".
               String noCaption = WDTResourceUtils.getStringById(R.string.postcardNoCaption);

               if(caption.equals(noCaption)) {
                  caption = null;
               }

               captionView.setText(caption);
               captionView.setVisibility(View.VISIBLE);
               // INVISIBLE rather than GONE keeps the list's space in the layout while the chosen
               // caption shows.
               captionList.setVisibility(View.INVISIBLE);

               // changeCaptionButton is assigned in setupButtons; clicks arrive only after
               // onActivityCreated has run both setup steps.
               changeCaptionButton.setVisibility(View.VISIBLE);
               captionSelected = true;

               trackCaptionChanged();

               WHTSocialWeatherTab.updatePhotoTab("Change Photo", getCaption(), captionSelected);
            }
         });
      }
   }

   private void setupButtons() {

      View view = getView();

      changeCaptionButton = view.findViewById(R.id.changeCaptionButton);
      changeCaptionButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Only shows the list again; the list's item listener handles the new choice.
            captionList.setVisibility(View.VISIBLE);
         }
      });

      View button = view.findViewById(R.id.takePhotoButton);
      button.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            acquirePhotoFromCamera();
         }
      });

      button = view.findViewById(R.id.chooseFromLibraryButton);
      button.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            acquirePhotoFromLibrary();
         }
      });

      button = view.findViewById(R.id.skipButton);
      button.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Skip settles the caption as it stands, without changing its text.
            captionSelected = true;
            WHTSocialWeatherTab.updatePhotoTab("Change Photo", getCaption(), captionSelected);
         }
      });
   }

   public String getCaption() {

      String caption = captionView.getText().toString();
      // The add-caption placeholder counts as no caption: if the view shows exactly that string,
      // the result is "".
      String noCaption = WDTResourceUtils.getStringById(R.string.postcardAddCaption);

      if(caption.equals(noCaption)) {
         caption = "";
      }
      return caption;
   }

   @Override
   public void acquirePhotoFromCamera() {

      WHTSocialWeatherTab.updateMediaSource("camera");
      // Switched off before each handoff to the camera or gallery, in both acquire methods.
      WHTMediaConfigManager.getInstance().setUnloadFragmentsOnSuspend(false);
      // photoUri is set here, before the camera runs. The msgPhotoAvailable handler saves and
      // shows this field, unless the result carries its own Uri.
      photoUri = WDTIntentUtils.capturePhoto(getActivity(), null, null, WDTIntentUtils.REQUEST_CODE_TAKE_PHOTO);
   }

   @Override
   public void acquirePhotoFromLibrary() {

      WHTSocialWeatherTab.updateMediaSource("library");
      WHTMediaConfigManager.getInstance().setUnloadFragmentsOnSuspend(false);
      // The chosen image is not handled here; PhotoReceiver's msgImageChosen branch is where a
      // chosen Uri gets saved and shown.
      WDTIntentUtils.selectPhoto(getActivity(), WDTIntentUtils.REQUEST_CODE_CHOOSE_IMAGE);
   }

   private void showPhoto() {

      int width = photoView.getWidth();
      int height = photoView.getHeight();

      // Before layout the view measures 0 by 0, so nothing is decoded; the layout callback retries
      // once sizes exist.
      if(photoUri != null && width != 0 && height != 0) {

         // Decodes at the preview's own size, for example 300 by 300 after the square placement in
         // WHTSocialWeatherPhotoTabLayout.
         Bitmap bmp = WDTBitmapUtils.decodeUri(photoUri, width, height);

         if(bmp != null) {
            photoView.setImageBitmap(bmp);
            WHTSocialWeatherTab.updatePhotoTab("Change Photo", getCaption(), captionSelected);
         }

         // Runs even when decoding failed, and reopens the list so a photo with no caption prompts
         // for one.
         if(WDTStringUtils.isEmpty(getCaption())) {
            captionList.setVisibility(View.VISIBLE);
         }
      }
   }

   @Override
   public void onHiddenChanged(boolean hidden) {

      if(isAdded()) {
         super.onHiddenChanged(hidden);

         if(hidden) {
            // Hiding resets the tab label to "Photo" while still passing the current caption and
            // flag.
            WHTSocialWeatherTab.updatePhotoTab("Photo", getCaption(), captionSelected);
         }
      }
   }

   /**
    * Static, and holds the tab only weakly, so a registered receiver does not keep a destroyed
    * fragment alive.
    */
   private static class PhotoReceiver extends BroadcastReceiver {

      private WeakReference<WHTSocialWeatherPhotoTab> tabRef;

      public PhotoReceiver(WHTSocialWeatherPhotoTab tab) {
         tabRef = new WeakReference<>(tab);
         tab.getActivity().getPackageName();

         // One filter covers both results: msgPhotoAvailable and msgImageChosen.
         IntentFilter filter = new IntentFilter(WDTIntentUtils.fullActionName("msgPhotoAvailable"));
         filter.addAction(WDTIntentUtils.fullActionName("msgImageChosen"));
         WDTIntentUtils.registerLocalReceiver(this, filter);
      }

      @Override
      public void onReceive(Context inContext, Intent inIntent) {

         String action = inIntent.getAction();
         WHTSocialWeatherPhotoTab tab = tabRef.get();

         // Broadcasts are dropped once the tab has been collected or is not active.
         if(tab != null && WHTFragmentHelper.isActive(tab)) {

            if(action.equals(WDTIntentUtils.fullActionName("msgPhotoAvailable"))) {

               // Both actions carry the Uri as a Parcelable extra named "data".
               Uri photoUri = inIntent.getParcelableExtra("data");
               onPhotoAvailable(tab, photoUri);
            }
            else if(action.equals(WDTIntentUtils.fullActionName("msgImageChosen"))) {

               Uri photoUri = inIntent.getParcelableExtra("data");
               onImageChosen(tab, photoUri);
            }
         }
      }

      /**
       * Saves and shows the URI from the intent, or tab.photoUri, the URI set when the camera was
       * launched, if the intent has none.
       */
      private void onPhotoAvailable(WHTSocialWeatherPhotoTab tab, Uri photoUri) {
         if(photoUri != null) {
            tab.photoUri = photoUri;
         }
         savePhotoUri(tab);
         tab.showPhoto();
      }

      private void onImageChosen(WHTSocialWeatherPhotoTab tab, Uri photoUri) {

         // Takes the intent's Uri as given, unlike onPhotoAvailable, which falls back to the Uri
         // set at camera launch.
         tab.photoUri = photoUri;
         savePhotoUri(tab);
         tab.showPhoto();
      }

      private void savePhotoUri(WHTSocialWeatherPhotoTab tab) {

         WDTPrefs.setStringForKey(tab.photoUri.toString(), KEY_SOCIALWEATHER_PHOTO_URI);
         // Synchronizing persists the value, so loadSavedPhotoUri finds it on the next layout.
         WDTPrefs.synchronize();

         // Every save of a photo Uri counts as a media change for analytics.
         trackMediaChanged();
      }

      private void trackMediaChanged() {

         // Config and postcard data come from the parent and are null once it has been collected.
         JsonObject analyticsConfig = WHTSocialWeatherTab.analyticsConfig();
         final String eventName = "media_changed";
         WHTAnalyticsHelper.trackSocialWeatherEventName(eventName, WHTSocialWeatherTab.postcardData(), analyticsConfig);
      }
   }

   /**
    * Reported on each list pick, with the parent's current postcard data.
    */
   private void trackCaptionChanged() {

      JsonObject analyticsConfig = WHTSocialWeatherTab.analyticsConfig();
      final String eventName = "caption_changed";
      WHTAnalyticsHelper.trackSocialWeatherEventName(eventName, WHTSocialWeatherTab.postcardData(), analyticsConfig);
   }
}
