package integrity;

/** Outcome of {@link CertificateChecker#validate}. */
public enum ValidationResult {
    /** The app's signing certificate matches the given fingerprint. */
    VALID,
    /** The app is signed, but by no certificate with the given fingerprint. */
    INVALID,
    /** No fingerprint was given, or the app's signing certificate could not be read. */
    UNKNOWN
}
