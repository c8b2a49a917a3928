/*
 * Tests the core plugin through App.core(action, jsonArgs), whose answers are strings of the form
 * "OK <payload>" or "ERROR <message>". Payloads are read by cutting off the first three
 * characters. One WebApi server runs for the whole class, so tokens and server data carry over
 * between tests. Each test gets its own App and closes its page afterwards. Most tests log in
 * first, because the POI, attachment and database actions work on the logged-in user's database.
 * Sync then fills that database from the server's files.
 */
package de.velvalio.tablano.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import de.velvalio.tablano.App;
import de.velvalio.tablano.WebApi;
import de.velvalio.tablano.stubs.LocalWebServer;

@RunWith(RobolectricTestRunner.class)
public class CorePluginTest {
    /**
     * The server serves this file as attachment 501 of POI 1001, so tests compare its bytes and
     * SHA-1 with what the core answers.
     */
    static final String HYDRANT_PNG = "stubs/webapi/data/files/hydrant-1001.png";
    /**
     * Started once in startWebApi and closed once in stopWebApi, so every test in the class talks
     * to the same server and port.
     */
    static WebApi webApi;
    /**
     * JUnit builds a new test instance for each test method, so every test starts with its own
     * App.
     */
    final App app = new App();

    @BeforeClass
    public static void startWebApi() throws Exception {
        webApi = new WebApi();
    }

    @AfterClass
    public static void stopWebApi() throws Exception {
        webApi.close();
    }

    @After
    public void closeApp() {
        app.page.close();
    }

    /**
     * Sends the JSON array [server, "3", user, password]. The answer is "OK <token>" on success
     * and "ERROR Error login" otherwise.
     */
    String login(String server, String password) throws Exception {
        return app.core("login", new JSONArray().put(server).put("3").put("anna").put(password).toString());
    }

    /**
     * The assertion makes a failed login fail the test here instead of surfacing later as a
     * confusing sync error.
     */
    String loginAndSync() throws Exception {
        assertTrue(login(webApi.url(), "anna-secret").startsWith("OK "));
        return app.core("sync", "[]");
    }

    /**
     * The name is "P" followed by the id, so poi(-1) is named "P-1", which the sync and paging
     * tests look up. Negative ids are the ones getNewPoiId hands out for POIs not yet on the
     * server.
     */
    static String poi(int id) {
        return "[{\"server\": {\"id\": " + id + ", \"object_class\": \"Hydrant\", \"name\": \"P" + id
                + "\", \"timestamp\": \"2026-12-01T10:00:00.000Z\", \"attachments\": []}}]";
    }

    /**
     * copyApp copies the page assets into this folder, and sync unpacks templates under it.
     */
    File www() {
        return new File(app.page.activity().getFilesDir(), "www");
    }

