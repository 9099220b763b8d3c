/*
 * Persists the user's privacy consent as a properties file in app-private storage and reads it
 * back. saveConsent writes a temporary file, syncs it to disk, renames it over the real file, then
 * rereads it through hasConsent. Its result therefore matches what a later launch would see. Both
 * methods share the class lock.
 */
package com.talrivan.legend.commonlib.privacy;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public final class PrivacyConsentStore {
    public static final String POLICY_VERSION = "1";
    private static final String FILE_NAME = "native_privacy_consent.properties";

    private PrivacyConsentStore() {
    }

    public static synchronized boolean hasConsent(Context context) {
        try (FileInputStream input = new FileInputStream(new File(context.getFilesDir(), FILE_NAME))) {
            Properties properties = new Properties();
            properties.load(input);
            // All three checks must pass: agreed is exactly "true", the stored version equals
            // POLICY_VERSION, and agreedAt parses to a positive number. A record saved under
            // another policy version counts as no consent.
            return "true".equals(properties.getProperty("agreed"))
                    && POLICY_VERSION.equals(properties.getProperty("policyVersion"))
                    && Long.parseLong(properties.getProperty("agreedAt", "0")) > 0L;
        } catch (IOException | RuntimeException e) {
            // A missing or unreadable file, or a non-numeric agreedAt, all read as no consent.
            return false;
        }
    }

    public static synchronized boolean saveConsent(Context context) {
        File temporaryFile = new File(context.getFilesDir(), FILE_NAME + ".tmp");
        File finalFile = new File(context.getFilesDir(), FILE_NAME);
        Properties properties = new Properties();
        properties.setProperty("agreed", "true");
        properties.setProperty("agreedAt", Long.toString(System.currentTimeMillis()));
        properties.setProperty("policyVersion", POLICY_VERSION);
        try {
            try (FileOutputStream output = new FileOutputStream(temporaryFile)) {
                properties.store(output, null);
                // Forces the bytes onto storage before the rename, so the renamed file is not left
                // partly written.
                output.getFD().sync();
            }
            // renameTo reports failure as false rather than throwing, and success also requires
            // the new file to read back as valid consent.
            return temporaryFile.renameTo(finalFile) && hasConsent(context);
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            //noinspection ResultOfMethodCallIgnored
            temporaryFile.delete();
        }
    }
}
