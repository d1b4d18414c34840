/*
 * Exercises the local resource cache under Robolectric: the resource and OBB startup steps, the
 * WebView request interception that answers from bundled core assets, an OBB archive, the save
 * folder or the network, and the parsers, database and file helpers under them. Each test sets
 * options with setting(), calls launch(), then waits with pump() or idle() before asserting. A
 * MockWebServer per test plays the CDN and counts requests. The static maps of MyResourceHelper
 * are shared by every test, so they are emptied before each one.
 */
package com.velrario.p15web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.velrario.jxsdk.VelrarioConfig;
import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.controller.IStepHandler;
import com.velrario.jxsdk.controller.Step;
import com.velrario.jxsdk.obb.ObbUtils;
import com.velrario.jxsdk.res.DatabaseManager;
import com.velrario.jxsdk.res.MyResourceHelper;
import com.velrario.jxsdk.res.MyResourceHelper.ResStruct;
import com.velrario.jxsdk.res.ResPath;
import com.velrario.jxsdk.utils.CustomDialog;
import com.velrario.jxsdk.utils.FileUtils;
import com.velrario.jxsdk.utils.JxFileReadHandler;
import com.velrario.jxsdk.utils.MyMD5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** Resource step, request interception with the local cache, OBB step, and the rules under them. */
public class ResourceCacheTest extends AppTestCase {
    /**
     * Name under which core/test.txt is kept both in the coreRes assets folder and in the core
     * resource folder, so the copy test can compare the two files byte for byte.
     */
    private static final String CORE = "5c292ecc28320a7dbe6141e7a93f6340"; // MD5("core/test.txt?v=1")
    /**
     * JUnit builds a new test instance for each test, so each test gets its own server, started in
     * clearResourceMaps and shut down in stopServer.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Read from the SDK singleton when the instance is built, so it keeps the original context
     * even after fileHelpersMakeSubfoldersAndReadMissingAsNull replaces base.context.
     */
    private final Context ctx = VelrarioSDK.ins().base.context;

