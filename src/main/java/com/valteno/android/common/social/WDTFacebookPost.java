package com.valteno.android.common.social;

import com.valteno.android.utils.WDTDateUtils;
import com.valteno.android.utils.WDTStringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data object representing a facebook post
 * <p/>
 */
public class WDTFacebookPost extends WDTSocialPost {
    /**
     * SimpleDateFormat is not thread-safe, and this instance is shared by every post, so parsing
     * must not run concurrently. ZZZZ accepts offsets like "+0000".
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZZ", Locale.US);

    private Date    dateCreated;
    private String  text;
    private String  identifier;// Unique to the post (maybe) "id"
    private String  profileName;// "from" -> "name"
    private String  profileId;// "from" -> "id"
    private String  objectId;// Object id of the attached image
    private String  iconUrl;// Icon image for the post type
    private String  linkUrl;// Link out to the Facebook post
    private String  pictureUrl;// The post attached picture
    private String  hiResPictureUrl;// The post attached hi-res full picture
    private String  avatarUrl;// The poster's avatar url
    private String  title;// "Name"
    private String  story;// The "Story" the post is telling
    private int     numLikes;
    private boolean liked;// Has the user 'liked' this post?

    public WDTFacebookPost(JSONObject inPost) {
        // The superclass keeps the raw JSON object.
        super(inPost);
        parseFields(inPost);
    }

    private void parseFields(JSONObject inPost) {
        JSONObject from = inPost.optJSONObject("from");

        if (from != null) {
            // Without a "from" object, profileName and profileId stay null.
            profileName = from.optString("name");
            profileId = from.optString("id");
        }

        iconUrl = inPost.optString("icon");

        objectId = inPost.optString("object_id");
        identifier = inPost.optString("id");

        JSONArray actions = inPost.optJSONArray("actions");
        if (actions != null) {
            // Only the first action's link is used.
            JSONObject action0 = actions.optJSONObject(0);
            if (action0 != null) {
                linkUrl = action0.optString("link");
            }
        }

        // Use the profile id for the avatar url
        avatarUrl = WDTStringUtils.isValid(profileId) ?
                String.format("https://graph.facebook.com/%s/picture", profileId) :
                "";

        // Set the picture url
        pictureUrl = inPost.optString("picture");

        // Set the hi-res picture url
        hiResPictureUrl = WDTStringUtils.isValid(objectId) ?
                String.format("https://graph.facebook.com/%s/picture", objectId) :
                "";

        // Get the title
        title = inPost.optString("name");

        // Get the created date
        String createDateStr = inPost.optString("created_time");

        // optString never returns null, so a post without created_time passes an empty string to
        // the parser.
        if (createDateStr != null) {
            dateCreated = WDTDateUtils.parseDateFromFormat(createDateStr,
                    0,
                    dateFormat);
        }

        // Get the 'message' -- the user's comment on this topic
        text = inPost.optString("message");
        if (!WDTStringUtils.isValid(text)) {
            text = inPost.optString("caption");
        }

        // Get the story -- facebook's text for the topic
        story = inPost.optString("story");

        // Has the user 'liked' this post?
        String      fbUserId = WDTFacebookAuthenticator.getInstance().getUserId();
        JSONObject  likes = inPost.optJSONObject("likes"); // JSON object

        if (likes != null) {
            JSONArray data = likes.optJSONArray("data");
            if (data != null) {
                // Counts only the likes included in this response's "data" array.
                numLikes = data.length();
                liked = false;
                for (int i = 0; i < numLikes; i++) {
                    JSONObject likeObj = data.optJSONObject(i);
                    if (likeObj != null) {
                        // A null user id never matches, so liked stays false until the
                        // authenticator has fetched an id.
                        if (likeObj.optString("id").equals(fbUserId)) {
                            liked = true;
                            break;
                        }
                    }
                }
            }
        }
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public String getText() {
        return text;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getHiResPictureUrl() {
        return hiResPictureUrl;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getTitle() {
        return title;
    }

    public int getNumLikes() {
        return numLikes;
    }

    public String getStory() {
        return story;
    }

    public boolean getLiked() {
        return liked;
    }
}
