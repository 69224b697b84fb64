package com.quameria.swiper.permission;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.quameria.swiper.stubs.PhoneProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {
    private static final String[] ALL = {WRITE_EXTERNAL_STORAGE, READ_CONTACTS, WRITE_CONTACTS, READ_SMS,
            READ_CALL_LOG, WRITE_CALL_LOG};
    private Application app;
    private PhoneProvider phone;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        phone = PhoneProvider.register(app);
    }

    @Test
    public void grantedAndDeniedPermissions() {
        shadowOf(app).grantPermissions(ALL);
        assertTrue(PermissionUtil.hasPermission(app, ALL));
        assertTrue(PermissionUtil.hasPermission(app, WRITE_CALL_LOG));
        assertNull(PermissionUtil.getDeniedPermissions(app, ALL));

        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE, READ_SMS);
        assertFalse(PermissionUtil.hasPermission(app, ALL));
        assertFalse(PermissionUtil.hasPermission(app, WRITE_EXTERNAL_STORAGE));
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_SMS}, PermissionUtil.getDeniedPermissions(app, ALL));
    }

    @Test
    public void providerProbesDecideAndReadAnExceptionAsDenied() {
        shadowOf(app).denyPermissions(ALL);
        String[] probed = {READ_CONTACTS, WRITE_CONTACTS, READ_SMS, READ_CALL_LOG};
        assertTrue(PermissionUtil.hasPermission(app, probed));
        assertFalse(PermissionUtil.hasPermission(app, WRITE_CALL_LOG));
        assertTrue(PermissionUtil.checkSmsPermiss(app, "write"));

        shadowOf(app).grantPermissions(ALL);
        phone.shutdown();
        for (String p : probed) assertFalse(p, PermissionUtil.hasPermission(app, new String[]{p}));
        assertFalse(PermissionUtil.checkSmsPermiss(app, "write"));
        assertFalse(PermissionUtil.checkCalllogPermiss(app, "write"));
        assertTrue(PermissionUtil.hasPermission(app, new String[]{WRITE_CALL_LOG, WRITE_EXTERNAL_STORAGE}));
    }
}
