/*
 * Checks a downloaded APK against the published update record before it is installed, and reads
 * the installed app's own version. verify runs the cheap checks first (file size, then SHA-256 of
 * the whole file), then parses the archive with PackageManager to compare package name and version
 * code, and last compares signing-certificate digests with both the published certificate and the
 * installed app. It returns "" on success or the first failing FAILURE_* code, which
 * MobileUpdateStrings turns into a message.
 */
package com.callatia.remoteagent;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class MobileUpdateVerifier {
    /**
     * Codes returned by verify; success is the empty string, not one of these constants.
     */
    static final String FAILURE_ARCHIVE = "archive";
    static final String FAILURE_CERTIFICATE = "certificate";
    static final String FAILURE_CHECKSUM = "checksum";
    static final String FAILURE_PACKAGE = "package";
    static final String FAILURE_SIGNATURE = "signature";
    static final String FAILURE_SIZE = "size";
    static final String FAILURE_VERSION = "version";

    private MobileUpdateVerifier() {}

    /** Validates the local APK before it may be handed to Android's installer. */
    static String verify(Context context, File apk, MobileUpdateInfo update) throws IOException {
        // Size is compared before hashing so a download of the wrong length is rejected without
        // reading the file.
        if (apk.length() != update.size) return FAILURE_SIZE;
        // update.sha256 must be lowercase hex, because sha256(File) emits lowercase and equals is
        // case-sensitive. An IOException while reading propagates to the caller instead of
        // becoming a failure code.
        if (!sha256(apk).equals(update.sha256)) return FAILURE_CHECKSUM;

        PackageManager packageManager = context.getPackageManager();
        PackageInfo candidate = packageInfoForArchive(packageManager, apk);
        // null means PackageManager could not parse the file as an APK.
        if (candidate == null) return FAILURE_ARCHIVE;
        if (!update.packageName.equals(candidate.packageName)) return FAILURE_PACKAGE;
        if (versionCode(candidate) != update.versionCode) return FAILURE_VERSION;

        Set<String> candidateSigners = signerDigests(candidate);
        // The published certificate digest must be one of the candidate's signer digests, in the
        // same lowercase hex form that signerDigests produces.
        if (!candidateSigners.contains(update.certificateSha256)) return FAILURE_CERTIFICATE;

        try {
            PackageInfo installed = packageManager.getPackageInfo(context.getPackageName(), signingFlags());
            Set<String> installedSigners = signerDigests(installed);
            // retainAll changes only installedSigners, a fresh set, leaving candidateSigners
            // intact; an empty intersection means the candidate shares no signer with the
            // installed app.
            installedSigners.retainAll(candidateSigners);
            if (installedSigners.isEmpty()) return FAILURE_SIGNATURE;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app cannot read its own package info, the result is reported as a signature
            // mismatch.
            return FAILURE_SIGNATURE;
        }
        return "";
    }

    static String sha256(File file) throws IOException {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
        byte[] buffer = new byte[65536];
        try (FileInputStream input = new FileInputStream(file)) {
            int read;
            // read returns -1 at end of stream; a zero-length read adds nothing to the digest.
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder(64);
        // Masking with 0xff stops sign extension and %02x pads to two digits: byte -1 becomes "ff"
        // and byte 10 becomes "0a", so the 32 digest bytes give 64 characters.
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return hex.toString();
    }

    static long installedVersionCode(Context context) {
        try {
            PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return versionCode(installed);
        } catch (PackageManager.NameNotFoundException e) {
            // 0 when the app's own package info cannot be read.
            return 0L;
        }
    }

    static String installedVersionName(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A null or blank name becomes "-", otherwise the name is trimmed, so display text
            // always has a value.
            return versionName == null || versionName.trim().isEmpty() ? "-" : versionName.trim();
        } catch (PackageManager.NameNotFoundException e) {
            return "-";
        }
    }

    private static PackageInfo packageInfoForArchive(PackageManager packageManager, File apk) {
        PackageInfo info = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), signingFlags());
        if (info != null && info.applicationInfo != null) {
            // Points the returned ApplicationInfo's source paths at the downloaded file.
            info.applicationInfo.sourceDir = apk.getAbsolutePath();
            info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        }
        return info;
    }

    private static int signingFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    private static Set<String> signerDigests(PackageInfo packageInfo) {
        final Signature[] signatures;
        // On P and later with signing info, a multi-signer APK yields its current signers, while a
        // single-signer APK yields its whole certificate history, so digests of earlier rotated
        // certificates also count. Older platforms use the legacy signatures array; a null array
        // gives an empty set, which fails both signer checks in verify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageInfo.signingInfo != null) {
            signatures = packageInfo.signingInfo.hasMultipleSigners()
                    ? packageInfo.signingInfo.getApkContentsSigners()
                    : packageInfo.signingInfo.getSigningCertificateHistory();
        } else {
            signatures = packageInfo.signatures;
        }
        Set<String> digests = new HashSet<>();
        if (signatures == null) return digests;
        for (Signature signature : signatures) digests.add(sha256(signature.toByteArray()));
        return digests;
    }

    private static long versionCode(PackageInfo packageInfo) {
        // From P on, the long code is read, which also carries the major version in its upper
        // bits; older platforms have only the int code.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode;
    }

    private static String sha256(byte[] bytes) {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte value : digest.digest(bytes)) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return hex.toString();
    }
}
