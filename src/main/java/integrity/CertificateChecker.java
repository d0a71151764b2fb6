/*
 * Compares the running app's own signing certificates with an expected SHA-256 fingerprint.
 * validate reads the signers from the package manager, from signing info on Android P and later
 * and from the older signatures field before that. It hashes each certificate with sha256Hex and
 * returns VALID on the first match, INVALID when none match, and UNKNOWN when there is nothing to
 * compare.
 */
package integrity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Checks the app's own signing certificate against a SHA-256 fingerprint. */
public final class CertificateChecker {

    /**
     * Not instantiable; only the static calls are used.
     */
    private CertificateChecker() {}

    /**
     * @param value the expected SHA-256 fingerprint of the signing certificate, in hex, with or
     *              without colons, in any case
     */
    public static ValidationResult validate(Context context, String value) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        Signature[] signers;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            signers = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        } else {
            signers = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        }
        if (value == null || value.isEmpty() || signers == null || signers.length == 0) {
            return ValidationResult.UNKNOWN;
        }
        // Colons are dropped here and case is ignored below, so "AB:CD:…" and "abcd…" compare the
        // same.
        String expected = value.replace(":", "");
        for (Signature signer : signers) {
            if (sha256Hex(signer.toByteArray()).equalsIgnoreCase(expected)) {
                return ValidationResult.VALID;
            }
        }
        return ValidationResult.INVALID;
    }

    private static String sha256Hex(byte[] certificate) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, giving 64 characters for SHA-256;
            // a byte of -1 is formatted as "ff".
            for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is rethrown unchecked rather than
            // declared.
            throw new IllegalStateException(e);
        }
    }
}
