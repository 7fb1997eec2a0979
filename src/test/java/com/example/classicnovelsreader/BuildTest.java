/*
 * Checks that R.string.app_name resolves to the expected app title and that its resource entry
 * name is app_name, so the compiled R ids match the linked resources.
 */
package com.example.classicnovelsreader;

import static org.junit.Assert.assertEquals;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void resourcesAreLinkedWithTheCommittedIds() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("古典名著阅读", ctx.getString(R.string.app_name));
        assertEquals("app_name", ctx.getResources().getResourceEntryName(R.string.app_name));
    }
}
