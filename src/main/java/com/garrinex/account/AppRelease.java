/*
 * Fetches update metadata from the configured relay, turns it into an immutable release record,
 * and downloads and verifies the matching APK. check() requires the relay's marker header, reads
 * at most 16 KiB of JSON and passes it to parse(). parse() returns null when the offered version
 * is not newer than the installed one. download() streams the APK into the cache while hashing it,
 * checks its length and SHA-256 against the record, then checks package name, version code and
 * signatures against the installed app. Both network paths go through https() and connect().
 */
package com.garrinex.account;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** One signed APK release verified by raw bytes, package identity, and signing certificate. */
final class AppRelease {
    /**
     * 300 MiB, i.e. 314,572,800 bytes; parse() rejects any advertised size above it.
     */
    static final long MAX_APK_BYTES = 300L * 1024 * 1024;

    final int versionCode;
    final String versionName;
    final String notes;
    final URI downloadUrl;
    /**
     * Lowercase 64-character hex digest; parse() checks the format so decodeSha256 can rely on it.
     */
    final String sha256;
    /**
     * Exact byte count; download() uses it both as a running cap and as the final equality check.
     */
    final long size;

    private AppRelease(URI downloadUrl, int versionCode, String versionName,
                       String notes, String sha256, long size) {
        this.downloadUrl = downloadUrl;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.notes = notes;
        this.sha256 = sha256;
        this.size = size;
    }

    /**
     * Returns null on HTTP 204 or when the offered version is not newer; a missing marker header,
     * any other status or an oversized body throws IOException.
     */
    static AppRelease check(Context context) throws Exception {
        URI base = https(BuildConfig.RULE_RELAY_URL);
        URI endpoint = base.resolve("/app-release?package=" + context.getPackageName());
        HttpsURLConnection connection = connect(endpoint);
        try {
            int status = connection.getResponseCode();
            // The marker is checked before the status, so even a 204 "no update" answer needs it.
            if (!"1".equals(connection.getHeaderField("X-Ellatix-Rule-Relay"))) {
                throw new IOException("无法验证更新来源");
            }
            if (status == HttpURLConnection.HTTP_NO_CONTENT) return null;
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("暂时无法检查更新");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[4096];
                int count;
                while ((count = input.read(chunk)) != -1) {
                    // The limit is checked before writing, so 16,000 buffered bytes plus a
                    // 4,096-byte chunk (20,096 > 16,384) throws, and the buffer never passes 16
                    // KiB.
                    if (buffer.size() + count > 16 * 1024) throw new IOException("更新信息超出限制");
                    buffer.write(chunk, 0, count);
                }
            }
            return parse(new JSONObject(buffer.toString(StandardCharsets.UTF_8.name())),
                    context.getPackageName(), BuildConfig.VERSION_CODE);
        } finally {
            connection.disconnect();
        }
    }

    static AppRelease parse(JSONObject payload, String packageName, int installedVersion)
            throws Exception {
        // optInt yields 0 for a missing schema, so a payload without one fails here.
        if (payload.optInt("schema") != 1 || !packageName.equals(payload.optString("applicationId"))) {
            throw new IOException("更新包与当前应用不匹配");
        }
        int versionCode = payload.getInt("versionCode");
        // This runs before the remaining fields are validated, so a payload that is not newer
        // returns null even if its other fields are malformed.
        if (versionCode <= installedVersion) return null;
        URI url = https(payload.getString("url"));
        String sha256 = payload.getString("sha256");
        String versionName = payload.getString("versionName");
        String notes = payload.getString("notes");
        long size = payload.getLong("size");
        // Uppercase hex fails the pattern, and a size of 0 or less is rejected.
        if (!sha256.matches("[0-9a-f]{64}") || versionName.trim().isEmpty()
                || versionName.length() > 80 || notes.length() > 3000 || size <= 0
                || size > MAX_APK_BYTES) {
            throw new IOException("更新信息有误");
        }
        return new AppRelease(url, versionCode, versionName, notes, sha256, size);
    }

    /**
     * The returned file is left in the cache for the caller; on any exception it is deleted.
     */
    File download(Context context) throws Exception {
        File directory = new File(context.getCacheDir(), "apk-updates");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("无法创建下载目录");
        }
        // A unique temp name such as "ellatix-183-<random>.apk" keeps concurrent or repeated
        // downloads from overwriting each other.
        File installer = File.createTempFile("ellatix-" + versionCode + "-", ".apk", directory);
        // This is set only after every check passes, so the finally block removes partial or
        // rejected files.
        boolean verified = false;
        try {
            HttpsURLConnection connection = connect(downloadUrl);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("无法下载新版安装包");
                long total = 0;
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(installer)) {
                    byte[] chunk = new byte[32 * 1024];
                    int count;
                    while ((count = input.read(chunk)) != -1) {
                        total += count;
                        // The size is checked per chunk, so an oversized body stops at the first
                        // chunk past the advertised size instead of filling the cache.
                        if (total > size) throw new IOException("下载大小与发布信息不一致");
                        digest.update(chunk, 0, count);
                        output.write(chunk, 0, count);
                    }
                }
                // A body shorter than advertised passes the loop but fails the total != size test
                // here.
                if (total != size || !MessageDigest.isEqual(digest.digest(), decodeSha256(sha256))) {
                    throw new IOException("安装包校验失败，请重新下载");
                }
            } finally {
                connection.disconnect();
            }
            // Runs after the output stream is closed, so the archive parser sees the complete
            // file.
            PackageManager packageManager = context.getPackageManager();
            PackageInfo remote = packageManager.getPackageArchiveInfo(
                    installer.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo local = packageManager.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signature arrays element by element in order, so any
            // difference in signing certificates rejects the APK.
            if (remote == null || !context.getPackageName().equals(remote.packageName)
                    || remote.versionCode != versionCode || remote.signatures == null
                    || local.signatures == null || !Arrays.equals(remote.signatures, local.signatures)) {
                throw new IOException("安装包的应用、版本或签名不匹配");
            }
            verified = true;
            return installer;
        } finally {
            if (!verified) installer.delete();
        }
    }

    /**
     * Two hex characters make each of the 32 bytes; for example "ff" parses to 255 and is cast to
     * -1.
     */
    private static byte[] decodeSha256(String value) {
        byte[] result = new byte[32];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * Accepts only https URIs with a host, no user info and no fragment; syntax errors from
     * URI.create are mapped to the same IOException.
     */
    private static URI https(String value) throws IOException {
        try {
            URI uri = URI.create(value);
            if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && uri.getRawUserInfo() == null && uri.getRawFragment() == null) {
                return uri;
            }
        } catch (IllegalArgumentException ignored) { }
        throw new IOException("更新地址无效");
    }

    /**
     * The cast holds because every caller passes a URI that went through https(). With redirects
     * off, a 3xx answer is a non-200 status and fails the caller's check.
     */
    private static HttpsURLConnection connect(URI uri) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection;
    }
}
