/*
 * Checks which generation of the MSA OAID SDK the app's code chooses and how each failure is
 * reported. The test runs first with all SDK classes present, then through WithoutMsa, a loader
 * that hides every com.bun class and defines its own copies of the app's lookup classes, so their
 * checks see no SDK. getOaidError and the final lookup drive the 2.0.0 adapter with each kind of
 * certificate supplier.
 */
package site.melradex.yw.utils.mdid2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.mobile.game.sdklib.oaid.OaidVersion;
import com.mobile.game.sdklib.utils.SDKSupportHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import site.melradex.yw.utils.mdid2.inst.Mdid1010Instance;
import site.melradex.yw.utils.mdid2.inst.Mdid1013Instance;
import site.melradex.yw.utils.mdid2.inst.Mdid1025Instance;
import site.melradex.yw.utils.mdid2.inst.Mdid200Instance;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VersionChoiceAndErrorsTest {

    /**
     * Which SDK generation is driven, and how each missing piece is reported: with every
     * generation's classes in the stand-in the app's helper picks 2.x, newest first, and each
     * adapter finds its own; with no MSA classes at all the app's helper answers "unknown" and
     * Device refuses with MAST_SELECT_ONE_MDID_AAR; the 2.0.0 adapter names a missing or empty certificate, and with one
     * the SDK refuses it reports the OAID unsupported; with the app's asset certificate the id
     * arrives.
     */
    @Test
    public void versionChoiceAndErrorPaths() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The expected OAID at the end is derived from this same value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0badc0de11223344");
        Device2 device2 = new Device2(null, false);

        assertEquals(OaidVersion.V_210, SDKSupportHelper.supportOaidVersion());
        assertTrue(new Mdid1010Instance(device2).exist(app));
        assertTrue(new Mdid1013Instance(device2).exist(app));
        assertTrue(new Mdid1025Instance(device2).exist(app));
        assertTrue(new Mdid200Instance(device2).exist(app));

        // Classes from noMsa are distinct from the test's own copies, so they are reached only by
        // reflection; a cast to the test's types would fail.
        ClassLoader noMsa = new WithoutMsa(getClass().getClassLoader());
        Class<?> helper = noMsa.loadClass("com.mobile.game.sdklib.utils.SDKSupportHelper");
        assertEquals(OaidVersion.UNSUPPORTED, helper.getMethod("supportOaidVersion").invoke(null));
        Class<?> oaidHelper = noMsa.loadClass("com.mobile.game.sdklib.oaid.OaidHelper");
        Class<?> oaidListener = noMsa.loadClass("com.mobile.game.sdklib.oaid.OaidHelper$OaidListener");
        List<Object> heard = new ArrayList<>();
        // The proxy records the first argument of any listener call, so the empty list below shows
        // that the listener is never called without the SDK.
        Object listener = Proxy.newProxyInstance(noMsa, new Class<?>[]{oaidListener}, (p, m, a) -> heard.add(a[0]));
        oaidHelper.getMethod("loadJniLibs", Context.class).invoke(null, app);
        oaidHelper.getMethod("callFromReflect", Context.class, oaidListener).invoke(null, app, listener);
        assertEquals(List.of(), heard);
        assertEquals("unknown", oaidHelper.getMethod("getOAID").invoke(null));

        Method mdidInit = noMsa.loadClass("site.melradex.yw.utils.mdid.Device").getMethod("mdidInit", Context.class);
        try {
            mdidInit.invoke(null, app);
            fail("mdidInit without the SDK");
        } catch (InvocationTargetException e) {
            assertEquals(DeviceException.class.getName(), e.getCause().getClass().getName());
            assertEquals("MAST_SELECT_ONE_MDID_AAR", e.getCause().getClass().getMethod("getErrorType").invoke(e.getCause()).toString());
        }

        // A null supplier, an empty text, and a text with no PEM block (which CertChecker rejects
        // before parsing) each end in their own error type.
        assertEquals(ErrorType.MDID_2_0_0_NOT_CERT_GET_INSTANCE, getOaidError(new Device2(null, false)));
        assertEquals(ErrorType.MDID_2_0_0_NOT_CERT_CONTENT_EMPTY, getOaidError(new Device2(() -> "", false)));
        assertEquals(ErrorType.MDID_2_0_0_NOT_SUPPORT_OAID_GET, getOaidError(new Device2(() -> "not a certificate", false)));

        String pem;
        // CertChecker accepts this certificate only while it is valid and its subject CN holds the
        // package name.
        try (InputStream in = app.getAssets().open(app.getPackageName() + ".cert.pem")) {
            pem = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> ids = new ArrayList<>();
        // 1008610 means a result is ready; the single id equals the OAID derived from the
        // ANDROID_ID set above.
        assertEquals(1008610, new Mdid200Instance(new Device2(() -> pem, false)).getOaid(app, ids::add));
        assertEquals(List.of(UUID.nameUUIDFromBytes("OAID|0badc0de11223344".getBytes(StandardCharsets.UTF_8)).toString()), ids);
    }

    /** The DeviceException that getOaid fails with, also when it comes through the SDK's callback. */
    private static ErrorType getOaidError(Device2 device2) throws Exception {
        try {
            // The DeviceException may be thrown directly or wrapped when it comes through the
            // callback, so the cause chain is walked; any other exception is rethrown.
            new Mdid200Instance(device2).getOaid(RuntimeEnvironment.getApplication(), oaid -> fail("no OAID expected"));
        } catch (Exception e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof DeviceException) return ((DeviceException) t).getErrorType();
            }
            throw e;
        }
        throw new AssertionError("getOaid without a usable certificate");
    }

    /**
     * Hides the MSA SDK (com.bun.*) and loads its own copy of the classes that look for it, so
     * they decide as on a build without the SDK.
     */
    private static final class WithoutMsa extends ClassLoader {
        /**
         * Name prefixes of the classes this loader defines itself; the first covers every app
         * class under site.melradex.yw.utils.
         */
        private static final String[] OWN = {"site.melradex.yw.utils.", "com.mobile.game.sdklib.oaid.OaidHelper",
                "com.mobile.game.sdklib.utils.SDKSupportHelper"};

        WithoutMsa(ClassLoader parent) {
            super(parent);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Refusing com.bun names before delegating means a class defined here sees the SDK as
            // missing.
            if (name.startsWith("com.bun.")) throw new ClassNotFoundException(name);
            // The per-name lock and findLoadedClass make sure each class is defined once per
            // loader; defining a name twice would throw LinkageError.
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) return loaded;
                for (String own : OWN) {
                    if (name.startsWith(own)) {
                        // The bytes come from the parent's class file, so the copy has the same
                        // code but resolves its references through this loader.
                        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                            if (in == null) throw new ClassNotFoundException(name);
                            byte[] bytes = in.readAllBytes();
                            return defineClass(name, bytes, 0, bytes.length);
                        } catch (IOException e) {
                            throw new ClassNotFoundException(name, e);
                        }
                    }
                }
                // Any other class, such as an Android or JDK class, is delegated to the parent.
                return super.loadClass(name, resolve);
            }
        }
    }
}
