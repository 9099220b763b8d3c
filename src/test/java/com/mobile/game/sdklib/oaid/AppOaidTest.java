package com.mobile.game.sdklib.oaid;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import com.talrivan.legend.PlatformSDK;
import com.talrivan.legend.commonlib.utils.DeviceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppOaidTest {

    /** J10: the helper drives the SDK generation it finds; the device's OAID lands in DeviceUtil. */
    @Test
    public void theDevicesOaidIsKeptByDeviceUtil() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c3d9b7f2468");

        OaidHelper.loadJniLibs(app);
        OaidHelper.callFromReflect(app, DeviceUtil::setOaid);

        String oaid = UUID.nameUUIDFromBytes("OAID|5a1e0c3d9b7f2468".getBytes(StandardCharsets.UTF_8)).toString();
        assertEquals(oaid, DeviceUtil.getOaid());
        assertEquals(oaid, PlatformSDK.getOaid());
        assertEquals(oaid, OaidHelper.getOAID());
    }
}
