/*
 * Calls each SeldalixDialogs entry point once and checks the exact method and JSON parameters each
 * one hands to MToolViewManager.hostCall. hostCall keeps these in CALLS in call order, and the
 * test also checks the record passed on to MToolDialogs.
 */
package org.seldalix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.mtool.mtoolmobile.mtool.managers.MToolDialogs;
import app.mtool.mtoolmobile.mtool.managers.MToolViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeldalixDialogsTest {

    @Test
    public void dialogsAndLoadingOverlayReachTheHost() {
        // These calls answer true here, since hostCall replies {"ok":true} to any parameters that
        // parse as JSON.
        assertTrue(SeldalixDialogs.alert("Title", "Message"));
        assertTrue(SeldalixDialogs.alertBlocking("Error", "Trace"));
        assertTrue(SeldalixDialogs.loadingBegin("Loading"));
        // Status 4 is sent as stage load_scripts, and 7 is sent as loading.
        SeldalixDialogs.loadingStatus(4, "scripts");
        SeldalixDialogs.loadingStatus(7, "other");
        // The quotes in the reason must come out escaped in the JSON.
        SeldalixDialogs.loadingEnd("done \"now\"");
        SeldalixDialogs.record("Title", "Message", "error");

        // alertBlocking differs from alert only by copyable true, and loadingBegin sends an empty
        // message with stage prepare_env.
        String[][] expected = {
            {"dialog.show", "{\"source\":\"seldalix.alert\",\"title\":\"Title\",\"message\":\"Message\"}"},
            {"dialog.show", "{\"source\":\"seldalix.alert\",\"title\":\"Error\",\"message\":\"Trace\",\"copyable\":true}"},
            {"loading.begin", "{\"source\":\"seldalix\",\"title\":\"Loading\",\"message\":\"\",\"stage\":\"prepare_env\"}"},
            {"loading.status", "{\"source\":\"seldalix\",\"stage\":\"load_scripts\",\"text\":\"scripts\"}"},
            {"loading.status", "{\"source\":\"seldalix\",\"stage\":\"loading\",\"text\":\"other\"}"},
            {"loading.end", "{\"reason\":\"done \\\"now\\\"\"}"},
        };
        // There are six calls in all: record reaches MToolDialogs.RECORDS but adds no host call.
        assertEquals(expected.length, MToolViewManager.CALLS.size());
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], MToolViewManager.CALLS.get(i));
        }
        assertArrayEquals(new String[]{"seldalix.alert", "Title", "Message", "error"}, MToolDialogs.RECORDS.get(0));
    }
}
