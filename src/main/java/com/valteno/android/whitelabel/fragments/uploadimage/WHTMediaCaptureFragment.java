/*
 * Lets the user take a photo, record a video or pick an image or video from the device, preview
 * it, and upload it with a title, email and description to a feed. The host picks the mode, header
 * and feed through the setters before the fragment's activity is created, because
 * onActivityCreated launches the camera, video recorder or chooser straight away. The result comes
 * back through onActivityResult, which stores or previews the media URI. The upload button then
 * reads the file into memory and hands it to the feed. uploadCallback clears the blocking overlay
 * and leaves the screen only on success.
 */
package com.valteno.android.whitelabel.fragments.uploadimage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valteno.android.location.feeds.media.WDTCellJournalistFeed;
import com.valteno.android.utils.WDTBitmapUtils;
import com.valteno.android.utils.WDTFileUtils;
import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.utils.WDTInterfaceUtils;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;

/**
 * Fragment to capture or pick a photo or video and upload it to a feed.
 *
 */
public class WHTMediaCaptureFragment extends Fragment {

    /**
     * Together with videoMode this selects what onActivityCreated launches; the setters keep at
     * most one of them true, and both false means gallery mode.
     */
    private boolean            cameraMode = false;
    private boolean            videoMode = false;
    
    private       View         progressView;
    private       TextView     headerTextView;
    
    private       EditText     titleEditText;
    private       EditText     descEditText;
    private       EditText     emailEditText;
    
    private       ImageView    imageView;
    private       View         uploadButton;
    
    /**
     * Must be set through setFeed before the user taps upload, since the click handler calls
     * uploadFile on it without a check.
     */
    private       WDTCellJournalistFeed feed;
    
    /**
     * Set by the capture helpers before the camera starts, or replaced by the picked item's URI on
     * a gallery result; upload does nothing while it is null.
     */
    private       Uri          mediaUri;
    
    /**
     * Distinct request codes let onActivityResult tell the camera, video and gallery results
     * apart.
     */
    private final int          photoRequestCode        = 2;
    private final int          videoRequestCode        = 3;
    private final int          galleryRequestCode      = 1;

    /**
     * Camera and video modes overwrite this in onActivityCreated, so a value from setHeader is
     * shown only in gallery mode.
     */
    private String             header                  = "Photo Upload";

	@Override
	public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
		
    	// Inflate ContentView.
		View contentView = inInflater.inflate(R.layout.fragment_camera_capture_image, inContainer, false);

		initializeView(
				(TextView) contentView.findViewById(R.id.headerTextView),
				(EditText) contentView.findViewById(R.id.imageTitle),
				(EditText) contentView.findViewById(R.id.imageDesc),
				(EditText) contentView.findViewById(R.id.imageUserEmail),
				(ImageView) contentView.findViewById(R.id.imageView),
				contentView.findViewById(R.id.progressBarLayout),
				contentView.findViewById(R.id.uploadButton)
		);
		
		// Switches off fragment unloading on suspend in the shared config manager, since the
		// camera or gallery screen this fragment opens sends the app to the background.
		WHTMediaConfigManager.getInstance().setUnloadFragmentsOnSuspend(false);
		
