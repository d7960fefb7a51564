/*
 * Stand-in for the app's update server, https://updates.example, which cannot be had here. It
 * serves /updates/android/latest.json and the archive that manifest names on 127.0.0.1:443 over
 * TLS, with a certificate for updates.example made at start. The hosts file stubs/hosts (given to
 * the JVM as -Djdk.net.hosts.file) sends updates.example here, and the certificate is trusted
 * through javax.net.ssl.trustStore, set before the app builds its first HTTP client. The archive
 * is placeholder bytes, not an APK: the device's package manager is told what it holds (see
 * Phone.prepareDevice), as a phone would read it from a real one.
 */
package com.callatia.remoteagent.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Random;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateServerStandIn {
    public static final String PACKAGE_NAME = "com.callatia.remoteagent";
    public static final long VERSION_CODE = 3;
    public static final String VERSION = "0.3.0";
    public static final int MIN_SDK = 23;
    private static final String HOST = "updates.example";
    private static final String ARCHIVE_PATH = "/updates/android/CallaTia-" + VERSION + ".apk";

    private static UpdateServerStandIn shared;

    private final MockWebServer server = new MockWebServer();
    private final byte[] archive;
    private final byte[] signerCertificate;
    private volatile JSONObject manifest;

    /** The one server of this process: port 443 can be bound once. */
    public static synchronized UpdateServerStandIn shared() throws Exception {
        if (shared == null) {
            shared = new UpdateServerStandIn();
        }
        return shared;
    }

    private UpdateServerStandIn() throws Exception {
        HeldCertificate serverCertificate = new HeldCertificate.Builder().addSubjectAlternativeName(HOST).build();
        trust(serverCertificate);
        signerCertificate = new HeldCertificate.Builder().commonName("CallaTia release").build()
                .certificate().getEncoded();
        // 256 KiB of fixed pseudo-random bytes, enough for the download to report progress.
        archive = new byte[256 * 1024];
        new Random(VERSION_CODE).nextBytes(archive);
        manifest = currentManifest();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(serverCertificate).build()
                .sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("/updates/android/latest.json".equals(request.getPath())) {
                    return new MockResponse().setHeader("Content-Type", "application/json").setBody(manifest.toString());
                }
                if (ARCHIVE_PATH.equals(request.getPath())) {
                    return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                            .setBody(new Buffer().write(archive));
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    /** The manifest built from the archive served: its real size and SHA-256, and its signer. */
    public JSONObject currentManifest() throws JSONException, GeneralSecurityException {
        JSONObject android = new JSONObject()
                .put("url", "https://" + HOST + ARCHIVE_PATH)
                .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(archive)))
                .put("size", archive.length)
                .put("package_name", PACKAGE_NAME)
                .put("certificate_sha256", hex(MessageDigest.getInstance("SHA-256").digest(signerCertificate)))
                .put("min_sdk", MIN_SDK);
        return new JSONObject()
                .put("version", VERSION)
                .put("version_code", VERSION_CODE)
                .put("notes", "Stand-in update built from the archive it serves.")
                .put("pub_date", "2026-12-01")
                .put("platforms", new JSONObject().put("android", android));
    }

    /** Serves another manifest from now on, such as one with a wrong checksum. */
    public void serve(JSONObject nextManifest) {
        manifest = nextManifest;
    }

    /** The DER certificate that signs the archive, and the installed app on the device. */
    public byte[] signerCertificate() {
        return signerCertificate.clone();
    }

    /** Makes a trust store holding the server's certificate and points the JVM's default at it. */
    private static void trust(HeldCertificate certificate) throws Exception {
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry(HOST, certificate.certificate());
        File file = File.createTempFile("callatia-update-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream output = new FileOutputStream(file)) {
            trustStore.store(output, "stand-in".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte value : bytes) hex.append(String.format("%02x", value & 0xff));
        return hex.toString();
    }
}
