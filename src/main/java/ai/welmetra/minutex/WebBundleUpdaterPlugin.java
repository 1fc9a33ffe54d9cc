/*
 * Downloads, verifies, unpacks and switches to updated web bundles for the Capacitor bridge, with
 * rollback. install fetches a zip on one background thread, checks its SHA-256, extracts it into a
 * per-version directory and prunes the others. activate points Capacitor's stored serverBasePath
 * at that directory and resets the boot counter. On each start, load counts boots of an
 * unconfirmed bundle, and notifyReady from the web side confirms it; a bundle left unconfirmed is
 * dropped for the built-in assets.
 */
package ai.welmetra.minutex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@CapacitorPlugin(name = "WebBundleUpdater")
public class WebBundleUpdaterPlugin extends Plugin {

    private static final String BUNDLES_DIR = "webbundles";
    private static final String OWN_PREFS = "MinuteXWebBundle";
    private static final String KEY_VERSION = "version";
    private static final String KEY_ATTEMPTS = "attempts";
    private static final String KEY_CONFIRMED = "confirmed";

    /**
     * With 2, the first boot after activate stores attempts 1, and the second unconfirmed boot
     * reaches 2 and rolls back.
     */
    private static final int MAX_BOOT_ATTEMPTS = 2;

    /**
     * One thread, so concurrent install calls run one after another and never share the staging
     * directory at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void load() {
        SharedPreferences capPrefs = capPrefs();
        String current = capPrefs.getString("serverBasePath", null);
        // No stored base path means the built-in assets are in use and there is nothing to guard.
        if (current == null || current.isEmpty()) return;
        SharedPreferences own = ownPrefs();
        // Once confirmed, a bundle is no longer counted on later starts.
        if (own.getBoolean(KEY_CONFIRMED, false)) return;
        // An unconfirmed bundle that keeps failing to boot is dropped in favour of the built-in assets.
        int attempts = own.getInt(KEY_ATTEMPTS, 0) + 1;
        if (attempts >= MAX_BOOT_ATTEMPTS) {
            capPrefs.edit().remove("serverBasePath").apply();
            own.edit().clear().apply();
            // load() runs while the Bridge is built, before its local server exists, so the
            // switch waits for the main thread.
            getBridge().executeOnMainThread(() -> getBridge().setServerAssetPath("public"));
        } else {
            own.edit().putInt(KEY_ATTEMPTS, attempts).apply();
        }
    }

    @PluginMethod
    public void getInfo(PluginCall call) {
        JSObject info = new JSObject();
        try {
            info.put("shellVersion", getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            info.put("shellVersion", "");
        }
        // null until activate stores a version, and null again after a rollback in load clears
        // these preferences.
        info.put("bundleVersion", ownPrefs().getString(KEY_VERSION, null));
        call.resolve(info);
    }

    @PluginMethod
    public void notifyReady(PluginCall call) {
        SharedPreferences capPrefs = capPrefs();
        String current = capPrefs.getString("serverBasePath", null);
        // Only a bundle set through serverBasePath is confirmed; with the built-in assets the call
        // just resolves.
        if (current != null) {
            ownPrefs().edit().putBoolean(KEY_CONFIRMED, true).putInt(KEY_ATTEMPTS, 0).apply();
        }
        call.resolve();
    }

    @PluginMethod
    public void install(PluginCall call) {
        String url = call.getString("url");
        String version = call.getString("version");
        String sha256 = call.getString("sha256");
        // version must be three dot-separated numbers, e.g. 1.2.3; 1.2 or 1.2.3-beta is rejected,
        // which also keeps path separators out of the directory name.
        if (url == null || version == null || sha256 == null || !version.matches("\\d+\\.\\d+\\.\\d+")) {
            call.reject("install 需要 url/version/sha256，version 必须是三段数字");
            return;
        }
        executor.execute(() -> {
            File versionDir = new File(new File(getContext().getFilesDir(), BUNDLES_DIR), version);
            // An already extracted version is returned as is, without downloading or checking the
            // hash again.
            if (new File(versionDir, "index.html").isFile()) {
                JSObject ret = new JSObject();
                ret.put("path", versionDir.getAbsolutePath());
                call.resolve(ret);
                return;
            }
            // The zip lives in the cache directory and is deleted in finally, whether install
            // succeeds or fails.
            File zip = new File(getContext().getCacheDir(), "webbundle-" + version + ".zip");
            try {
                download(url, zip, sha256);
                File extracted = extract(zip, version);
                pruneOldBundles(extracted.getName());
                JSObject ret = new JSObject();
                ret.put("path", extracted.getAbsolutePath());
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("热更新包安装失败: " + e.getMessage(), e);
            } finally {
                zip.delete();
            }
        });
    }

    @PluginMethod
    public void activate(PluginCall call) {
        String path = call.getString("path");
        String version = call.getString("version");
        if (path == null || version == null) {
            call.reject("activate 需要 path/version");
            return;
        }
        File dir = new File(path);
        // Only directories under files/webbundles are accepted as a server path.
        if (!isInsideBundles(dir)) {
            call.reject("包目录不在 " + BUNDLES_DIR + " 下: " + path);
            return;
        }
        if (!new File(dir, "index.html").isFile()) {
            call.reject("包目录里没有 index.html: " + path);
            return;
        }
        // load checks this stored path on the next start; confirmed false and attempts 0 restart
        // its boot count.
        capPrefs().edit().putString("serverBasePath", dir.getAbsolutePath()).apply();
        ownPrefs().edit()
                .putBoolean(KEY_CONFIRMED, false)
                .putInt(KEY_ATTEMPTS, 0)
                .putString(KEY_VERSION, version)
                .apply();
        // setServerBasePath changes the WebView, so it runs on the UI thread.
        getActivity().runOnUiThread(() -> getBridge().setServerBasePath(dir.getAbsolutePath()));
        call.resolve();
    }

    private void download(String url, File target, String expectedSha256) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // 15 s to connect and 60 s between reads.
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(60_000);
        conn.setInstanceFollowRedirects(true);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("下载返回 " + conn.getResponseCode());
            }
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The digest is computed as the bytes are written, so the file needs no second read.
            try (InputStream in = new DigestInputStream(
                    new BufferedInputStream(conn.getInputStream()), md);
                 OutputStream out = new FileOutputStream(target)) {
                copy(in, out);
            }
            String actual = hex(md.digest());
            // Compared case-insensitively after trimming, so an uppercase or padded hash still
            // matches; on a mismatch, install's finally deletes the file.
            if (!actual.equalsIgnoreCase(expectedSha256.trim())) {
                throw new IOException("sha256 不匹配: 期望 " + expectedSha256 + " 实际 " + actual);
            }
        } finally {
            conn.disconnect();
        }
    }

    private File extract(File zip, String version) throws IOException {
        File root = new File(getContext().getFilesDir(), BUNDLES_DIR);
        File target = new File(root, version);
        // Unpacking into e.g. webbundles/1.2.3.tmp and then renaming means the final directory
        // appears only with complete contents; any leftover from a failed run is wiped first.
        File staging = new File(root, version + ".tmp");
        deleteRecursively(staging);
        if (!staging.mkdirs() && !staging.isDirectory()) {
            throw new IOException("建不了解压目录 " + staging);
        }
        // The trailing separator stops a sibling such as 1.2.3.tmpx from passing the prefix check,
        // and the canonical paths resolve ".." segments first.
        String stagingRoot = staging.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File dest = new File(staging, entry.getName());
                // Reject entries that would escape the staging directory.
                if (!dest.getCanonicalPath().startsWith(stagingRoot)) {
                    throw new IOException("非法 zip 条目 " + entry.getName());
                }
                if (entry.isDirectory()) {
                    dest.mkdirs();
                } else {
                    // Entries can arrive without their directory entries, so each file creates its
                    // own parent directories.
                    dest.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(dest)) {
                        // copy reads zin only to the end of the current entry.
                        copy(zin, out);
                    }
                }
            }
        }
        if (!new File(staging, "index.html").isFile()) {
            deleteRecursively(staging);
            throw new IOException("包里没有 index.html，不是前端产物");
        }
        // An existing directory for this version is removed so the rename can take its place.
        deleteRecursively(target);
        if (!staging.renameTo(target)) {
            deleteRecursively(staging);
            throw new IOException("改名失败 " + staging + " → " + target);
        }
        return target;
    }

    private void pruneOldBundles(String keepName) {
        File root = new File(getContext().getFilesDir(), BUNDLES_DIR);
        String activePath = capPrefs().getString("serverBasePath", null);
        File[] children = root.listFiles();
        if (children == null) return;
        for (File child : children) {
            // The active bundle and the newly extracted one are kept; everything else, leftover
            // .tmp directories included, is deleted.
            if (activePath != null && child.getAbsolutePath().equals(activePath)) continue;
            if (child.getName().equals(keepName)) continue;
            deleteRecursively(child);
        }
    }

    private boolean isInsideBundles(File dir) {
        File root = new File(getContext().getFilesDir(), BUNDLES_DIR);
        try {
            // The appended separator keeps a sibling such as webbundlesX from passing the prefix
            // test.
            String rootPath = root.getCanonicalPath() + File.separator;
            return dir.getCanonicalPath().startsWith(rootPath);
        } catch (IOException e) {
            return false;
        }
    }

    private SharedPreferences capPrefs() {
        return getContext().getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);
    }

    private SharedPreferences ownPrefs() {
        return getContext().getSharedPreferences(OWN_PREFS, Context.MODE_PRIVATE);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Each byte becomes two lowercase hex digits, so a 32-byte SHA-256 digest gives 64
        // characters.
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }

    private static void deleteRecursively(File f) {
        File[] kids = f.listFiles();
        // Children go first because a directory must be empty before it can be deleted; listFiles
        // returns null for a plain or missing file.
        if (kids != null) for (File k : kids) deleteRecursively(k);
        f.delete();
    }
}