		return contentView;
	}
	
	public void initializeView(TextView inHeaderTextView, 
							   EditText inTitleEditText, EditText inDescEditText, EditText inEmailEditText, 
							   ImageView inImageView, View inProgressView, View inUploadButton) {
		headerTextView = inHeaderTextView;
		
		titleEditText = inTitleEditText;
		descEditText = inDescEditText;
		emailEditText = inEmailEditText;
		
		imageView = inImageView;
		progressView = inProgressView;
		
		uploadButton = inUploadButton;
	}
	
	@Override
    public void onActivityCreated(Bundle inSavedInstance) {
        super.onActivityCreated(inSavedInstance);

        setupUploadButton();
        
        // cameraMode is tested first, so it wins if both flags were ever true.
        if (cameraMode) {
        	mediaUri = WDTIntentUtils.capturePhoto(null, null, this, photoRequestCode);
        	header = "Photo Upload";
        } else if (videoMode) {
        	mediaUri = WDTIntentUtils.captureVideo(null, null, this, videoRequestCode);
        	header = "Video Upload";
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The wildcard type is narrowed by EXTRA_MIME_TYPES to images and videos, and the
            // chooser lets the user pick which app supplies them.
            intent.setType("*/*");
            String imageTypes[] = { "image/*", "video/*" };
            intent.putExtra(Intent.EXTRA_MIME_TYPES, imageTypes);
            startActivityForResult(Intent.createChooser(intent, "Choose a Picture"), galleryRequestCode);
        }
        
        // A null header from setHeader in gallery mode leaves the layout's own header text in
        // place.
        if (header != null) {
        	headerTextView.setText(header);
        }
    }

	private void setupUploadButton() {
		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View inView) {
				WDTInterfaceUtils.hideSoftKeyboard(getActivity());
				
				if (mediaUri != null) {
			        final String imageTitle = titleEditText.getText().toString().trim();
			        final String imageEmail = emailEditText.getText().toString().trim();
			        
			        // Title and email are required after trimming; the description may be empty
			        // and is sent untrimmed.
			        if (WDTStringUtils.isEmpty(imageTitle) || WDTStringUtils.isEmpty(imageEmail)) {
			    		Toast.makeText(getActivity(), "Title or Email not entered", Toast.LENGTH_LONG).show();
			    		
			    		return;
			        }
			        
			        // The whole file is read into memory; if it or its MIME type cannot be read,
			        // the tap silently does nothing.
			        final byte[] imageBytes = WDTFileUtils.readUri(mediaUri);
			        final String mimetype = WDTFileUtils.mimeTypeFromUri(mediaUri);
			        final String imageDescription = descEditText.getText().toString();
			        
			        if (imageBytes != null && mimetype != null) {

			        	progressView.setVisibility(View.VISIBLE);
			        	// Returning true makes the visible overlay swallow every touch, blocking
			        	// further taps until uploadCallback removes it.
			        	progressView.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View inView, MotionEvent inMotionEvent) {
								return true;
							}
						});
			        	
			        	feed.uploadFile(imageTitle, imageEmail, imageDescription, mimetype, imageBytes, uploadCallback);
			        }
				}
			}
		});
	}
	
	/**
     * Handler Response of Activity
     */
    @Override
    public void onActivityResult(int inRequestCode, int inResultCode, Intent inData) {
        // -1 is Activity.RESULT_OK, so any other code, such as a cancelled camera or chooser,
        // counts as finished and pops this fragment.
        boolean activityFinished = inResultCode != -1; // Non-ok result code
        if (!activityFinished) {

            switch (inRequestCode) {
                case photoRequestCode:
                {
                	// Decodes the file the camera wrote to the URI prepared earlier, scaled to the
                	// preview's current size.
                	Bitmap bitmap = WDTBitmapUtils.decodeUri(mediaUri, imageView.getWidth(), imageView.getHeight());
		            imageView.setImageBitmap(bitmap);
                    break;
                }
                case galleryRequestCode: {
                	// The gallery returns its own URI, which replaces any earlier one and is what
                	// the upload button later reads.
                	mediaUri = inData.getData();
                	
                	if (mediaUri != null) {
		            	// Bitmap is scaled during load
		                Bitmap bitmap = WDTBitmapUtils.decodeUri(mediaUri, imageView.getWidth(), imageView.getHeight());
		            	
		                imageView.setImageBitmap(bitmap);
                	}
                    break; 
                }
                // Video results reach here, so the preview stays empty while mediaUri still holds
                // the URI set by captureVideo.
                default:
                    break;
            }
        }

        if (activityFinished) {
            final String URL = null;

            if (URL != null) {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(URL)
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface inDialogInterface, int inI) {
                            inDialogInterface.dismiss();
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    }).show();
            } else {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }
    
    /**
     * Callback for image upload
     */
	private WDTCellJournalistFeed.UploadCallback uploadCallback = new WDTCellJournalistFeed.UploadCallback() {
        @Override
        public void onUploadCompleted(String inError) {
            
        	// The overlay is cleared before the detach check, so it is restored even when no
        	// message can be shown.
        	progressView.setVisibility(View.GONE);
        	progressView.setOnTouchListener(null);
            
            String returnString = "Upload successful, it may take a few minutes for it to show up in the feed.";
            
            if (inError != null) {
            	returnString = inError;
            }
			
            // The upload may finish after the fragment has left its activity, and then there is
            // nothing to toast or pop.
            if (getActivity() == null) {
            	return;
            }
            Toast.makeText(getActivity(), returnString, Toast.LENGTH_LONG).show();
            		
        	// Only pop the fragment, if the upload was a success.
        	if (inError == null) {
        		getActivity().getSupportFragmentManager().popBackStack();
        	}
        }
    };
    
    public void setHeader(String inText) {
    	header = inText;
    }
    
    public void setGalleryMode() {
    	cameraMode = false;
    	videoMode = false;
    }
    
    public void setCameraMode() {
    	cameraMode = true;
    	videoMode = false;
    }
    
    public void setVideoMode() {
    	cameraMode = false;
    	videoMode = true;
    }
    
    public void setFeed(WDTCellJournalistFeed inFeed) {
    	feed = inFeed;
    }
}
