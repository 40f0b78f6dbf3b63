/*
 * Holds the self-checks run by MainActivity.onCreate. One is a list of package names whose
 * presence on the device blocks the game. The other hashes the app's first signing certificate
 * with SHA-256 and compares its uppercase hex to a fixed value. Any lookup or hashing failure
 * counts as an invalid signature.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Locale;

public abstract class IntegrityCheck {

    /**
     * MainActivity probes each name with getPackageInfo; the first one found sets the block
     * message and stops the scan.
     */
    public static final String[] editorPackages = {
        "com.gmail.editoruser.apkeditor",
        "com.apk.editor",
        "apk.editor",
        "com.pyrosa.apkeditor",
        "com.crazy.apkeditor",
        "com.hebosoft.apkmeter",
        "com.android.vending.bonus",
        "com.patchuser.lackypatch",
        "com.dimonvideo.luckypatcher"
    };

    /**
     * This is 64 uppercase hex characters, and equals is case-sensitive, so the computed digest is
     * formatted with %02X to match.
     */
    private static final String EXPECTED_CERT_SHA256 =
            "5B0D52A32A09176049A9C1BFCE3B44A1DD5E207CA613C607F2AB1882C95D1E03";

    public static boolean hasValidSignature(Context c) {
        PackageManager pm = c.getPackageManager();
        String pkg = c.getPackageName();
        try {
            byte[] sig;
            // API 28 and later read SigningInfo's APK content signers, and earlier versions use
            // the deprecated signatures array. In both cases only the first certificate is hashed.
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                android.content.pm.SigningInfo si = pi.signingInfo;
                sig = (si == null) ? null : firstSig(si.getApkContentsSigners());
            } else {
                @SuppressWarnings("deprecation")
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                @SuppressWarnings("deprecation")
                Signature[] s = pi.signatures;
                sig = (s == null || s.length == 0) ? null : s[0].toByteArray();
            }
            if (sig == null) return false;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(sig);
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                // A Byte formatted with %02X uses its unsigned value, so (byte) 0xA1 prints A1
                // rather than a sign-extended value.
                sb.append(String.format(Locale.US, "%02X", b));
            }
            return EXPECTED_CERT_SHA256.equals(sb.toString());
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] firstSig(Signature[] s) {
        return (s == null || s.length == 0) ? null : s[0].toByteArray();
    }
}
