/*
 * Tests the WebBundleUpdater plugin against a local HTTP server that serves zip bundles. Before
 * each test a server starts on a free loopback port; it answers from the served map and counts
 * every request. serve builds a zip in memory and registers it, and sha256 hashes those bytes as
 * the hex string that install expects. The tests check four things: install unpacks into
 * webbundles under the version's name, activate writes the folder as the Bridge's base path,
 * notifyReady confirms the bundle, and relaunching without confirmation rolls back to the built-in
 * assets.
 */
package ai.welmetra.minutex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WebBundleUpdaterTest extends AppHarness {

    /**
     * Keyed by request path including the leading slash, as serve stores it.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * Atomic because the server thread increments it while the test thread reads it.
     */
    private final AtomicInteger downloads = new AtomicInteger();
    private HttpServer server;
    private Context context;
    private File bundles;

    @Before
    public void serveBundles() throws Exception {
        // Port 0 lets the system pick a free port; serve reads back the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            downloads.incrementAndGet();
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 sends a 404 with no body. A known path gets a 200 with the exact byte
            // length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        context = RuntimeEnvironment.getApplication();
        // Folder that install is expected to unpack into, one subfolder per version.
        bundles = new File(context.getFilesDir(), "webbundles");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Serves a zip of name/content pairs at /name and returns its URL. */
    private String serve(String name, String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries come in name and content pairs, so an odd count would fail on entries[i +
            // 1].
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
        served.put("/" + name, bytes.toByteArray());
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private String sha256(String name) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(served.get("/" + name))) {
            // Gives two lowercase hex digits per byte, so a byte of -1 becomes "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private JSONObject install(String url, String version, String sha256) throws Exception {
        return call("WebBundleUpdater", "install",
                new JSONObject().put("url", url).put("version", version).put("sha256", sha256));
    }

    private JSONObject activate(String path, String version) throws Exception {
        return call("WebBundleUpdater", "activate", new JSONObject().put("path", path).put("version", version));
    }

    /** Installs and activates a bundle, returning its folder. */
    private String installAndActivate(String version) throws Exception {
        String url = serve(version, "index.html", version);
        String path = install(url, version, sha256(version)).getJSONObject("data").getString("path");
        assertTrue(activate(path, version).getBoolean("success"));
        return path;
    }

    private JSONObject info() throws Exception {
        return call("WebBundleUpdater", "getInfo", new JSONObject()).getJSONObject("data");
    }

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void getInfoGivesTheShellVersionAndNoBundleOnTheBuiltInAssets() throws Exception {
        launch();
        JSONObject info = info();
        assertEquals("1.0", info.getString("shellVersion"));
        assertTrue(info.isNull("bundleVersion"));
    }

    @Test
    public void installUnpacksACheckedBundlePrunesOthersAndReusesItWithoutDownloading() throws Exception {
        launch();
        String active = installAndActivate("1.0.0");
        // Plants a stale version folder to check that install prunes it.
        assertTrue(new File(bundles, "0.9.0").mkdirs());
        String url = serve("b.zip", "index.html", "<p>new</p>", "js/app.js", "run()");

        // The uppercase hash must still match, so the comparison ignores case.
        JSONObject answer = install(url, "1.2.3", sha256("b.zip").toUpperCase());
        String path = answer.getJSONObject("data").getString("path");
        assertEquals(new File(bundles, "1.2.3").getAbsolutePath(), path);
        assertEquals("run()", new String(Files.readAllBytes(new File(path, "js/app.js").toPath()), "UTF-8"));
        // Pruning keeps the active bundle's folder while it removes 0.9.0.
        assertTrue(new File(active, "index.html").isFile());
        assertFalse(new File(bundles, "0.9.0").exists());
        // The downloaded zip in the cache folder must not outlive the install.
        assertFalse(new File(context.getCacheDir(), "webbundle-1.2.3.zip").exists());

        int before = downloads.get();
        // A second install of an existing version returns the same folder even with hash "0" and
        // makes no request, so an existing folder is reused without checking the hash again.
        assertEquals(path, install(url, "1.2.3", "0").getJSONObject("data").getString("path"));
        assertEquals(before, downloads.get());
    }

    @Test
    public void installRejectsMissingArgumentsAndVersionsThatAreNotThreeNumbers() throws Exception {
        launch();
        // Without sha256 the install must fail.
        assertFalse(call("WebBundleUpdater", "install", new JSONObject().put("url", "u").put("version", "1.2.3"))
                .getBoolean("success"));
        // "1.2" has only two numbers, so it is refused.
        assertFalse(install(serve("a.zip", "index.html", ""), "1.2", sha256("a.zip")).getBoolean("success"));
        // No request reached the server, so both checks happen before any download.
        assertEquals(0, downloads.get());
    }

    @Test
    public void installRejectsABadHashABundleWithoutIndexAndAnEscapingEntryLeavingNothing() throws Exception {
        launch();
        String good = serve("good.zip", "index.html", "ok");
        // Covers a wrong hash, a zip with no index.html, and an entry whose ../ path leaves the
        // version folder.
        String[][] cases = {
            {good, "0000"},
            {serve("noindex.zip", "app.js", "x"), sha256("noindex.zip")},
            {serve("escape.zip", "index.html", "ok", "../../escaped.html", "x"), sha256("escape.zip")},
        };
        for (String[] bad : cases) {
            assertFalse(bad[0], install(bad[0], "2.0.0", bad[1]).getBoolean("success"));
            // After each failure neither the version folder nor the cached zip may remain.
            assertFalse(new File(bundles, "2.0.0").exists());
            assertFalse(new File(context.getCacheDir(), "webbundle-2.0.0.zip").exists());
        }
        // webbundles/2.0.0/../../escaped.html resolves to escaped.html directly in the files
        // folder, which must not have been written.
        assertFalse(new File(context.getFilesDir(), "escaped.html").exists());
    }

    @Test
    public void activateRejectsAFolderOutsideTheBundlesOrWithoutIndex() throws Exception {
        launch();
        File outside = new File(context.getFilesDir(), "elsewhere");
        File empty = new File(bundles, "3.0.0");
        // The outside folder has an index but lies outside webbundles. The empty one lies inside
        // but has no index.
        assertTrue(outside.mkdirs() && empty.mkdirs());
        Files.write(new File(outside, "index.html").toPath(), new byte[0]);
        assertFalse(activate(outside.getAbsolutePath(), "3.0.0").getBoolean("success"));
        assertFalse(activate(empty.getAbsolutePath(), "3.0.0").getBoolean("success"));
        // Neither rejection may change the base path saved in CapWebViewSettings.
        assertEquals("", prefs("CapWebViewSettings").getString("serverBasePath", ""));
    }

    @Test
    public void activateSwitchesTheWebViewToTheBundleUnconfirmed() throws Exception {
        MainActivity activity = launch();
        String path = installAndActivate("1.4.12");
        // activate stores the bundle folder as serverBasePath in CapWebViewSettings.
        assertEquals(path, prefs("CapWebViewSettings").getString("serverBasePath", null));
        SharedPreferences own = prefs("MinuteXWebBundle");
        // A new bundle starts unconfirmed with zero attempts, which arms the rollback check on
        // later launches.
        assertFalse(own.getBoolean("confirmed", true));
        assertEquals(0, own.getInt("attempts", -1));
        assertEquals("1.4.12", info().getString("bundleVersion"));
        // The running Bridge switches to the bundle at once, without a relaunch.
        assertEquals(path, activity.getBridge().getServerBasePath());
    }

    @Test
    public void notifyReadyKeepsLaterLaunchesOnTheBundle() throws Exception {
        launch();
        String path = installAndActivate("1.1.0");
        assertTrue(call("WebBundleUpdater", "notifyReady", new JSONObject()).getBoolean("success"));
        // Two relaunches after notifyReady both stay on the bundle, so confirmation is not used up
        // by one launch.
        launch();
        assertEquals(path, launch().getBridge().getServerBasePath());
        assertEquals("1.1.0", info().getString("bundleVersion"));
    }

    @Test
    public void theSecondUnconfirmedLaunchRollsBackToTheBuiltInAssets() throws Exception {
        launch();
        String path = installAndActivate("1.1.0");
        // The first unconfirmed relaunch still uses the bundle and counts one attempt.
        assertEquals(path, launch().getBridge().getServerBasePath());
        assertEquals(1, prefs("MinuteXWebBundle").getInt("attempts", 0));

        // The second unconfirmed relaunch falls back to "public" and removes the saved base path.
        // The plugin is still registered there.
        MainActivity rolledBack = launch();
        assertNotNull(rolledBack.getBridge().getPlugin("WebBundleUpdater"));
        assertEquals("public", rolledBack.getBridge().getServerBasePath());
        assertFalse(prefs("CapWebViewSettings").contains("serverBasePath"));
        assertTrue(info().isNull("bundleVersion"));
    }
}
