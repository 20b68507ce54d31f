/*
 * Checks the app's own signing certificate by hashing it and comparing the colon-separated hex
 * digest with one of two fixed fingerprints, picked by whether the app is debuggable. The
 * constructor fixes the expected value and the digest type. getCertificateSHA1Fingerprint reads
 * the first signer from PackageManager and formats its digest through byte2HexFormatted. check and
 * getSignature both recompute it on each call and keep the latest value in cer.
 */
package com.cymelin.cymelin_plugin.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SignCheckUtil {
    private static final String TAG = "sign";
    private Context context;
    private String sha1RealCer;
    private String cer = null;
    /**
     * Passed to MessageDigest.getInstance, so it must be an algorithm name the platform knows;
     * check only compares when it is exactly "SHA1".
     */
    private String type = "SHA1";

    public SignCheckUtil(Context context, String type) {
        // The expected fingerprint depends on FLAG_DEBUGGABLE, so a debuggable build is matched
        // against the first value and any other build against the second.
        this.sha1RealCer = isApkInDebug(context) ? "AA:6B:5C:C8:02:D8:41:DA:A4:28:9E:FF:12:F1:42:47:CE:FE:23:68" :
                "86:3B:D1:2A:53:24:D7:EA:07:E8:09:C9:56:21:0E:32:34:26:E8:7C";
        this.context = context;
        this.type = type;
    }

    public String getCertificateSHA1Fingerprint() {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;
        String realCer = "";

        Signature[] signatures = new Signature[0];
        try {
            // API 29 and up read signers through signingInfo; lower levels fall back to the
            // GET_SIGNATURES array.
            if(Build.VERSION.SDK_INT > 28) {
                signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
            }else {
                packageInfo = pm.getPackageInfo(packageName, flags);
                signatures = packageInfo.signatures;
            }
            // Only the first signer is hashed; an empty array throws here and, like every other
            // failure in this block, is caught below, so the method returns an empty string.
            byte[] cert = signatures[0].toByteArray();
            InputStream input = new ByteArrayInputStream(cert);
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            X509Certificate c = (X509Certificate) cf.generateCertificate(input);
            MessageDigest md = MessageDigest.getInstance(type);
            // The digest covers the whole DER encoding of the certificate, not only its key.
            byte[] publicKey = md.digest(c.getEncoded());
            realCer = byte2HexFormatted(publicKey);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return realCer.trim();
    }

    private String byte2HexFormatted(byte[] arr) {
        StringBuilder str = new StringBuilder(arr.length * 2);
        for (int i = 0; i < arr.length; i++) {
            // A negative byte widens to an int, so 0xAB gives "ffffffab" and only the last two
            // digits are kept, while 0x05 gives "5" and is padded to "05"; for bytes {0x0A, 0xFF}
            // the result is "0A:FF".
            String h = Integer.toHexString(arr[i]);
            int l = h.length();
            if (l == 1)
                h = "0" + h;
            if (l > 2)
                h = h.substring(l - 2, l);
            str.append(h.toUpperCase());
            if (i < (arr.length - 1))
                str.append(':');
        }
        return str.toString();
    }

    public boolean check() {
        if (sha1RealCer != null) {
            cer = getCertificateSHA1Fingerprint();
            // Any other type yields false even though a digest was computed.
            if (TextUtils.equals(type, "SHA1")) {
                if (cer.equals(sha1RealCer))
                    return true;
                else
                    return false;
            }
        }
        return false;
    }

    /**
     * Returns the freshly computed digest, or an empty string if reading or hashing the
     * certificate failed.
     */
    public String getSignature() {
        if (sha1RealCer != null) {
            cer = getCertificateSHA1Fingerprint();
            return cer;
        }
        return "invalid type";
    }

    public static boolean isApkInDebug(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // Any exception while reading the flags counts as a non-debug build.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }
}
