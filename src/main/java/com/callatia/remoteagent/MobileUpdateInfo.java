/*
 * Parses and validates the update manifest's JSON into an immutable description of the Android
 * build. fromJson reads the top-level version fields and the "platforms" → "android" entry, and
 * throws JSONException for anything missing, empty or out of range. Callers then use the
 * comparison methods to decide whether the update is newer, fits the device and targets the same
 * package.
 */
package com.callatia.remoteagent;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class MobileUpdateInfo {
  static final String PLATFORM = "android";

  final String version;
  final long versionCode;
  final String notes;
  final String pubDate;
  final String url;
  final String sha256;
  final long size;
  final String packageName;
  final String certificateSha256;
  final int minSdk;

  private MobileUpdateInfo(
      String version,
      long versionCode,
      String notes,
      String pubDate,
      String url,
      String sha256,
      long size,
      String packageName,
      String certificateSha256,
      int minSdk
  ) {
    this.version = version;
    this.versionCode = versionCode;
    this.notes = notes;
    this.pubDate = pubDate;
    this.url = url;
    this.sha256 = sha256;
    this.size = size;
    this.packageName = packageName;
    this.certificateSha256 = certificateSha256;
    this.minSdk = minSdk;
  }

  static MobileUpdateInfo fromJson(String body) throws JSONException {
    JSONObject root = new JSONObject(body);
    JSONObject platform = root.getJSONObject("platforms").getJSONObject(PLATFORM);
    String version = requiredText(root, "version");
    long versionCode = root.getLong("version_code");
    String url = requiredText(platform, "url");
    // Digests are normalized before validation, so colon-separated or uppercase forms are
    // accepted. They must then be exactly 64 lowercase hex characters.
    String sha256 = normalizedDigest(requiredText(platform, "sha256"));
    long size = platform.getLong("size");
    String packageName = requiredText(platform, "package_name");
    String certificateSha256 = normalizedDigest(requiredText(platform, "certificate_sha256"));
    // min_sdk is the only optional platform field; when it is absent, 23 is used. notes and
    // pub_date are optional at the top level and default to empty.
    int minSdk = platform.optInt("min_sdk", 23);
    if (versionCode <= 0) throw new JSONException("version_code must be positive");
    if (size <= 0) throw new JSONException("Android update size must be positive");
    if (!isSha256(sha256)) throw new JSONException("Android update sha256 is invalid");
    if (!isSha256(certificateSha256)) throw new JSONException("Android update certificate_sha256 is invalid");
    if (minSdk <= 0) throw new JSONException("Android update min_sdk must be positive");
    return new MobileUpdateInfo(
        version,
        versionCode,
        root.optString("notes", "").trim(),
        root.optString("pub_date", "").trim(),
        url,
        sha256,
        size,
        packageName,
        certificateSha256,
        minSdk
    );
  }

  /**
   * Only a strictly higher version code counts as newer, so an equal code is not offered as an
   * update.
   */
  boolean isNewerThan(long installedVersionCode) {
    return versionCode > installedVersionCode;
  }

  boolean supportsDevice(int sdkInt) {
    return minSdk <= sdkInt;
  }

  boolean matchesPackage(String installedPackageName) {
    return packageName.equals(installedPackageName);
  }

  /**
   * Removes every colon and space, trims, and lowercases. For example, "AB:CD" becomes "abcd". A
   * null value becomes empty, which then fails the 64-character check.
   */
  static String normalizedDigest(String value) {
    return value == null
        ? ""
        : value.replace(":", "").replace(" ", "").trim().toLowerCase(Locale.ROOT);
  }

  /**
   * getString throws when the key is absent. A value that is only whitespace is rejected after
   * trimming, and the trimmed text is returned.
   */
  private static String requiredText(JSONObject object, String key) throws JSONException {
    String value = object.getString(key).trim();
    if (value.isEmpty()) throw new JSONException(key + " must not be empty");
    return value;
  }

  private static boolean isSha256(String value) {
    return value.matches("[0-9a-f]{64}");
  }
}
