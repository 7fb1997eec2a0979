package com.example.classicnovelsreader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Test
    public void normalizeBaseUrlAddsSchemeAndSlashAndRejectsInvalidInput() {
        assertEquals("http://127.0.0.1:8080/", RemoteConfig.normalizeBaseUrl(" 127.0.0.1:8080 "));
        assertEquals("https://reader.example/api/", RemoteConfig.normalizeBaseUrl("https://reader.example/api"));
        assertNull(RemoteConfig.normalizeBaseUrl("  "));
        assertNull(RemoteConfig.normalizeBaseUrl("ftp://reader.example"));
        assertNull(RemoteConfig.normalizeBaseUrl("http://"));
    }

    @Test
    public void candidatesAreTheSavedAddressAloneElseTheDefault() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(Collections.singletonList("https://api.reader.example/"), RemoteConfig.candidates(ctx));

        assertFalse(RemoteConfig.setServerBaseUrl(ctx, "not a url"));
        assertTrue(RemoteConfig.setServerBaseUrl(ctx, "127.0.0.1:1"));
        RemoteConfig.rememberHost(ctx, "http://elsewhere.example/");
        assertEquals(Arrays.asList("http://127.0.0.1:1/"), RemoteConfig.candidates(ctx));
        assertEquals("http://127.0.0.1:1/", RemoteConfig.serverBaseUrl(ctx));

        RemoteConfig.clearServerBaseUrl(ctx);
        assertNull(RemoteConfig.serverBaseUrl(ctx));
        assertEquals(Collections.singletonList("https://api.reader.example/"), RemoteConfig.candidates(ctx));
    }
}
