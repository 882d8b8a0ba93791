/*
 * Loads posts from a Facebook wall through the Graph API and adds them to the shared social feed
 * list. refresh either waits for authorization by observing the authenticator, or, once authorized
 * and not already loading, sends an asynchronous GET for the wall's posts with a fixed field list
 * and an optional "since" value. The response callback collects each JSON post, turns them into
 * WDTFacebookPost objects, appends them through aggregatePosts and notifies observers on the main
 * thread with the new batch. mStatus moves from LOADING to DONE or FAILED and blocks overlapping
 * requests.
 */
package com.valteno.android.common.social;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.location.feeds.WDTFeed;
import com.valteno.android.utils.WDTDispatchUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feed definition to display the Facebook wall feed
 * <p/>
 * Used to create a Post Wall feed.
 * <p/>
 */
public class WDTFacebookFeed extends WDTSocialFeed {
    /**
     * Returned by getFeedType as this feed's type key.
     */
    public static final String FEEDTYPE_FACEBOOK = "feedTypeFacebook";
    /**
     * Graph object id whose posts are requested; while it is null requestUrlString returns null
     * and refresh sends nothing.
     */
    private String wallId;

    /**
     * Kept in a field so repeated unauthorized refreshes reuse one Observer; java.util.Observable
     * does not add an observer that is already registered, so it is notified once per change.
     */
    private Observer authObserver;

    @Override
    public String getFeedType() {
        return FEEDTYPE_FACEBOOK;
    }

    public void setWallId(String inWallId) {
        wallId = inWallId;
    }

    // Refresh the feed once the user has been authorized
    private void refreshWhenAuthorized() {
        final WDTFacebookAuthenticator authenticator = WDTFacebookAuthenticator.getInstance();

        // A single observer is registered; it removes itself and triggers a forced refresh once
        // a token exists.
        if (authObserver == null) {
            // Notifications that arrive while no token exists, such as the one sent after a
            // cancelled login, are ignored, and the observer stays registered for the next one.
            authObserver = new Observer() {
                @Override
                public void update(Observable inObservable, Object inData) {
                    if (authenticator.isAuthorized()) {
                        authenticator.deleteObserver(this);
                        // Forced so that shouldUpdate cannot skip the first load after login.
                        refresh(true);
                    }
                }
            };
        }
        authenticator.addObserver(authObserver);
    }

    @Override
    public void refresh(boolean inForceRefresh) {
        WDTFacebookAuthenticator authenticator = WDTFacebookAuthenticator.getInstance();

        if (!authenticator.isAuthorized()) {
            refreshWhenAuthorized();
        } else {
            // A null status counts as idle; only LOADING blocks a new request.
            if (mStatus == null || mStatus != WDTFeed.EnumFeedStatus.LOADING) {
                // Without forcing, the inherited shouldUpdate decides whether a request is sent.
                if (inForceRefresh || shouldUpdate()) {
                    GraphRequest.Callback requestCallback = new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            // If the response has no JSON object, the optJSONArray call below
                            // throws NullPointerException, which is caught and sets FAILED.
                            JSONObject jsonObject = response.getJSONObject();

                            try {
                                JSONArray           jsonPosts      = jsonObject.optJSONArray("data");
                                ArrayList<Object>   rawSocialPosts = new ArrayList<>();

                                // A missing or empty "data" array skips parsing, so no posts are
                                // added and observers are not notified, but the status still
                                // becomes DONE.
                                if (jsonPosts != null && jsonPosts.length() > 0) {
                                    for (int numPost = 0; numPost < jsonPosts.length(); numPost++) {
                                        JSONObject post = jsonPosts.getJSONObject(numPost);
                                        rawSocialPosts.add(post);
                                    }

                                    // The error argument is null because parseObject does not read
                                    // it.
                                    parseObject(rawSocialPosts, null);
                                }

                                mStatus = WDTFeed.EnumFeedStatus.DONE;
                            } catch (JSONException e) {
                                mStatus = WDTFeed.EnumFeedStatus.FAILED;
                            } catch (NullPointerException e) {
                                mStatus = WDTFeed.EnumFeedStatus.FAILED;
                            }
                        }
                    };

                    // For example, a wall id "abc" gives the Graph path "abc/posts".
                    String requestUrlString = requestUrlString();

                    if (requestUrlString != null) {
                        // Set when the request is sent, so repeated refresh calls skip until the
                        // callback sets DONE or FAILED.
                        mStatus = WDTFeed.EnumFeedStatus.LOADING;
                        AccessToken accessToken = WDTFacebookAuthenticator.getInstance().getAccessToken();
                        Bundle      parameters  = graphRequestParameters();
                        GraphRequest request = new GraphRequest(
                                accessToken,
                                requestUrlString,
                                parameters,
                                HttpMethod.GET,
                                requestCallback
                        );

                        request.executeAsync();
                    }
                }
            }
        }
    }

    /**
     * Always asks for the same field list and adds "since" only when the inherited since id is
     * non-null; with since id "x" the bundle holds fields and since=x.
     */
    private Bundle graphRequestParameters() {
        Bundle parameters = new Bundle();
        parameters.putString("fields",
                "id,from,name,message,caption,picture,icon,object_id,actions,created_time,story,likes");

        String sinceId = getSinceId();

        if (sinceId != null) {
            parameters.putString("since", sinceId);
        }


        return parameters;
    }

    @Override
    protected void parseObject(Object inData, String inError) {
        // inData must be a list of JSONObject items, as built in the refresh callback.
        final ArrayList<WDTSocialPost> posts = createSocialPosts((ArrayList<?>) inData);
        aggregatePosts(posts);

        // Stamped after the new posts are merged into the feed items.
        mLastUpdated = WDTDate.now();

        // Observers are notified on the main thread and receive only the newly created posts, not
        // the merged list.
        WDTDispatchUtils.performMainThreadRunnable(new Runnable() {
            @Override
            public void run() {
                setChanged();
                notifyObservers(posts);
            }
        });
    }

    @Override
    protected String requestUrlString() {
        String urlString = null;

        if (wallId != null) {
            urlString = String.format("%s/posts", wallId);
        }

        return urlString;
    }

    @Override
    protected HashMap<String, String> requestParameters() {
        // Graph parameters come from graphRequestParameters, so this base-class hook returns null.
        return null;
    }

    @Override
    protected ArrayList<WDTSocialPost> createSocialPosts(ArrayList<?> inRawPosts) {
        // Sized to the raw list, since each raw item becomes exactly one post.
        ArrayList<WDTSocialPost> posts = new ArrayList<>(inRawPosts.size());

        // The cast is unchecked; an element that is not a JSONObject throws ClassCastException
        // inside this loop.
        for (JSONObject obj : (ArrayList<JSONObject>) inRawPosts) {
            posts.add(new WDTFacebookPost(obj));
        }

        return posts;
    }
}
