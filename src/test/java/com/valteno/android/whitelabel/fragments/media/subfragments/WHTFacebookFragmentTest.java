/*
 * Robolectric test for the Facebook section. Before sign-in the login view shows. Setting a
 * current access token and tapping login loads two wall posts into the list and hides the login
 * view. Tapping the first post opens a simple web fragment on that post's link. The After hook
 * clears the token so the next test starts signed out.
 */
package com.valteno.android.whitelabel.fragments.media.subfragments;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.media.WHTMediaTestBase;
import com.valteno.android.whitelabel.fragments.web.WHTSimpleWebFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WHTFacebookFragmentTest extends WHTMediaTestBase {

    @After
    public void signOut() {
        // The current token is static state, so leaving it set would carry the sign-in into later
        // tests.
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void aSignedInViewerSeesTheWallPostsAndOpensOne() throws Exception {
        WHTFacebookFragment facebook = section(openMedia("Facebook"));
        View login = facebook.getView().findViewById(R.id.facebookLogin);
        final ListView list = (ListView) facebook.getView().findViewById(android.R.id.list);
        assertEquals(View.VISIBLE, login.getVisibility());

        // The sign-in stand-in signs in with the session a test sets.
        AccessToken.setCurrentAccessToken(new AccessToken("token"));
        login.performClick();
        // Posts load only after the click, so the test waits for the adapter and both rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(View.GONE, login.getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Hail reported downtown", ((TextView) row.findViewById(R.id.postText)).getText().toString());

        list.performItemClick(row, 0, 0);
        idle();
        assertEquals("https://www.facebook.com/wall1/posts/1", topFragment().getArguments().getString("url"));
        // The exact class is compared, so a subclass of the web fragment would fail this check.
        assertEquals(WHTSimpleWebFragment.class, topFragment().getClass());
    }
}