    /**
     * Each byte becomes two uppercase hex digits, for example 0x0a becomes "0A". This is the form
     * the core uses in attachment URLs and metadata.
     */
    static String sha1(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    @Test
    public void loginOnlineAnswersTheServersToken() throws Exception {
        // A successful login answers "OK" followed by a 32-digit lowercase hex token.
        assertTrue(login(webApi.url(), "anna-secret").matches("OK [0-9a-f]{32}"));
        assertEquals("ERROR Error login", login(webApi.url(), "wrong"));
        // Form characters in the credentials are sent encoded
        assertTrue(app.core("login", new JSONArray().put(webApi.url()).put("3").put("carla").put("c&r+l=a 1").toString()).startsWith("OK "));
    }

    @Test
    public void loginOfflineTakesTheStoredCredentialsOnlyWithTheirPassword() throws Exception {
        // The first login stores the credentials, and its hash is read before the second login so
        // the two hashes can be compared.
        login(webApi.url(), "anna-secret");
        String hashedPassword = storedPasswordHash();
        String token = login(webApi.url(), "anna-secret");
        // Salted: each login stores another hash of the same password
        assertNotEquals(hashedPassword, storedPasswordHash());
        // Nothing answers on port 1 of the loopback address. Login must therefore answer from the
        // stored credentials: the earlier token for the right password and an error for any other.
        String unreachable = "http://127.0.0.1:1/";
        assertEquals(token, login(unreachable, "anna-secret"));
        assertEquals("ERROR Error login", login(unreachable, "wrong"));
    }

    String storedPasswordHash() throws Exception {
        // dbPath answers "OK <path>", and substring(3) leaves the path. Flag 0 opens the file
        // read-write, and the cursor reads the first row of passwd.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.core("dbPath", "[]").substring(3), null, 0);
        try (Cursor c = db.rawQuery("SELECT hashedPasswd FROM passwd", null)) {
            c.moveToNext();
            return c.getString(0);
        } finally {
            db.close();
        }
    }

    @Test
    public void logout() throws Exception {
        login(webApi.url(), "anna-secret");
        assertEquals("OK See you soon..", app.core("logout", "[]"));
        // A second logout while already logged out gives the same answer, so logout does not
        // depend on a session.
        assertEquals("OK See you soon..", app.core("logout", "[]"));
    }

    @Test
    public void logWritesThePagesMessage() throws Exception {
        assertEquals("OK OK", app.core("log", "[\"hello from the page\"]"));
        // The page's text is written to the Android log under the tag "Tablano", which ShadowLog
        // captures.
        assertTrue(ShadowLog.getLogsForTag("Tablano").stream().anyMatch(l -> l.msg.equals("hello from the page")));
    }

    @Test
    public void usageCountsTheDatabaseAndTheWwwCopy() throws Exception {
        login(webApi.url(), "anna-secret");
        app.core("copyApp", "[]");
        // usage answers a JSON object of byte sizes. The expected "www" figure here is the length
        // of index.html alone.
        JSONObject usage = new JSONObject(app.core("usage", "[]").substring(3));
        assertEquals(new File(app.core("dbPath", "[]").substring(3)).length(), usage.getLong("database"));
        assertEquals(new File(www(), "index.html").length(), usage.getLong("www"));
    }

    @Test
    public void cleanCashesDeletesServedAttachmentFilesAndDownloads() throws Exception {
        loginAndSync();
        // A third argument of 1 makes getAttachment answer a local file path instead of a URL
        // (compare getAttachmentServesOrPointsAtTheData).
        File served = new File(app.core("getAttachment", "[1001, 501, 1]").substring(3));
        // An empty template.zip in the cache folder, which cleanCashes must delete along with the
        // served attachment file.
        File download = new File(app.page.activity().getCacheDir(), "template.zip");
        // createNewFile returns true only if the file did not exist yet, so this also proves the
        // cache held no template.zip before.
        assertTrue(served.isFile() && download.createNewFile());
        assertEquals("OK OK", app.core("cleanCashes", "[]"));
        assertFalse(served.exists() || download.exists());
    }

    @Test
    public void nukeEmptiesTheUsersTablesAndTemplates() throws Exception {
        loginAndSync();
        // A local POI, so that nuke has something of the user's own to remove besides the synced
        // data.
        app.core("savePoi", poi(-1));
        assertEquals("OK OK", app.core("nuke", "[]"));
        assertEquals("OK 0", app.core("count", "[]"));
        assertEquals("OK []", app.core("getTemplates", "[]"));
        assertEquals("OK []", app.core("getDomains", "[]"));
        assertFalse(new File(www(), "templates").exists());
        // After nuke an offline login fails, so the stored credentials are gone too.
        assertEquals("ERROR Error login", login("http://127.0.0.1:1/", "anna-secret"));
    }

    @Test
    public void syncUploadsNewPoisWithAttachmentsAndDownloadsTheServers() throws Exception {
        login(webApi.url(), "anna-secret");
        app.core("savePoi", poi(-1));
        // The arguments are the POI id, a file URI, a caption, a MIME type, an object class and a
        // last, empty string, here attaching the photo to the local POI -1.
        app.core("createAttachment", "[-1, \"file://" + new File("stubs/webapi/front-view.png").getAbsolutePath()
                + "\", \"Front view\", \"image/png\", \"Hydrant\", \"\"]");
        String report = app.core("sync", "[]");
        // The count covers the uploaded POI as well as those the server sends. The whole answer is
        // the failure message.
        assertTrue(report, new JSONObject(report.substring(3)).getInt("numberOfPoisChanged") >= 4);
        // app.lines records what the core sends to the page. One line must report that local id -1
        // got a new server id, and another must carry the sync_done key.
        assertTrue(app.lines.stream().anyMatch(l -> l.contains("\"changedIds\"") && l.contains("{\"oldId\":\"-1\",\"newId\":\"")));
        assertTrue(app.lines.stream().anyMatch(l -> l.contains("key:'sync_done'")));

        // After sync every stored POI must have a positive server id. The one named "P-1" is the
        // uploaded one.
        JSONArray pois = new JSONArray(app.core("getPois", "[]").substring(3));
        JSONObject uploaded = null;
        for (int i = 0; i < pois.length(); i++) {
            JSONObject server = pois.getJSONObject(i).getJSONObject("server");
            assertTrue(server.getInt("id") > 0);
            if (server.getString("name").equals("P-1")) {
                uploaded = server;
            }
        }
        // If no POI named "P-1" came back, uploaded is still null and this line fails the test
        // with a NullPointerException.
        JSONObject attachment = uploaded.getJSONArray("attachments").getJSONObject(0);
        assertEquals("Front view", attachment.getString("caption"));
        assertEquals("OK", app.core("getAttachmentMetaData", "[" + attachment.getInt("id") + "]").substring(0, 2));
        // The old local id no longer exists once the POI has its server id.
        assertEquals("ERROR Not found", app.core("getPoiById", "[-1]"));
    }

    @Test
    public void syncErrorCodes() throws Exception {
        // A template the server cannot send: 3, and no template is stored
        Path data = Paths.get("stubs/webapi/data"), noTemplateFiles = Files.createTempDirectory("webapi-data");
        // Files.walk yields each directory before its contents, so Files.copy creates every folder
        // before the files go into it. Paths whose relative path begins with "templates" are
        // skipped.
        try (Stream<Path> paths = Files.walk(data)) {
            // The cast turns the stream's iterator method into an Iterable, so the stream can be
            // walked with for-each.
            for (Path path : (Iterable<Path>) paths::iterator) {
                if (!data.relativize(path).startsWith("templates")) {
                    Files.copy(path, noTemplateFiles.resolve(data.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // A second server on a free port serves the copy without templates, so the template
        // download fails.
        try (WebApi server = new WebApi(WebApi.freePort(), noTemplateFiles.toString())) {
            login(server.url(), "anna-secret");
            // Besides error code 3, getTemplates must stay empty, so a failed template download
            // stores nothing.
            assertEquals(3, errorCode(app.core("sync", "[]")));
            assertEquals("OK []", app.core("getTemplates", "[]"));
        }
        // A restarted server no longer knows the token, and refuses the POI download: 4
        WebApi first = new WebApi();
        login(first.url(), "anna-secret");
        first.close();
        // Reusing first.port keeps the server URL stored at login valid, while the token the login
        // got is unknown to the new server.
        try (WebApi restarted = new WebApi(first.port)) {
            // It refuses an attachment too, which stays for the next sync: 1
            app.core("createAttachment", "[-1, \"file://" + new File(HYDRANT_PNG).getAbsolutePath()
                    + "\", \"Front view\", \"image/png\", \"Hydrant\", \"\"]");
            // The attachment upload is refused before the POI download, giving code 1, and the
            // attachment must still exist afterwards so that a later sync can retry it.
            assertEquals(1, errorCode(app.core("sync", "[]")));
            assertEquals("OK", app.core("getAttachmentMetaData", "[-1]").substring(0, 2));
            // With the pending attachment gone, the next sync reaches the POI download, which the
            // server refuses with code 4.
            app.core("deleteAttachment", "[-1, -1]");
            assertEquals(4, errorCode(app.core("sync", "[]")));
            // A POI the server does not know is refused: 8
            login(restarted.url(), "anna-secret");
            // A positive id marks a POI as one the server should already have. The server does not
            // know 99999, so the sync answers code 8.
            app.core("savePoi", poi(99999));
            assertEquals(8, errorCode(app.core("sync", "[]")));
        }
        // No network: 10
        ConnectivityManager connectivity = (ConnectivityManager) app.page.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, sync answers code 10.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(10, errorCode(app.core("sync", "[]")));
    }

    static int errorCode(String answer) throws Exception {
        assertTrue(answer, answer.startsWith("ERROR "));
        // The error answer is "ERROR " followed by a JSON object, and substring(6) cuts off that
        // prefix.
        return new JSONObject(answer.substring(6)).getInt("errorCode");
    }

    @Test
    public void dbPathIsTheUsersDatabase() throws Exception {
        login(webApi.url(), "anna-secret");
        // The database file is named after the uppercase MD5 hex of the user name, so each user
        // gets a separate database.
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest("anna".getBytes())) {
            md5.append(String.format("%02X", b));
        }
        assertTrue(app.core("dbPath", "[]").endsWith("/databases/tablano-" + md5));
    }

    @Test
    public void wwwPath() throws Exception {
        // wwwPath answers without a login.
        assertEquals("OK " + www(), app.core("wwwPath", "[]"));
    }

    @Test
    public void copyAppCopiesTheAssetsWww() throws Exception {
        // copyApp answers the same path as wwwPath, and the copied index.html must match the asset
        // byte for byte.
        assertEquals("OK " + www(), app.core("copyApp", "[]"));
        try (InputStream asset = app.page.activity().getAssets().open("www/index.html")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(www(), "index.html").toPath()));
        }
    }

    @Test
    public void countAndSavePoi() throws Exception {
        login(webApi.url(), "anna-secret");
        assertEquals("OK 0", app.core("count", "[]"));
        // savePoi answers "OK Ok" with a lowercase k, unlike most other actions.
        assertEquals("OK Ok", app.core("savePoi", poi(-1)));
        assertEquals("OK 1", app.core("count", "[]"));
    }

    @Test
    public void getPoisPages() throws Exception {
        login(webApi.url(), "anna-secret");
        // Saves five POIs with ids -1 down to -5, named P-1 to P-5.
        for (int id = -1; id >= -5; id--) {
            app.core("savePoi", poi(id));
        }
        assertEquals(5, new JSONArray(app.core("getPois", "[]").substring(3)).length());
        // The arguments are [page, page size]. Pages 0, 1 and 2 of size 2 hold 2, 2 and 1 POIs,
        // and together they must list all five names in saving order with none repeated.
        JSONArray first = new JSONArray(app.core("getPois", "[0, 2]").substring(3));
        JSONArray second = new JSONArray(app.core("getPois", "[1, 2]").substring(3));
        JSONArray third = new JSONArray(app.core("getPois", "[2, 2]").substring(3));
        assertEquals("P-1 P-2 P-3 P-4 P-5", names(first) + " " + names(second) + " " + names(third));
    }

    /**
     * Joins the POIs' names with single spaces, for example "P-1 P-2".
     */
    static String names(JSONArray pois) throws Exception {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < pois.length(); i++) {
            names.append(i > 0 ? " " : "").append(pois.getJSONObject(i).getJSONObject("server").getString("name"));
        }
        return names.toString();
    }

    @Test
    public void getPoiById() throws Exception {
        login(webApi.url(), "anna-secret");
        app.core("savePoi", poi(-1));
        // getPoiById answers the stored object in JSONObject.toString form, so the expected value
        // is the input reparsed the same way.
        assertEquals(new JSONArray(poi(-1)).getJSONObject(0).toString(), app.core("getPoiById", "[-1]").substring(3));
        assertEquals("ERROR Not found", app.core("getPoiById", "[-2]"));
    }

    @Test
    public void savePoiAttachmentsReplacesTheAttachmentsOnly() throws Exception {
        login(webApi.url(), "anna-secret");
        app.core("savePoi", poi(-1));
        // The update carries a new timestamp and one attachment. Only the attachment list may
        // change; the timestamp stays as saved.
        assertEquals("OK Ok", app.core("savePoiAttachments",
                "[{\"server\": {\"id\": -1, \"timestamp\": \"2030-01-01T00:00:00.000Z\", \"attachments\": [{\"id\": 7}]}}]"));
        JSONObject server = new JSONObject(app.core("getPoiById", "[-1]").substring(3)).getJSONObject("server");
        assertEquals("[{\"id\":7}]", server.getJSONArray("attachments").toString());
        assertEquals("2026-12-01T10:00:00.000Z", server.getString("timestamp"));
    }

    @Test
    public void getNewPoiIdStaysBelowLocalIds() throws Exception {
        loginAndSync();
        // After sync no local POI exists, so the first new id is -1. With -1 and -5 stored, the
        // answer is -6, one below the lowest id.
        assertEquals("OK -1", app.core("getNewPoiId", "[]"));
        app.core("savePoi", poi(-1));
        app.core("savePoi", poi(-5));
        assertEquals("OK -6", app.core("getNewPoiId", "[]"));
    }

    @Test
    public void deletePoi() throws Exception {
        login(webApi.url(), "anna-secret");
        app.core("savePoi", poi(-1));
        assertEquals("OK POI deleted", app.core("deletePoi", "[-1]"));
        assertEquals("ERROR Not found", app.core("getPoiById", "[-1]"));
    }

    @Test
    public void getDomainsAfterSync() throws Exception {
        login(webApi.url(), "anna-secret");
        // Before a sync no domains are stored. Afterwards they must equal the server's
        // domains.json, with both sides normalised through JSONArray.
        assertEquals("OK []", app.core("getDomains", "[]"));
        app.core("sync", "[]");
        assertEquals(new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/webapi/data/domains.json")))).toString(),
                app.core("getDomains", "[]").substring(3));
    }

    @Test
    public void getTemplatesAfterSyncWithTheTemplateUnpacked() throws Exception {
        loginAndSync();
        JSONArray templates = new JSONArray(app.core("getTemplates", "[]").substring(3));
        assertEquals("hydrant", templates.getJSONObject(0).getString("id"));
        // Sync unpacks the "hydrant" template into www/templates/hydrant.
        assertTrue(new File(www(), "templates/hydrant/template.json").isFile());
    }

    @Test
    public void getAttachmentServesOrPointsAtTheData() throws Exception {
        loginAndSync();
        byte[] png = Files.readAllBytes(Paths.get(HYDRANT_PNG));
        String url = app.core("getAttachment", "[1001, 501]").substring(3);
        // Without the third argument the answer is a localhost:9000 URL under attachments/, named
        // by the file's uppercase SHA-1 and its extension. A LocalWebServer rooted at the www
        // folder serves it.
        assertEquals("http://localhost:9000/attachments/" + sha1(png) + ".png", url);
        LocalWebServer webServer = new LocalWebServer(www());
        try (InputStream served = new URL(url).openStream()) {
            assertArrayEquals(png, served.readAllBytes());
        } finally {
            // The server is stopped in finally, so its port is freed even if the read fails.
            webServer.stop();
        }
        assertArrayEquals(png, Files.readAllBytes(Paths.get(app.core("getAttachment", "[1001, 501, 1]").substring(3))));

        // Not downloaded yet: the remote URL
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.core("dbPath", "[]").substring(3), null, 0);
        // Marks every attachment as not downloaded. getAttachment then answers the server's File
        // URL for id 501 instead of a local copy.
        db.execSQL("UPDATE attachments SET downloadComplete = 0");
        db.close();
        assertEquals("OK " + webApi.url() + "gotolistenapi/File/501", app.core("getAttachment", "[1001, 501]"));
    }

    @Test
    public void getAttachmentAsBase64() throws Exception {
        loginAndSync();
        // The answer is a JSON object holding the MIME type and the file bytes in Base64.
        JSONObject json = new JSONObject(app.core("getAttachmentAsBase64", "[1001, 501]").substring(3));
        assertEquals("image/png", json.getString("mimeType"));
        assertArrayEquals(Files.readAllBytes(Paths.get(HYDRANT_PNG)), Base64.getDecoder().decode(json.getString("data")));
    }

    @Test
    public void getAttachmentMetaData() throws Exception {
        loginAndSync();
        String sha1 = sha1(Files.readAllBytes(Paths.get(HYDRANT_PNG)));
        // org.json writes "/" as "\/", so the expected MIME type reads image\/png.
        assertEquals("OK {\"sha1\":\"" + sha1 + "\",\"fileName\":\"hydrant-1001.png\",\"mimeType\":\"image\\/png\"}",
                app.core("getAttachmentMetaData", "[501]"));
    }

    @Test
    public void createAttachmentFromAFileUri() throws Exception {
        login(webApi.url(), "anna-secret");
        File photo = new File("stubs/webapi/front-view.png");
        // The "?x=1" query on the URI must not stop the file from being read. The answer holds the
        // attachment id, the SHA-1 and the byte size.
        JSONObject json = new JSONObject(app.core("createAttachment", "[-1, \"file://" + photo.getAbsolutePath()
                + "?x=1\", \"Front view\", \"image/png\", \"Hydrant\", \"r1\"]").substring(3));
        assertEquals(-1, json.getInt("aId"));
        assertEquals(sha1(Files.readAllBytes(photo.toPath())), json.getString("sha1"));
        assertEquals(photo.length(), json.getLong("size"));
        assertEquals("OK", app.core("getAttachmentMetaData", "[-1]").substring(0, 2));
        // A URI pointing at no file gives an error answer instead of an attachment.
        assertEquals("ERROR Could not create attachment", app.core("createAttachment",
                "[-1, \"file:///no/such/photo.png\", \"Front view\", \"image/png\", \"Hydrant\", \"\"]"));
    }

    @Test
    public void deleteAttachment() throws Exception {
        login(webApi.url(), "anna-secret");
        app.core("createAttachment", "[-1, \"file://" + new File(HYDRANT_PNG).getAbsolutePath()
                + "\", \"Front view\", \"image/png\", \"Hydrant\", \"\"]");
        assertEquals("OK Attachment deleted", app.core("deleteAttachment", "[-1, -1]"));
        assertEquals("ERROR Not found", app.core("getAttachmentMetaData", "[-1]"));
    }

    @Test
    public void templateZipEntriesOutsideTheTargetFolderAreSkipped() throws Exception {
        // A zip with one entry that climbs out of the target folder through ".." and one entry
        // that stays inside it.
        File zip = File.createTempFile("template", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"../outside.txt", "sub/inside.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        File target = new File(zip.getParentFile(), "template-target");
        // unpackZip is private, so reflection makes it callable.
        Method unpackZip = Synchronizer2.class.getDeclaredMethod("unpackZip", File.class, File.class);
        unpackZip.setAccessible(true);
        // unpackZip runs on a Synchronizer2 built with four nulls and still reports true. Only the
        // inside entry is written, and nothing appears beside the zip.
        assertEquals(true, unpackZip.invoke(new Synchronizer2(null, null, null, null), zip, target));
        assertTrue(new File(target, "sub/inside.txt").isFile());
        assertFalse(new File(zip.getParentFile(), "outside.txt").exists());
    }
}