    @Before
    public void clearResourceMaps() throws Exception {
        MyResourceHelper.localResMap.clear();
        MyResourceHelper.curResMap.clear();
        MyResourceHelper.coreResMap.clear();
        MyResourceHelper.zrf = null;
        // resVerMap is private and static, so it is reached by reflection and read with a null
        // instance.
        Field f = MyResourceHelper.class.getDeclaredField("resVerMap");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        // Started only after the maps are empty, so no request can be served against stale
        // entries.
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Returns the handler registered under that id in the SDK's step controller, or null if none
     * is registered.
     */
    private static IStepHandler step(int id) {
        return VelrarioSDK.ins().step.stepMap.get(id);
    }

    private static CustomDialog prompt() {
        // The dialog is posted asynchronously, so pump() polls until a CustomDialog is both latest
        // and showing.
        pump(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        // Checked again because pump may give up; the result is then null instead of a stale or
        // hidden dialog.
        return d instanceof CustomDialog && d.isShowing() ? (CustomDialog) d : null;
    }

    /** version.vs records: name, version, MD5 of the bytes, repeated */
    private static byte[] versionVs(String... recs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Records come in triples, so the argument count must be a multiple of 3 or recs[i + 2]
        // throws.
        for (int i = 0; i < recs.length; i += 3) {
            for (String s : new String[]{recs[i], recs[i + 1]}) {
                // One length byte, then the text. write(int) keeps only the low 8 bits, and
                // s.length() counts chars, so this matches the byte count only for ASCII names
                // under 256. Example: "c.js" gives 4 followed by c.js.
                out.write(s.length());
                out.writeBytes(s.getBytes(StandardCharsets.UTF_8));
            }
            // The MD5 has no length prefix; the reader relies on its fixed 32 hex characters.
            out.writeBytes(recs[i + 2].getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private static String md5(String s) {
        // Same hex form as the fMd5 field that the version parser fills, so results compare
        // directly.
        return MyMD5Util.getFileMD5(s.getBytes(StandardCharsets.UTF_8));
    }

    private static WebResourceResponse intercept(WebViewClient client, String url) {
        // A bare GET with no headers, not for the main frame, aimed at the game's WebView, which
        // is all the interceptor reads here.
        return client.shouldInterceptRequest(VelrarioSDK.ins().gameController.getWebView(), new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
    }

    private static String body(WebResourceResponse r) throws Exception {
        // Reads the whole response stream. r must not be null, so tests call this only where the
        // interceptor serves the resource.
        return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    // ---- resource step

    @Test
    public void resourceStepWithoutLocalCacheEndsAtOnce() {
        setting("GAME_LOCAL_CACHE", "0");
        setting("QUEUE_START", "5,6");
        launch();
        // Checked without pump: with the cache off, the step finishes inside launch() and never
        // creates the core folder.
        assertEquals(2, step(Step.STEP_RESOURCE).getState());
        assertFalse(new File(ResPath.getCoreResourcePath()).exists());
        // OBB size 0: that step ended at once too, without a prompt
        assertEquals(2, step(Step.STEP_OBB).getState());
        assertFalse(ShadowDialog.getLatestDialog() instanceof CustomDialog);
    }

    @Test
    public void resourceStepCopiesBundledCoreFilesWithProgress() throws Exception {
        setting("GAME_LOCAL_CACHE", "1");
        setting("QUEUE_START", "6");
        launch();
        // Copying runs off the main thread, so the test waits for state 2 (finished).
        assertTrue(pump(() -> step(Step.STEP_RESOURCE).getState() == 2));
        byte[] copied = FileUtils.readFile(ResPath.getCoreResourceFilePath(CORE));
        assertArrayEquals(ctx.getAssets().open("coreRes/" + CORE).readAllBytes(), copied);
        assertEquals(100, VelrarioSDK.ins().base.updateProgress.getProgress());
        // The local version comes from the bundled version list, which gives core/test.txt version
        // 1.
        assertEquals(1, MyResourceHelper.getLocalResStruct("core/test.txt").localVersion);
    }

    // ---- request interception

    @Test
    public void interceptionServesCachedBundledObbAndNetworkResources() throws Exception {
        // The trailing slash matters: the interceptor strips this prefix to get the resource path.
        final String cdn = server.url("/cdn/").toString();
        // Four cases. core/test.txt is bundled. net/a.txt at version 2 exists only on the server.
        // bad/b.txt is listed with the MD5 of other bytes than those later planted. obb/c.txt
        // lives in the OBB.
        final byte[] cdnVs = versionVs("core/test.txt", "1", "bcea184da1342da2c9f99a65e8b26d9c",
                "net/a.txt", "2", md5("network A"), "bad/b.txt", "1", md5("good B"), "obb/c.txt", "1", md5("obb C"));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // Only version.vs and net/a.txt?v=2 are served; every other path gets 404, so no
                // wrong content can be returned by accident.
                if (r.getPath().equals("/cdn/res/version.vs")) return new MockResponse().setBody(new Buffer().write(cdnVs));
                if (r.getPath().equals("/cdn/net/a.txt?v=2")) return new MockResponse().setBody("network A");
                return new MockResponse().setResponseCode(404);
            }
        });
        // a valid main OBB holding obb/c.txt
        File obb = new File(ObbUtils.getSaveFilePath(), "main.1." + ctx.getPackageName() + ".obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            // Entries are named by the MD5 of path plus version query, the same key used for files
            // in the save folder.
            zip.putNextEntry(new ZipEntry(MyMD5Util.getStrMD5("obb/c.txt?v=1")));
            zip.write("obb C".getBytes(StandardCharsets.UTF_8));
        }
        VelrarioConfig.mainObbVer = 1;
        // The exact archive length, since the OBB counts as delivered only at its exact size.
        VelrarioConfig.mainObbSize = obb.length();
        setting("GAME_LOCAL_CACHE", "1");
        setting("PLAT_LOADING", "res/loading.txt");
        setting("QUEUE_START", "5,6,9");
        launch();
        assertTrue(pump(() -> VelrarioSDK.ins().gameController.getWebView() != null));
        // the OBB was present with its size: no prompt
        assertFalse(ShadowDialog.getLatestDialog() instanceof CustomDialog);
        assertTrue(VelrarioConfig.isObbValid);
        WebViewClient client = shadowOf(VelrarioSDK.ins().gameController.getWebView()).getWebViewClient();
        // the first script names the CDN, which gives the CDN version.vs, and hides the loading screen
        assertNull(intercept(client, cdn + "js/web.js"));
        assertEquals(cdn, VelrarioConfig.cdnUrl);
        assertEquals("/cdn/res/version.vs", server.takeRequest().getPath());
        // Runs the posted main-thread work that hides the loading background.
        idle();
        assertEquals(View.INVISIBLE, VelrarioSDK.ins().base.bgImage.getVisibility());
        // Baseline for the request count, so each later assertion measures only network fetches
        // made by the interceptor.
        int requests = server.getRequestCount();

        // Served locally although the server would answer 404 for this path.
        assertEquals("loading", body(intercept(client, cdn + "res/loading.txt")).trim());
        // JSON and an uncached script are not intercepted; the WebView fetches them itself.
        assertNull(intercept(client, cdn + "api/list.json"));
        assertNull(intercept(client, cdn + "js/main.js?v=3"));
        assertEquals("core resource", body(intercept(client, cdn + "core/test.txt?v=1")).trim());
        assertEquals("obb C", body(intercept(client, cdn + "obb/c.txt?v=1")));
        // Plants bytes whose MD5 differs from the one in version.vs.
        FileUtils.writeFile(ResPath.getSaveFolderPath(), MyMD5Util.getStrMD5("bad/b.txt?v=1"), "evil B".getBytes());
        // The planted file fails the MD5 check and is not served.
        assertNull(intercept(client, cdn + "bad/b.txt?v=1"));
        // Across these six calls exactly one request reached the server.
        assertEquals(requests + 1, server.getRequestCount());

        // from the network, then from disk
        assertEquals("network A", body(intercept(client, cdn + "net/a.txt?v=2")));
        // The version is recorded asynchronously after the download, so the test waits; the
        // database row is then checked separately.
        assertTrue(pump(() -> MyResourceHelper.curResMap.get("net/a.txt").localVersion == 2));
        Map<String, ResStruct> rows = new HashMap<>();
        new DatabaseManager().initCurResMap(rows);
        assertEquals(2, rows.get("net/a.txt").localVersion);
        assertEquals("network A", body(intercept(client, cdn + "net/a.txt?v=2")));
        // The repeated request adds no fetch: the second answer came from disk.
        assertEquals(requests + 2, server.getRequestCount());


        // The cache option is read on each request, so turning it off stops even bundled resources
        // from being served.
        setting("GAME_LOCAL_CACHE", "0");
        assertNull(intercept(client, cdn + "core/test.txt?v=1"));
        assertNull(intercept(client, cdn + "res/loading.txt"));
    }

    // ---- OBB step

    private static void configureObb(MockWebServer server, long size) {
        // Version 7 with a server URL, and a queue holding only the OBB step.
        VelrarioConfig.mainObbVer = 7;
        VelrarioConfig.mainObbSize = size;
        VelrarioConfig.mainObbUrl = server.url("/main.obb").toString();
        setting("QUEUE_START", "5");
    }

    @Test
    public void missingObbIsOfferedByItsSizeAndDownloaded() {
        // 2,097,157 bytes, which the prompt shows as 2MB.
        byte[] obb = new byte[2 * 1024 * 1024 + 5];
        server.enqueue(new MockResponse().setBody(new Buffer().write(obb)));
        configureObb(server, obb.length);
        launch();
        CustomDialog prompt = prompt();
        assertNotNull(prompt);
        assertTrue(((TextView) prompt.findViewById(com.velrario.jxsdk.R.id.message)).getText().toString().contains("2MB"));
        // Accepting starts the download from the queued response.
        prompt.findViewById(com.velrario.jxsdk.R.id.positiveTextView).performClick();
        assertTrue(pump(() -> step(Step.STEP_OBB).getState() == 2));
        assertEquals(100, VelrarioSDK.ins().base.updateProgress.getProgress());
        assertEquals(obb.length, new File(ObbUtils.getSaveFilePath(), "main.7." + ctx.getPackageName() + ".obb").length());
        // Clearing the flag first shows that the delivery check itself sets it again, not the
        // download.
        VelrarioConfig.isMainObbValied = false;
        assertTrue(ObbUtils.expansionFilesDelivered());
        assertTrue(VelrarioConfig.isMainObbValied);
    }

    @Test
    public void obbPromptRefusedThreeTimesAsksToExit() {
        // Nothing is enqueued on the server; the zero request count at the end shows no download
        // began.
        configureObb(server, 3 * 1024 * 1024);
        launch();
        CustomDialog first = prompt();
        first.findViewById(com.velrario.jxsdk.R.id.negativeTextView).performClick();
        CustomDialog second = prompt();
        assertNotNull(second);
        // Each refusal brings a new dialog instance, not the same one reshown.
        assertNotSame(first, second);
        second.findViewById(com.velrario.jxsdk.R.id.negativeTextView).performClick();
        // The third refusal replaces the prompt with the exit question.
        prompt().findViewById(com.velrario.jxsdk.R.id.negativeTextView).performClick();
        assertTrue(pump(() -> latestAlert() != null && latestAlert().isShowing()));
        assertEquals(activity.getString(com.velrario.jxsdk.R.string.apk_exit_msg),
                ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
        // The step stays at 1 (running) because it never finished.
        assertEquals(1, step(Step.STEP_OBB).getState());
        assertEquals(0, server.getRequestCount());
    }

    // ---- rules

    @Test
    public void versionVsParsing() {
        // The second record has the version "x", which is not a number.
        byte[] vs = versionVs("a/b.png", "5", md5("A"), "c.js", "x", md5("C"), "d.txt", "7", md5("D"));
        byte[] truncated = new byte[vs.length + 3];
        System.arraycopy(vs, 0, truncated, 0, vs.length);
        // A length byte of 9 followed by only two zero bytes, so the name cannot be read in full.
        truncated[vs.length] = 9; // a name longer than what is left
        // The last argument chooses the field: 1 fills cdnVersion, 0 fills localVersion, as the
        // asserts below show.
        Map<String, ResStruct> cdn = MyResourceHelper.parseVersionVSFromString(truncated, new HashMap<>(), 1);
        assertEquals(2, cdn.size()); // the bad version and the truncated tail are skipped
        assertEquals(5, cdn.get("a/b.png").cdnVersion);
        assertEquals(md5("A"), cdn.get("a/b.png").fMd5);
        assertEquals(7, cdn.get("d.txt").cdnVersion);
        assertEquals(0, cdn.get("d.txt").localVersion);
        Map<String, ResStruct> local = MyResourceHelper.parseVersionVSFromString(vs, new HashMap<>(), 0);
        assertEquals(5, local.get("a/b.png").localVersion);
        assertEquals(0, local.get("a/b.png").cdnVersion);
        // Maps the MD5-named asset back to its resource path after parsing.
        assertEquals("a/b.png", MyResourceHelper.getCoreAssetsResName(MyMD5Util.getStrMD5("a/b.png")));
        // Empty input gives null, not an empty map.
        assertNull(MyResourceHelper.parseVersionVSFromString(new byte[0], new HashMap<>(), 1));
    }

    @Test
    public void resNeedsDownloadUnlessBundledVersionIsTheCdnOne() {
        // Arguments are name, local version, CDN version and MD5, as the database test confirms.
        MyResourceHelper.localResMap.put("x", new ResStruct("x", 3, 0, ""));
        assertTrue(MyResourceHelper.isResNeedDownload("x")); // not on the CDN list
        MyResourceHelper.curResMap.put("y", new ResStruct("y", 0, 3, ""));
        assertTrue(MyResourceHelper.isResNeedDownload("y")); // not bundled
        MyResourceHelper.curResMap.put("x", new ResStruct("x", 0, 3, ""));
        // Bundled version 3 equals the CDN's 3: no download.
        assertFalse(MyResourceHelper.isResNeedDownload("x"));
        MyResourceHelper.curResMap.get("x").cdnVersion = 4;
        assertTrue(MyResourceHelper.isResNeedDownload("x"));
        MyResourceHelper.localResMap.get("x").localVersion = 0;
        MyResourceHelper.curResMap.get("x").cdnVersion = 0;
        // Equal versions of 0 still need a download, so version 0 never counts as bundled.
        assertTrue(MyResourceHelper.isResNeedDownload("x"));
    }

    @Test
    public void pureResUrlStripsCdnAndVersion() {
        VelrarioConfig.cdnUrl = "http://cdn.test/g/";
        // A ?v= query supplies the version, and the CDN prefix is removed from the path.
        assertArrayEquals(new String[]{"img/a.png", "12"}, MyResourceHelper.getPureResUrl("http://cdn.test/g/img/a.png?v=12"));
        // An @ suffix before the extension is taken as the version and removed from the name.
        assertArrayEquals(new String[]{"img/a.png", "3f2a"}, MyResourceHelper.getPureResUrl("http://cdn.test/g/img/a@3f2a.png"));
        // Without a version the result is "0".
        assertArrayEquals(new String[]{"img/a.png", "0"}, MyResourceHelper.getPureResUrl("http://cdn.test/g/img/a.png"));
        // A URL outside the CDN is kept whole; only the version is split off.
        assertArrayEquals(new String[]{"http://other.test/x.png", "1"}, MyResourceHelper.getPureResUrl("http://other.test/x.png?v=1"));
        // Builds the path?v=version key whose MD5 names cached files.
        assertEquals("img/a.png?v=0", MyResourceHelper.getResVersionName("http://cdn.test/g/img/a.png"));
    }

    @Test
    public void databaseUpdatesTheRowOfAFilepathOrInsertsOne() {
        DatabaseManager db = new DatabaseManager();
        // The apostrophe tests quoting in the query; the third row repeats a path, so it must
        // update and not insert.
        for (Object[] row : new Object[][]{{"it's/a.png", 1}, {"b.png", 4}, {"it's/a.png", 2}}) {
            ContentValues cv = new ContentValues();
            cv.put("filepath", (String) row[0]);
            cv.put("curversion", (Integer) row[1]);
            db.updateOrInsert("FileInfos", (String) row[0], cv);
        }
        Map<String, ResStruct> map = new HashMap<>();
        map.put("it's/a.png", new ResStruct("it's/a.png", 0, 5, "m"));
        // Rows are merged into the given map. An existing entry keeps its cdnVersion and takes the
        // stored localVersion; new paths are added.
        db.initCurResMap(map);
        assertEquals(2, map.size());
        assertEquals(2, map.get("it's/a.png").localVersion);
        assertEquals(5, map.get("it's/a.png").cdnVersion);
        assertEquals(4, map.get("b.png").localVersion);
    }

    @Test
    public void obbCountsAsDeliveredOnlyWithItsExactSize() throws Exception {
        // Main version 3 of size 10 and patch version 4 of size 0; a patch size of 0 needs no
        // patch file.
        ObbUtils.initXAPKS(3, 10L, 4, 0L);
        File main = new File(ObbUtils.getSaveFilePath(), "main.3." + ctx.getPackageName() + ".obb");
        assertFalse(ObbUtils.expansionFilesDelivered());
        // 9 bytes against an expected 10: not delivered.
        FileUtils.writeFile(main.getParent(), main.getName(), new byte[9]);
        assertFalse(ObbUtils.expansionFilesDelivered());
        assertFalse(VelrarioConfig.isObbValid);
        FileUtils.writeFile(main.getParent(), main.getName(), new byte[10]);
        assertTrue(ObbUtils.expansionFilesDelivered());
        assertTrue(VelrarioConfig.isObbValid);
        ObbUtils.initXAPKS(3, 10L, 4, 5L); // the patch is missing
        assertFalse(ObbUtils.expansionFilesDelivered());
        // The main file alone is still marked valid while the patch flag stays false.
        assertTrue(VelrarioConfig.isMainObbValied);
        assertFalse(VelrarioConfig.isPatchObbValied);
        // The package in the file name now comes from this setting, so the existing main.3 file no
        // longer matches.
        setting("OBB_PACK_NAME", "com.other.pack"); // names the files
        ObbUtils.initXAPKS(3, 10L, 4, 0L);
        assertFalse(ObbUtils.expansionFilesDelivered());
    }

    @Test
    public void fileHelpersMakeSubfoldersAndReadMissingAsNull() throws Exception {
        String dir = ctx.getFilesDir().getPath();
        FileUtils.writeFile(dir + "/from/a", "b.txt", "B".getBytes());
        List<String> copied = new ArrayList<>();
        // Recurses into the subfolder and reports each destination file path through onProgress.
        FileUtils.copyFileFolder(ctx, dir + "/from", dir + "/to", new JxFileReadHandler<Object>() {
            public void onProgress(String s) { copied.add(s); }
            public void onComplete(Object o) { }
        });
        assertEquals(Arrays.asList(dir + "/to/a/b.txt"), copied);
        assertEquals("B", new String(FileUtils.readFile(dir + "/to/a/b.txt")));
        // A missing file reads as null rather than throwing.
        assertNull(FileUtils.readFile(dir + "/none.txt"));

        // an asset archive whose file lies in a folder with no entry of its own
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(inner)) {
            // No directory entry for sub/, so unZip must create the parent folder itself.
            zip.putNextEntry(new ZipEntry("sub/c.txt"));
            zip.write("C".getBytes(StandardCharsets.UTF_8));
        }
        File apk = new File(dir, "pack.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/pack.zip"));
            zip.write(inner.toByteArray());
        }
        // addAssetPath is not public API, so the AssetManager is built and filled by reflection to
        // read assets from this archive.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        // unZip reads assets through the SDK's context, so it is swapped for one returning the
        // custom AssetManager.
        VelrarioSDK.ins().base.context = new ContextWrapper(ctx) {
            @Override
            public AssetManager getAssets() { return assets; }
        };
        FileUtils.unZip("pack.zip", dir + "/unzipped", true);
        assertEquals("C", new String(FileUtils.readFile(dir + "/unzipped/sub/c.txt")));
    }
}
