/*
 * Stand-in for the MSA OAID SDK's CertChecker (com.bun.miitmdid.core), the class that marks the
 * SDK's 2.x layout, which can't be had here. MdidSdkHelper.InitCert asks it whether the app's
 * certificate text holds an X.509 certificate (PEM block) that is in its validity period and is
 * issued to the app's package (its subject's CN is the package name).
 */
package com.bun.miitmdid.core;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertChecker {
    static boolean check(Context context, String pem) {
        if (context == null || pem == null) return false;
        int begin = pem.indexOf("-----BEGIN CERTIFICATE-----");
        int end = pem.indexOf("-----END CERTIFICATE-----");
        if (begin < 0 || end < begin) return false;
        try {
            byte[] block = pem.substring(begin, end + "-----END CERTIFICATE-----".length()).getBytes(StandardCharsets.US_ASCII);
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(block));
            cert.checkValidity();
            return cert.getSubjectX500Principal().getName().contains("CN=" + context.getPackageName());
        } catch (Exception e) {
            return false;
        }
    }
}
