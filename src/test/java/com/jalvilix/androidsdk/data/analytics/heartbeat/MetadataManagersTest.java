/*
 * Checks how the heartbeat config's videoContextData and nielsen maps are filled from one loaded
 * video's JSON, using both its top-level fields and those under derived_metadata. Both managers
 * listen only around a single VIDEO_LOAD_SUCCESS. The assertions follow with no looper step, so
 * the managers must have handled the event within publishDataEvent.
 */
package com.jalvilix.androidsdk.data.analytics.heartbeat;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.jalvilix.androidsdk.JalvilixTestRig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataManagersTest {

    private JalvilixTestRig rig;

    @After
    public void tearDown() {
        rig.tearDown();
    }

    @Test
    public void heartbeatAndNielsenMapsComeFromTheVideosDerivedMetadata() throws Exception {
        rig = new JalvilixTestRig("{\"heartbeat\": {"
                + "\"videoContextData\": {\"show\": \"program_name\", \"episode\": \"{{title}} ({{upload_id}})\", \"empty\": \"\"},"
                + "\"nielsen\": {\"assetID\": \"asset\", \"program\": \"program_name\", \"title\": \"missing\", \"vcID\": \"c01\"}}}");
        HeartbeatMetadataManager heartbeat = new HeartbeatMetadataManager();
        NielsenMetadataManager nielsen = new NielsenMetadataManager();
        JalvilixSDK.addListener(heartbeat);
        JalvilixSDK.addListener(nielsen);

        Bundle video = new Bundle();
        video.putString("videoJson", "{\"upload_id\": \"u-42\", \"title\": \"Storm Watch\","
                + " \"derived_metadata\": {\"program_name\": \"Evening News\", \"asset\": \"{{upload_id}}\"}}");
        JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS, null, video);
        JalvilixSDK.removeListener(heartbeat);
        JalvilixSDK.removeListener(nielsen);

        assertEquals("Evening News", heartbeat.getVideoContextData().get("show"));
        // Placeholders such as {{title}} and {{upload_id}} are filled from the video's top-level
        // fields, and the mapping to an empty string is dropped, leaving two entries.
        assertEquals("Storm Watch (u-42)", heartbeat.getVideoContextData().get("episode"));
        assertEquals(2, heartbeat.getVideoContextData().size());
        // Nielsen keys come out lowercased; assetID points to the derived asset field, which is
        // itself {{upload_id}}, so it resolves to u-42.
        assertEquals("u-42", nielsen.getContentMetadata().get("assetid"));
        assertEquals("Evening News", nielsen.getContentMetadata().get("program"));
        // title maps to missing, which the video lacks, and yields the value title; adloadtype 2
        // appears without any config entry, and vcID's c01 is kept as given.
        assertEquals("title", nielsen.getContentMetadata().get("title"));
        assertEquals("2", nielsen.getContentMetadata().get("adloadtype"));
        assertEquals("c01", nielsen.getContentMetadata().get("vcid"));
        assertEquals("u-42", nielsen.getAdMetadata().get("assetid"));
    }
}
