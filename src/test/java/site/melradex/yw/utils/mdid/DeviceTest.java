/*
 * Checks that Device delivers each kind of device id to the matching listener type, and that the
 * worker's getDid hands its result over on the main thread. setUp computes the expected ids the
 * way MdidSdkHelper.read derives them: name-based UUIDs of a kind prefix, the ANDROID_ID and, for
 * VAID and AAID, the package name.
 */
package site.melradex.yw.utils.mdid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceTest {
    private static final String ANDROID_ID = "77c0ffee12ab34cd";

    private Application app;
    private String oaid;
    private String vaid;
    private String aaid;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every id is derived from this setting, so it must be written before any lookup.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // These seeds must match MdidSdkHelper.read exactly, or every comparison fails.
        oaid = uuid("OAID|" + ANDROID_ID);
        vaid = uuid("VAID|" + ANDROID_ID + "|" + app.getPackageName());
        aaid = uuid("AAID|" + ANDROID_ID + "|" + app.getPackageName());
    }

    /** Each listener kind hears the stand-in's ids of its kind; the SDK's code comes back. */
    @Test
    public void eachListenerKindGetsTheDevicesIds() throws Exception {
        List<String> heard = new ArrayList<>();
        Device.mdidInit(app);

        // 1008610 is MdidSdkHelper's INIT_INFO_RESULT_OK; the cast sets which listener interface
        // the lambda implements, and so which id it hears.
        assertEquals(1008610, Device.getDid(app, (Device.MdidResultListener) id -> heard.add("oaid " + id)));
        Device.getDid(app, (Device.VaidResultListener) id -> heard.add("vaid " + id));
        Device.getDid(app, (Device.AaidResultListener) id -> heard.add("aaid " + id));
        Device.getDid(app, new Device.AllResultListener() {
            @Override public void support(String id) { heard.add("all oaid " + id); }
            @Override public void supportForVaid(String id) { heard.add("all vaid " + id); }
            @Override public void supportForAaid(String id) { heard.add("all aaid " + id); }
        });

        // The list order shows that each callback ran in the order of its getDid call, and that
        // the AllResultListener heard oaid, then vaid, then aaid.
        assertEquals(List.of("oaid " + oaid, "vaid " + vaid, "aaid " + aaid,
                "all oaid " + oaid, "all vaid " + vaid, "all aaid " + aaid), heard);
    }

    /** The worker looks the ids up off the main thread and hands them over on the main thread. */
    @Test
    public void theWorkerPostsTheIdsBackToTheMainThread() throws Exception {
        List<String> heard = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        Device.worker().getDid(app, (Device.MdidResultListener) id -> {
            heard.add(id);
            threads.add(Thread.currentThread());
        });

        // The lookup runs on another thread, so the loop alternates between idling the main
        // looper, which runs the posted callback, and short sleeps, and gives up after five
        // seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (heard.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(List.of(oaid), heard);
        // Identity check: the callback must have run on the main looper's thread.
        assertTrue(threads.get(0) == Looper.getMainLooper().getThread());
    }

    private static String uuid(String seed) {
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
