/*
 * Bridges JavaScript calls from a Cordova web view to native storage and networking. execute
 * dispatches each action name to a handler, and each handler works on a per-user SQLite database,
 * on the app's files directory, or on the server through one shared OkHttp client. Most handlers
 * depend on login having run first: login stores the server, user, password and timeout, rebuilds
 * the client with the new timeouts, and opens the database those handlers query. logout closes
 * that database and clears the state. An interceptor adds the current bearer token and a
 * User-Agent to every request sent through the client, including the requests of the synchronizer
 * that sync starts on a background thread. Large values, such as the domain JSON and attachment
 * blobs, are read in SQLite substr chunks. Each successful online login stores a salted PBKDF2
 * hash together with the token, so that a failed network request can fall back to an offline
 * check.
 */
package de.velvalio.tablano.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorePlugin extends CordovaPlugin {
    private final static String TAG = "Tablano";

    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    public static final MediaType PLAIN = MediaType.get("text/plain; charset=utf-8");

    /**
     * Null until login opens the user's database, and null again after logout. The handlers that
     * query it expect a login to have run first.
     */
    private SQLiteDatabase mDB;

    private OkHttpClient mHttp;

    /**
     * Read by the interceptor on every request. It starts empty, so requests sent before any login
     * carry 'Bearer ' with nothing after it. logout sets it to null.
     */
    private String mToken = "";
    private String mUserName;
    private String mPassword;
    /**
     * login puts this value directly in front of the token path with no separator, so the server
     * string given to login has to end with a slash. It is null after logout.
     */
    private String mServer = "";

    /**
     * Read and write timeout in minutes. The default only shapes the client built in initialize;
     * login parses a new value and rebuilds the client with it.
     */
    private int mTimeout = 3; // 3 Minutes default

    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Create instance of HTTP client:
        mHttp = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(mTimeout, TimeUnit.MINUTES)
            .writeTimeout(mTimeout, TimeUnit.MINUTES)
            .addInterceptor(chain -> {
                // The interceptor runs for each request and calls getToken() at that moment, not
                // when the client is built. A token set by login or offline login therefore
                // applies to every later call through mHttp and through clients derived from it
                // with newBuilder.
                Request request = chain.request();
                Request newRequest = request.newBuilder()
              .addHeader("Authorization", "Bearer " + getToken())
              .addHeader("User-Agent", createUserAgentString())
                    .build();
                return chain.proceed(newRequest);
            })
            .build();
    }

    /**
     * Builds a slash-separated string of app name, version name, version code, OS name, OS release
     * and device model. Any exception, such as the package lookup failing, falls back to a fixed
     * string with 'unknown' in each variable field, so requests still get a header.
     */
    private String createUserAgentString() {
        try {
            // User-Agent = App-Name/app-version-name/app-version-code/OS/os-version/os-model
            Context context = this.cordova.getContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            String appVersionName = pInfo.versionName;
            int appVersionCode = pInfo.versionCode;
            // All whitespace is removed so the model stays a single field; a model 'AB 12' becomes
            // 'AB12'.
            String osModel = Build.MODEL.replaceAll("\\s", "");

            return "Tablano/" + appVersionName + "/" + appVersionCode + "/Android/" + Build.VERSION.RELEASE + "/" + osModel;
        } catch (Exception e) {
            FbHelper.w(TAG, "Could not create user agent string", e);
            return "Tablano/unknown/unknown/Android/unknown/unknown";
        }
    }

    /**
     * Executes the request.
     *
     * @param action The action to execute.
     * @param args JSONArry of arguments for the plugin.
     * @param callbackContext The callback context from which we were invoked.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        FbHelper.i(TAG, "Native method call. Action: " + action);
        // Each matched case hands off to a handler and returns true. The handler reports success
        // or error through callbackContext itself, in some cases later from another thread. For an
        // unmatched action the method returns false, which Cordova treats as an invalid action.
        switch (action) {
            case "login":
                login(args, callbackContext);
                break;
            case "logout":
                logout(args, callbackContext);
                break;
            case "log":
                log(args, callbackContext);
                break;
            case "usage":
                usage(args, callbackContext);
                break;
            // This action string is what dispatches to cleanCaches. It has to equal the name the
            // JavaScript side sends, so renaming only one end breaks the call.
            case "cleanCashes":
                cleanCaches(args, callbackContext);
                break;
            case "nuke":
                nuke(args, callbackContext);
                break;
            case "sync":
                sync(args, callbackContext);
                break;
            case "dbPath":
                dbPath(args, callbackContext);
                break;
            case "wwwPath":
                wwwPath(args, callbackContext);
                break;
            case "copyApp":
                copyApp(args, callbackContext);
                break;
            case "count":
                count(args, callbackContext);
                break;
            case "getPois":
                getPois(args, callbackContext);
                break;
            case "getPoiById":
                getPoiById(args, callbackContext);
                break;
            case "savePoi":
                savePoi(args, callbackContext);
                break;
            case "savePoiAttachments":
                savePoiAttachments(args, callbackContext);
                break;
            case "getNewPoiId":
                getNewPoiId(args, callbackContext);
                break;
            case "deletePoi":
                deletePoi(args, callbackContext);
                break;
            case "getDomains":
                getDomains(args, callbackContext);
                break;
            case "getTemplates":
                getTemplates(args, callbackContext);
                break;
            case "getAttachment":
                getAttachment(args, callbackContext);
                break;
            case "getAttachmentAsBase64":
                getAttachmentAsBase64(args, callbackContext);
                break;
            case "getAttachmentMetaData":
                getAttachmentMetaData(args, callbackContext);
                break;
            case "createAttachment":
                createAttachment(args, callbackContext);
                break;
            case "deleteAttachment":
                deleteAttachment(args, callbackContext);
                break;
            default:
                FbHelper.logAndRecordWarning("Unknown action: " + action);
                return false;
        }

        return true;
    }

    /**
     * Calls window.tablanocore.notify in the web view with msg spliced in as the argument
     * expression, so msg must already be a valid JavaScript expression, like the object literals
     * built by error and info. The call is posted to the main looper because the WebView may only
     * be driven from the UI thread, while this method can be called from any thread.
     */
    void notifyJavascript(final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The typeof guard makes the call a no-op when the page has not defined the notify
                // handler, instead of raising a script error.
                String fullScript = "if (typeof window.tablanocore.notify === 'function') window.tablanocore.notify(" + msg + ");";
                webView.loadUrl("javascript:" + fullScript);
            }
        });
    }

    private void error(String message, String domain) {
        // For message 'X' and domain 'Y' this sends the literal { error:'X', domain:'Y' }; both
        // values go in verbatim between single quotes.
        notifyJavascript(String.format("{ error:'%s', domain:'%s' }", message, domain));
    }

    private void info(String message, String domain) {
        notifyJavascript(String.format("{ info:'%s', domain:'%s' }", message, domain));
    }

    private void log(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        FbHelper.i(TAG, args.getString(0));
        callbackContext.success();
    }

    /**
     * Reports two byte counts: the length of the database file and the summed size of all files
     * under the www copy. It needs an open database, since getPath() is called on mDB.
     */
    private void usage(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("database", new File(mDB.getPath()).length());
        json.put("www", sizeOf(new File(getWwwRoot())));
        callbackContext.success(json);
    }

    /**
     * Both targets go through delete, which does not throw for missing paths, so this also
     * succeeds when nothing is cached.
     */
    private void cleanCaches(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        FbHelper.i(TAG, "Clean caches");
        // Attachment files written for serving, and the template download of a sync
        delete(getAttachmentsTempRoot());
        delete(new File(this.cordova.getContext().getCacheDir(), "template.zip"));
        callbackContext.success();
    }

    /**
     * Empties the six listed tables in the open database, including the stored credentials in
     * passwd, then removes the templates directory. The database file and the in-memory login
     * state stay, so the session continues with empty data.
     */
    private void nuke(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        FbHelper.i(TAG, "Nuke all data of user " + mUserName);
        for (String table : new String[]{"pois", "templates", "attachments", "attachments_data", "domains", "passwd"}) {
            mDB.execSQL("DELETE FROM " + table);
        }
        delete(new File(getTemplatesRoot()));
        callbackContext.success();
    }

    /**
     * Recursive size. listFiles returns null for a plain file or a missing path, so those
     * contribute their length, which is zero when the path is missing. A directory contributes the
     * sum of its children, and an empty directory yields 0.
     */
    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    /**
     * Children are deleted first because File.delete only removes a directory once it is empty.
     * Failures are not reported; anything that cannot be deleted is left in place.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private void dbPath(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        FbHelper.i(TAG, "Get DB path");
        callbackContext.success(mDB.getPath());
    }

    private void wwwPath(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        FbHelper.i(TAG, "Get WWW path");
        callbackContext.success(getWwwRoot());
    }

    /**
     * Copies the bundled www asset tree into the app's files directory, the location getWwwRoot
     * points at, and answers with that path. Copy errors are logged per file and do not turn the
     * callback into an error.
     */
    private void copyApp(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        FbHelper.i(TAG, "Start copy application files");
        String rootPath = this.cordova.getContext().getFilesDir().getAbsolutePath();
        AssetManager assetManager = this.cordova.getContext().getAssets();
        copyFileOrDir(assetManager, "www", rootPath);
        FbHelper.i(TAG, "Done copy application files");
        callbackContext.success(getWwwRoot());
    }

    /**
     * Arguments are, in order: server, timeout in minutes as a string, user name and password.
     * State is updated and the user's database opened before the token request goes out, so both
     * network callbacks can use them.
     */
    private void login(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        mServer = args.getString(0);

        // Set timeout for HTTP client:
        mTimeout = Integer.parseInt(args.getString(1));

        mUserName = args.getString(2);
        mPassword = args.getString(3);

        FbHelper.setKey(FbHelper.Key.USER, mUserName);
        FbHelper.setKey(FbHelper.Key.SERVER, mServer);
        FbHelper.setKey(FbHelper.Key.TIMEOUT, mTimeout);

        FbHelper.i(TAG, "Login: Settings timeouts to " + mTimeout + " minutes");
        // newBuilder keeps the interceptor and connect timeout of the existing client and changes
        // only the read and write timeouts; '5' gives five minutes for each.
        mHttp = mHttp.newBuilder().readTimeout(mTimeout, TimeUnit.MINUTES).writeTimeout(mTimeout, TimeUnit.MINUTES).build();

        String url = mServer + "gotolistenapi/Token";
        // Password grant sent as a form string. Uri.encode escapes the user name and password so
        // characters like '&' or spaces cannot split fields; 'a b&c' becomes 'a%20b%26c'.
        String postData = "grant_type=password&client_id=&client_secret=&username=" + Uri.encode(mUserName) + "&password=" + Uri.encode(mPassword);

        FbHelper.d(TAG, "URL: " + url);

        // Open database for the user:
        openDbForUser(mUserName);

        RequestBody body = RequestBody.create(PLAIN, postData);
        Request request = new Request.Builder()
            .url(url)
            .post(body)
            .build();

        final CallbackContext cb = callbackContext;
        // enqueue returns at once. The callbacks run later on an OkHttp worker thread and complete
        // the Cordova callback from there.
        mHttp.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reached when no HTTP reply arrived, for example with no network or on a timeout.
                // The login is then accepted offline if passwd holds a matching hash, and the
                // token stored with it becomes the current token.
                FbHelper.w(TAG, "POST request to login failed", e);
                FbHelper.i(TAG, "Trying offline login for user: " + mUserName);
                String offlineToken = offlineLoginWithName(mUserName, mPassword);
                if (offlineToken != null) {
                    setToken(offlineToken);
                    cb.success(mToken);
                } else {
                    FbHelper.w(TAG, "No lokal token found for offline login");
                    cb.error("Error login");
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the whole body; the close that follows releases the response.
                    String body = response.body().string();
                    response.body().close();
                    FbHelper.d(TAG,"Login json received");
                    try {
                        JSONObject jBody = new JSONObject(body);
                        String token = jBody.getString("access_token");

                        FbHelper.d(TAG,"Login token received");
                        FbHelper.d(TAG,"DBPath is: ");

                        // Saves a freshly salted hash and the token before reporting success, so a
                        // later login without network can use them. A failure in this step is
                        // logged inside the method and does not stop the login.
                        storeCredentialsWithUser(mUserName, mPassword, token);

                        setToken(token);
                        cb.success(token);
                    } catch (JSONException e) {
                        FbHelper.w(TAG, "Login: Could not parse JSON", e);
                        cb.error("Error login");
                    }
                } else {
                    FbHelper.w(TAG, "We got a server reply but not successful");
                    FbHelper.w(TAG, "Not successfull: " + response);
                    // A reply that is not 2xx, such as one rejecting the credentials, goes through
                    // logout(). That closes the database opened above and clears server, user,
                    // password and token. No offline fallback is tried in this case.
                    response.close();
                    logout();
                    cb.error("Error login");
                }
            }
        });
    }

    /**
     * Returns the token stored for the user when the password matches, otherwise null. The first
     * query reads the stored hash to learn its format: 'salt:hash' rows get the password re-hashed
     * with that salt, and other rows are compared against a plain SHA-512 hex of the password.
     */
    private String offlineLoginWithName(String userName, String password) {
        String offlineToken = null;
        try {
            String hashedPassword = calcSha512(password.getBytes());
            // Stored as salt:hash (see storeCredentialsWithUser); rows of older versions hold the plain SHA-512
            Cursor cursorSalt = mDB.rawQuery("SELECT hashedPasswd FROM passwd WHERE user = ?", new String[]{userName});
            if (cursorSalt.moveToNext() && cursorSalt.getString(0).contains(":")) {
                // The part before ':' is the Base64 salt. hashPassword returns the same
                // 'salt:hash' shape, so the next query compares whole strings; with a wrong
                // password only the hash half differs and no row matches.
                hashedPassword = hashPassword(password, Base64.getDecoder().decode(cursorSalt.getString(0).split(":")[0]));
            }
            cursorSalt.close();
            // Check password and return token:
            Cursor cursorPasswd = mDB.rawQuery("SELECT token FROM passwd WHERE user = ? AND hashedPasswd = ?", new String[]{userName, hashedPassword});
            if (cursorPasswd.moveToNext()) {
                offlineToken = cursorPasswd.getString(0);
            }
            cursorPasswd.close();
        } catch (GeneralSecurityException e) {
            FbHelper.logAndRecordWarning("Could not check login offline", e); // This should not happen..
        }
        return offlineToken;
    }

    /**
     * Clears the login state and closes the database, then answers with a fixed farewell string.
     */
    private void logout(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        logout();
        FbHelper.i(TAG, "Logout");
        callbackContext.success("See you soon..");
    }

    /**
     * Also used after a rejected online login. From here on mDB is null, so handlers that query it
     * need a new login.
     */
    private void logout() {
        mServer = null;
        mUserName = null;
        mPassword = null;
        mToken = null;
        if (mDB != null) {
            mDB.close();
        }
        mDB = null;
    }

    private String getToken() {
        return mToken;
    }

    private void setToken(String token) {
        this.mToken = token;
    }

    /**
     * Runs the synchronizer on Cordova's thread pool so that its network and database work does
     * not block the thread execute is called on. This method answers cb only when a SyncException
     * is thrown; cb is also handed to Synchronizer2.
     */
    private void sync(final JSONArray args, final CallbackContext cb) throws JSONException {
        FbHelper.i(TAG, "############################# Starting Sync ###########################");

        cordova
            .getThreadPool()
            .execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The synchronizer gets the open database, the HTTP client with its
                            // token interceptor, and this plugin instance.
                            Synchronizer2 s = new Synchronizer2(cb, mDB, mHttp, CorePlugin.this);
                            try {
                                s.sync();
                            } catch (SyncException e) {
                                // We should only end here when Sync was real unsuccessful. Still try with errorCode:
                                FbHelper.logAndRecordWarning("Sync Failed", e);
                                // The error object holds the exception's numeric errorCode and its
                                // message. If building it fails, a fixed JSON string with
                                // errorCode 0 is sent instead.
                                JSONObject o = new JSONObject();
                                try {
                                    o.put("errorCode", e.errorCode);
                                    o.put("message", e.getMessage());
                                    cb.error(o);
                                } catch (JSONException ex) {
                                    FbHelper.logAndRecordWarning("Error creating error message. Should not happen.", ex);
                                    cb.error("{\"errorCode\":0}");
                                }
                            }
                        }
                    }
            );
    }

    /**
     * COUNT(*) returns exactly one row even for an empty table, so moveToFirst and getInt(0) need
     * no check; an empty table answers 0.
     */
    private void count(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Execute SQL statement to fetch all rows.
        Cursor c = mDB.rawQuery("SELECT COUNT(*) FROM pois", null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();

        callbackContext.success(count);
    }

    private void getPois(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Pages are zero-based: page 2 with limit 50 gives LIMIT 50 OFFSET 100. With no arguments
        // the limit is Integer.MAX_VALUE and the offset 0, which returns all rows. The long cast
        // keeps page * limit from overflowing int before it is turned into text.
        int page = args.optInt(0, 0);
        int limit = args.optInt(1, Integer.MAX_VALUE);
        JSONArray data = new JSONArray();

        // Execute SQL statement to fetch all rows.
        Cursor c = mDB.rawQuery("SELECT value FROM pois LIMIT ? OFFSET ?", new String[]{String.valueOf(limit), String.valueOf((long) page * limit)});
        while(c.moveToNext()) {
            // read the record:
            String poiStr = c.getString(0);
            JSONObject o = new JSONObject(poiStr);
            data.put(o);
        }
        c.close();

        callbackContext.success(data);
    }

    private void getPoiById(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String poiId = args.getString(0);
        JSONObject poi = getPoiById(poiId);

        if (poi == null) {
            callbackContext.error("Not found");
        } else {
            callbackContext.success(poi);
        }
    }

    /**
     * Returns the stored JSON for the id, or null when no row matches.
     */
    private JSONObject getPoiById(String poiId) throws JSONException {
        FbHelper.i(TAG, "getPoiById(): " + poiId);
        JSONObject o = null;

        // Execute SQL statement to fetch all rows.
        Cursor c = mDB.rawQuery("SELECT value FROM pois WHERE id = ?", new String[]{poiId});
        if (c.moveToNext()) {
            // read the record:
            String data = c.getString(0);
            o = new JSONObject(data);
        }
        c.close();

        return o;
    }

    /**
     * Returns the dirty column as text, or '0' when no row matches.
     */
    private String getPoiDirtyFlagById(String poiId) {
        FbHelper.i(TAG, "getPoiDirtyFlagById(): " + poiId);
        String dirty = "0";

        // Execute SQL statement to fetch dirty flag:
        Cursor c = mDB.rawQuery("SELECT dirty FROM pois WHERE id = ?", new String[]{poiId});
        if (c.moveToNext()) {
            dirty = c.getString(0);
        }
        c.close();

        return dirty;
    }

    /**
     * Needs server.id and server.timestamp in the argument; a missing key throws JSONException.
     * The whole object is stored as the value, with dirty set to '1'.
     */
    private void savePoi(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Read and parse POI data from first argument:
        JSONObject o = args.getJSONObject(0);
        JSONObject server = o.getJSONObject("server");
        String poiId = server.getString("id");
        String timestampStr = server.getString("timestamp");
        String data = o.toString();
        try {
            // Values follow the column order id, value, timestamp, dirty. INSERT OR REPLACE
            // overwrites a row that has the same key.
            mDB.execSQL("INSERT OR REPLACE INTO pois VALUES (?,?,?,?)",
                    new String[]{poiId, data, timestampStr, "1"});
            FbHelper.i(TAG, "Saved poi with id " + poiId);
        } catch (SQLException e) {
            FbHelper.w(TAG, "Error saving poi with id " + poiId, e);
            callbackContext.error("Error saving poi");
            return;
        }

        callbackContext.success("Ok");
    }

    /**
     * Copies only server.attachments from the argument into the stored POI and rewrites the row.
     * It keeps the stored timestamp and dirty flag rather than setting dirty to '1' as savePoi
     * does.
     */
    private void savePoiAttachments(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Read and parse POI data from first argument:
        JSONObject o = args.getJSONObject(0);

        // Update the POI data in the database:
        JSONObject server = o.getJSONObject("server");
        String poiId = server.getString("id");
        // Fetch existing full POI entry from DB:
        JSONObject poi = getPoiById(poiId);
        JSONObject poiServer = poi.getJSONObject("server");
        String dirty = getPoiDirtyFlagById(poiId);
        String timestampStr = poiServer.getString("timestamp");

        JSONArray attachments = server.getJSONArray("attachments");
        poiServer.put("attachments", attachments);

        FbHelper.d(TAG, "Updated POI DATA");
        FbHelper.d(TAG, poi.toString(2));

        try {
            mDB.execSQL("INSERT OR REPLACE INTO pois VALUES (?,?,?,?)",
                    new String[]{poiId, poi.toString(), timestampStr, dirty});
            FbHelper.i(TAG, "Saved poi with id " + poiId);
        } catch (SQLException e) {
            FbHelper.w(TAG, "Error saving poi with id " + poiId);
            callbackContext.error("Error saving poi");
            return;
        }

        callbackContext.success("Ok");
    }

    /**
     * New local ids count down below zero. If the smallest stored id is -5 the answer is -6; if it
     * is 12 the answer is -1. The id is not reserved, so two calls with no save in between return
     * the same value.
     */
    private void getNewPoiId(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Fetch smallest poi id:
        Cursor c = mDB.rawQuery("SELECT MIN(id) FROM pois", null);
        int smallestId = 0;   // Starting at Zero
        if (c.moveToNext()) {
            smallestId = c.getInt(0);
        }
        c.close();

        int newId = 0;
        if (smallestId < 0) {
            newId = smallestId - 1;   // for local id's we always decrement
        } else {
            newId = -1;   // starting new ids at -1
        }
        FbHelper.i(TAG, "GetNewPoiId: new id is " + newId);

        callbackContext.success(newId);
    }

    private void deletePoi(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String poiId = args.getString(0);
        FbHelper.i(TAG, "Delete POI: " + poiId);
        if (deletePoiWithId(poiId)) {
            callbackContext.success("POI deleted");
        } else {
            callbackContext.error("POI not found");
        }
    }

    private void getDomains(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        int dataLength = 0;
        // Reads the domains value as text in slices of 1,000,000 characters using substr, then
        // joins them and parses the result. This keeps each row handed to the cursor small, since
        // one very large value could exceed the cursor window Android uses for query results. Only
        // the first row of domains is read.
        final int chunkSize = 1000000;

        // Fetch length of data:
        Cursor cursor = mDB.rawQuery("SELECT length(value) FROM domains", null);
        if (cursor.moveToNext()) {
            dataLength = cursor.getInt(0);
        }
        cursor.close();
        FbHelper.i(TAG, "Trying to read Domains with bytes: " + dataLength);

        // An empty value, or no row at all, answers an empty array without parsing.
        if (dataLength == 0) {
            FbHelper.i(TAG, "No data. Returning empty domains.");
            callbackContext.success(new JSONArray());
            return;
        }

        // Fetch data in chunks:
        int bytesRead = 1;
        StringBuilder jsonStr = new StringBuilder();
        do {
            // substr is 1-based. For a length of 2,500,000 the loop queries offsets 1, 1000001 and
            // 2000001 and stops when dataLength reaches 0. If a row is missing partway through,
            // the answer is an error.
            cursor = mDB.rawQuery("SELECT substr(value, ?, ?) FROM domains", new String[]{String.valueOf(bytesRead), String.valueOf(chunkSize)});

            // Write data chunk to string:
            if (cursor.moveToNext()) {
                // Read chunk of data:
                String chunk = cursor.getString(0);

                // Append data chunk:
                jsonStr.append(chunk);

                // Increment bytesRead with chunk length:
                bytesRead = bytesRead + chunk.length();

                // Decrement dataLength with chunk length:
                dataLength = dataLength - chunk.length();
            } else {
                // no data for the cursor:
                cursor.close();
                FbHelper.w(TAG, "No data for cursor. Offset: " + bytesRead + "  ChunkSize: " + chunkSize);
                // This is not expected -> return error
                callbackContext.error("Could not load domains");
                return;
            }
            cursor.close();
        } while (dataLength > 0);
        FbHelper.i(TAG, "Done loading domain data from DB");

        // build a JSON from the data:
        JSONArray domainArray = new JSONArray(jsonStr.toString());
        FbHelper.i(TAG, "Done parsing domain data");

        callbackContext.success(domainArray);
    }

    /**
     * Each row's value must parse as a JSON object; a malformed row throws JSONException out of
     * execute.
     */
    private void getTemplates(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        JSONArray templateArray = new JSONArray();
        // Execute SQL statement to fetch all templates.
        Cursor c = mDB.rawQuery("SELECT value FROM templates", null);

        while(c.moveToNext()) {
            // read the record:
            String data = c.getString(0);
            JSONObject o = new JSONObject(data);
            templateArray.put(o);
        }
        c.close();

        callbackContext.success(templateArray);
    }

    /**
     * Arguments are poi id, attachment id and an optional serve mode. When the data is local, the
     * blob is written in chunks to a temp file named by the upper-case sha1 plus an extension from
     * the mime type. The answer is that file's absolute path in mode 1, or a localhost URL under
     * the attachments folder in any other mode. Before the download completes, the stored remote
     * URL is returned instead.
     */
    private void getAttachment(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        int poiId = args.getInt(0);
        int aId = args.getInt(1);
        String serveModeStr = "0";
        if (args.length() > 2) {
            serveModeStr = args.getString(2);
        }
        FbHelper.i(TAG, "getAttachment for poi: " + poiId + "," + aId);

        String sha1 = null;
        String fileName = null;
        String mimeType = null;
        String remoteUrl = null;
        boolean downloadCompleted = false;
        int dataLength = 0;

        // Read attachments_data from sqlite:
        Cursor cursor = mDB.rawQuery("SELECT length(data), attachments.sha1, fileName, mimeType, url, downloadComplete FROM attachments_data INNER JOIN attachments ON attachments.sha1 = attachments_data.sha1 WHERE attachments.poiId = ? AND attachments.aId = ?", new String[]{String.valueOf(poiId), String.valueOf(aId)});
        if (cursor.moveToNext()) {
            dataLength = cursor.getInt(0);
            sha1 = cursor.getString(1).toUpperCase();
            fileName = cursor.getString(2);
            mimeType = cursor.getString(3);
            remoteUrl = cursor.getString(4);
            if (cursor.getInt(5) > 0) {
                downloadCompleted = true;
            }
            FbHelper.i(TAG, "dataLength: " + dataLength + " sha1: " + sha1 + " fileName: " + fileName + " remoteUrl: " + remoteUrl + " downloadCompleted: " + downloadCompleted);
        }
        cursor.close();

        if (sha1 != null && !sha1.isEmpty()) {
            String url = "";

            if (!downloadCompleted) {
                // data not downloaded from server yet, return the remote url
                FbHelper.w(TAG, "Download not completed yet");
                url = remoteUrl;
                callbackContext.success(url);
                return;
            }

            // Write temporary file for served attachment
            File file = null;
            // Offsets for substr on a blob start at 1. A 2,300,000-byte blob is written as chunks
            // of 1,000,000, 1,000,000 and 300,000 bytes, read at offsets 1, 1000001 and 2000001.
            int bytesRead = 1; // Data indexing starts at 1!
            final int chunkSize = 1000000;
            try {
                File root = getAttachmentsTempRoot();
                root.mkdirs();

                // Write temp file for later use:
                String fileExt = CorePlugin.getExtension(mimeType);
                // The file name is reused in the localhost URL below. For image/jpeg it is the
                // upper-case sha1 followed by '.jpg'; an unlisted type gets no extension.
                fileName = sha1 + fileExt;
                file = new File(root, fileName);
                FbHelper.i(TAG, "Writing temp file to: " + file.getAbsolutePath());
                file.createNewFile();

                try (FileOutputStream stream = new FileOutputStream(file)) {
                    while (dataLength > 0) {
                        int chunkLength = writeChunkToStream(stream, sha1, bytesRead, chunkSize);

                        // Increment bytesRead with chunk length:
                        bytesRead = bytesRead + chunkLength;

                        // Decrement dataLength with chunk length:
                        dataLength = dataLength - chunkLength;

                        FbHelper.i(TAG, "Remaining: " + dataLength);
                    }
                }

                // return URL based on serveMode:
                if (Integer.parseInt(serveModeStr) == 1) {
                    // return absolute filePath to served temp file:
                    url = file.getAbsolutePath();
                } else {
                    // return localhost url to temp file:
                    url = "http://localhost:9000/attachments/" + fileName;
                }
            } catch (IOException e) {
                FbHelper.logAndRecordWarning("Could not open attachment", e);
            }

            // url stays empty when an IOException interrupted writing, and the caller then gets
            // 'Not found'.
            if (url.isEmpty()) {
                FbHelper.w(TAG, "Attachment not found. Sha1: " + sha1);
                callbackContext.error("Not found");
            } else {
                FbHelper.i(TAG, "Success url: " + url);
                callbackContext.success(url);
            }
        } else {
            // no sha1 found in table attachments.
            callbackContext.error("Not found");
        }
    }

    /**
     * Uses the same chunked read as getAttachment, but into memory, and answers { mimeType, data }
     * with the blob Base64-encoded. A missing row leaves downloadCompleted false and is answered
     * like an unfinished download.
     */
    private void getAttachmentAsBase64(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        int poiId = args.getInt(0);
        int aId = args.getInt(1);
        FbHelper.i(TAG, "getAttachmentAsBase64 for poi: " + poiId + "," + aId);

        String sha1 = null;
        String mimeType = null;
        boolean downloadCompleted = false;
        int dataLength = 0;

        // Read attachments_data from sqlite:
        Cursor cursor = mDB.rawQuery(
                "SELECT length(data), attachments.sha1, mimeType, downloadComplete " +
                        "FROM attachments_data INNER JOIN attachments ON attachments.sha1 = attachments_data.sha1 " +
                        "WHERE attachments.poiId = ? AND attachments.aId = ?",
                new String[]{String.valueOf(poiId), String.valueOf(aId)});
        if (cursor.moveToNext()) {
            dataLength = cursor.getInt(0);
            sha1 = cursor.getString(1);
            mimeType = cursor.getString(2);
            if (cursor.getInt(3) > 0) {
                downloadCompleted = true;
            }
            FbHelper.i(TAG, "dataLength: " + dataLength + " downloadCompleted: " + downloadCompleted);
        }
        cursor.close();
        String jsStr = "";

        if (!downloadCompleted) {
            FbHelper.w(TAG, "Download not completed yet");
            callbackContext.error("Not found");
            return;
        }

        int bytesRead = 1; // Data offset for next sqlite substr starts at 1.
        final int chunkSize = 1000000;
        try {
            // Use a ByteArrayOutputStream to write chunks
            ByteArrayOutputStream stream = new ByteArrayOutputStream(dataLength);
            while (dataLength > 0) {
                int chunkLength = writeChunkToStream(stream, sha1, bytesRead, chunkSize);

                // Increment bytesRead with chunk length:
                bytesRead = bytesRead + chunkLength;

                // Decrement dataLength with chunk length:
                dataLength = dataLength - chunkLength;

                FbHelper.i(TAG, "Remaining: " + dataLength);
            }

            // Written all bytes to the stream. Convert to base64 now.
            jsStr = Base64.getEncoder().encodeToString(stream.toByteArray());
        } catch (Exception e) {
            FbHelper.logAndRecordWarning("Could not open attachment", e);
        }

        // An exception while reading, or a zero-length blob, leaves the string empty and yields
        // 'Not found'.
        if (jsStr == null || jsStr.isEmpty()) {
            FbHelper.w(TAG, "base64Str null or empty");
            callbackContext.error("Not found");
        } else {
            // Build JSON for result:
            JSONObject json = new JSONObject();
            json.put("mimeType", mimeType);
            json.put("data", jsStr);
            callbackContext.success(json);
        }
    }

    /**
     * Looks up by attachment id alone and uses the first matching row, answering the upper-case
     * sha1, file name and mime type.
     */
    private void getAttachmentMetaData(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        int aId = args.getInt(0);
        FbHelper.i(TAG, "getAttachmentMetaData for attachment: " + aId);

        String sha1 = null;
        String fileName = null;
        String mimeType = null;

        // Read attachments from sqlite:
        Cursor cursor = mDB.rawQuery("SELECT * FROM attachments WHERE aId = ?", new String[]{String.valueOf(aId)});
        if (cursor.moveToNext()) {
            sha1 = cursor.getString(2).toUpperCase();
            fileName = cursor.getString(4);
            mimeType = cursor.getString(6);
        }
        cursor.close();

        // Build JSON for result:
        if (sha1 == null || sha1.isEmpty()) {
            // no sha1 found in table attachments.
            callbackContext.error("Not found");
        } else {
            JSONObject json = new JSONObject();
            json.put("sha1", sha1);
            json.put("fileName", fileName);
            json.put("mimeType", mimeType);
            callbackContext.success(json);
        }
    }

    /**
     * Arguments are poi id, file URI, caption, mime type, object class and row id. The file is
     * read fully into memory, hashed with SHA-1, and stored under the next negative attachment id
     * with its bytes in attachments_data. The answer echoes the new row as JSON.
     */
    private void createAttachment(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String poiId = args.getString(0);
        String uri = args.getString(1);
        String name = args.getString(2);
        String type = args.getString(3);
        String objectClass = args.getString(4);
        String rowId = args.getString(5);

        // Read file entry from system:
        final String FILE_PREFIX = "file://"; // 7 chars long
        String filePath = uri.substring(FILE_PREFIX.length());
        String[] splittedPath = filePath.split("\\?"); // '?' = regex for URI-parameters
        filePath = splittedPath[0];

        byte[] data;
        int size;
        String sha1;
        try {
            File file = new File(filePath);
            data = read(file);
            size = data.length;
            // Upper-cased so the hash has the same form that getAttachment and writeChunkToStream
            // later query with.
            sha1 = calcSha1(data);
            sha1 = sha1.toUpperCase();
        } catch (Exception e) {
            FbHelper.logAndRecordWarning("Could not create attachment", e);
            callbackContext.error("Could not create attachment");
            return;
        }

        int nextAid = 0;
        // Fetch next attachment id:
        Cursor cAId = mDB.rawQuery("SELECT MIN(aId) FROM attachments", null);
        if (cAId.moveToNext()) {
            nextAid = cAId.getInt(0);
            FbHelper.i(TAG, "NextAid: " + nextAid);
        }
        cAId.close();

        // Same countdown as getNewPoiId: a smallest aId of -3 gives -4, and a smallest aId of 0 or
        // more gives -1.
        if (nextAid < 0) {
            nextAid = nextAid - 1;   // for local id's we always decrement
        } else {
            nextAid = -1;   // starting new id's at -1
        }

        FbHelper.i(TAG, "RowId: " + rowId);
        FbHelper.i(TAG, "NextAid: " + nextAid);

        // Both inserts share one transaction, so the metadata row and its data row are committed
        // together. In the first insert, fileName is set to the sha1 and the given name goes to
        // caption. downloadComplete starts at '1', so getAttachment can serve the data at once.
        mDB.beginTransaction();

        // Add to DB:
        mDB.execSQL("INSERT OR REPLACE INTO attachments (poiId, aId, sha1, rowId, fileName, caption, mimeType, size, objectClass, uploadComplete, downloadComplete) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new String[] {poiId, String.valueOf(nextAid), sha1, rowId, sha1, name, type, String.valueOf(size), objectClass, "0", "1"});
        // bindBlob stores the bytes as a BLOB. Because the table is keyed by sha1, identical
        // content ends up in one data row, which INSERT OR REPLACE rewrites.
        SQLiteStatement stmt = mDB.compileStatement("INSERT OR REPLACE INTO attachments_data ( sha1, data ) VALUES (?,?)");
        stmt.clearBindings();
        stmt.bindString(1, sha1);
        stmt.bindBlob(2, data);
        stmt.executeInsert();

        mDB.setTransactionSuccessful();
        mDB.endTransaction();

        JSONObject json = new JSONObject();
        json.put("poiId", poiId);
        json.put("aId", nextAid);
        json.put("sha1", sha1);
        json.put("rowId", rowId);
        json.put("fileName", sha1);
        json.put("mimeType", type);
        json.put("size", size);
        json.put("objectClass", objectClass);
        json.put("caption", name);

        FbHelper.i(TAG, "RESULT: " + json.toString(2));

        callbackContext.success(json);
    }

    /**
     * Only the attachments row is removed; the blob in attachments_data, keyed by sha1, is left as
     * it is.
     */
    private void deleteAttachment(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String poiId = args.getString(0);
        String aId = args.getString(1);
        FbHelper.i(TAG, "Delete Attachment: " + poiId + " - " + aId);
        mDB.execSQL("DELETE FROM attachments WHERE poiId = ? AND aId = ?", new String[]{poiId, aId});
        callbackContext.success("Attachment deleted");
    }

    /**
     * Empty before the first login and null after logout.
     */
    String getServer() {
        return mServer;
    }

    int getTimeout() {
        return mTimeout;
    }

    /**
     * The www copy made by copyApp lives in the app's private files directory; the templates
     * folder and the served attachment files are subfolders of it.
     */
    private String getWwwRoot() {
        File appDir = new File(this.cordova.getContext().getFilesDir(), "www");
        return appDir.getAbsolutePath();
    }

    String getTemplatesRoot() {
        File templatesDir = new File(getWwwRoot(), "templates");
        return templatesDir.getAbsolutePath();
    }

    File getAttachmentsTempRoot() {
        return new File(getWwwRoot(), "attachments");
    }

    /**
     * Walks the asset tree. AssetManager.list returns an empty array for a file, which is then
     * copied; a directory is created under rootPath and each of its entries is recursed into.
     * Parents are created before their children, so the single-level mkdir is enough.
     */
    private void copyFileOrDir(AssetManager assetManager, String path, String rootPath) {
        String assets[] = null;
        try {
            assets = assetManager.list(path);
            if (assets.length == 0) {
                copyFile(assetManager, path, rootPath);
            } else {
                String fullPath = rootPath + "/" + path;
                File dir = new File(fullPath);
                if (!dir.exists())
                    dir.mkdir();
                for (String asset : assets) {
                    copyFileOrDir(assetManager, path + "/" + asset, rootPath);
                }
            }
        } catch (IOException ex) {
            FbHelper.logAndRecordWarning("Copy application files: I/O Exception", ex);
        }
    }

    /**
     * Streams one asset to rootPath/filename in 4 KB blocks, overwriting any existing file. A
     * failure is logged and the walk carries on with the next asset.
     */
    private void copyFile(AssetManager assetManager, String filename, String rootPath) {
        String newFileName = rootPath + "/" + filename;
        FbHelper.d(TAG, "Copy " + filename + " -> " + rootPath);
        try (InputStream in = assetManager.open(filename); OutputStream out = new FileOutputStream(newFileName)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (Exception e) {
            FbHelper.logAndRecordWarning("Could not copy application file", e);
        }

    }

    /**
     * Appends one slice of the blob for the sha1 to the stream and returns its length. Callers add
     * that length to the offset and subtract it from the remaining count. A missing row throws
     * IOException, which ends the callers' loops.
     */
    private int writeChunkToStream(OutputStream outputStream, String sha1, int offset, int chunkSize) throws IOException {
        Cursor c = mDB.rawQuery("SELECT substr(data, ?, ?) FROM attachments_data WHERE sha1 = ?", new String[]{String.valueOf(offset), String.valueOf(chunkSize), sha1});
        if (c.moveToNext()) {
            // Read chunk of data:
            byte[] chunk = c.getBlob(0);
            // Write chunk of data to stream:
            outputStream.write(chunk);
            c.close();
            return chunk.length;
        }

        // no data for the cursor:
        c.close();
        throw new IOException("No data for cursor. Offset: " + offset + "  ChunkSize: " + chunkSize);
    }

    /**
     * Maps a mime type, compared case-insensitively, to a file extension with a leading dot:
     * 'IMAGE/JPEG' gives '.jpg'. An unlisted type gives an empty string.
     */
    public static String getExtension(String mimeType) {
        FbHelper.i(TAG, "Getting extension for mime-type: " + mimeType);

        String ext = "";
        String type = mimeType.toLowerCase();

        switch (type) {
            case "image/bmp":
                ext = ".bmp";
                break;
            case "image/gif":
                ext = ".gif";
                break;
            case "image/jpeg":
                ext = ".jpg";
                break;
            case "image/png":
                ext = ".png";
                break;
            case "application/msword":
                ext = ".doc";
                break;
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                ext = ".docx";
                break;
            case "application/vnd.ms-powerpoint":
                ext = ".ppt";
                break;
            case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                ext = ".pptx";
                break;
            case "application/pdf":
                ext = ".pdf";
                break;
            case "application/vnd.ms-excel":
                ext = ".xls";
                break;
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                ext = ".xlsx";
                break;
            default:
                ext = "";
                FbHelper.w(TAG, "No extension found for mime-type: " + mimeType);
                break;
        }

        return ext;
    }

    /**
     * Reads a whole file into an array sized by File.length, so the file size has to fit in an
     * int. An empty file returns an empty array, because a read into a zero-length buffer returns
     * 0 rather than -1.
     */
    private static byte[] read(File file) throws IOException {
        byte[] buffer = new byte[(int) file.length()];
        try (InputStream ios = new FileInputStream(file)) {
            if (ios.read(buffer) == -1) {
                throw new IOException(
                        "EOF reached while trying to read the whole file");
            }
        }
        return buffer;
    }

    /**
     * Returns the SHA-1 of the bytes as 40 upper-case hex characters.
     */
    private static String calcSha1(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(data, 0, data.length);
        byte[] sha1Data = md.digest();
        return bytesToHex(sha1Data);
    }

    /**
     * Returns the SHA-512 as 128 upper-case hex characters; it is compared against passwd rows
     * that hold no salt.
     */
    private static String calcSha512(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-512");
        md.update(data, 0, data.length);
        byte[] hashedData = md.digest();
        return bytesToHex(hashedData);
    }

    // Salted and slow: the salt (Base64) and the PBKDF2 hash, joined by ':'
    private static String hashPassword(String password, byte[] salt) throws GeneralSecurityException {
        // PBKDF2 with HMAC-SHA512, 210000 iterations and a 512-bit output, which is 64 bytes or
        // 128 hex characters. A 16-byte salt becomes 24 Base64 characters, so the result is 24 + 1
        // + 128 = 153 characters.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 210000, 512);
        byte[] hashedData = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).getEncoded();
        return Base64.getEncoder().encodeToString(salt) + ":" + bytesToHex(hashedData);
    }

    /**
     * Each byte becomes two upper-case hex digits, high nibble first. The & 0xFF undoes sign
     * extension: byte -81 becomes 175, which gives 'A' (175 >>> 4 = 10) and then 'F' (175 & 0x0F =
     * 15).
     */
    private static String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Deletes the POI row and its attachments rows in one transaction. On SQLException the
     * transaction ends without being marked successful, so neither delete is kept, and the method
     * returns false.
     */
    public boolean deletePoiWithId(String poiId) {
        mDB.beginTransaction();
        try {
            mDB.execSQL("DELETE FROM pois WHERE id = ?", new String[]{poiId});
            mDB.execSQL("DELETE FROM attachments WHERE poiId = ?", new String[]{poiId});
        } catch (SQLException e) {
            FbHelper.w(TAG, "Could not delete POI " + poiId);
            mDB.endTransaction();
            return false;
        }
        mDB.setTransactionSuccessful();
        mDB.endTransaction();
        return true;
    }

    /**
     * Draws a new 16-byte salt from SecureRandom on each call, so the stored 'salt:hash' changes
     * with every successful online login, even for the same password. Returns false and stores
     * nothing when hashing or the insert fails.
     */
    private boolean storeCredentialsWithUser(String user, String password, String token) {
        try {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            String hashedPassword = hashPassword(password, salt);
            mDB.execSQL("INSERT OR REPLACE INTO passwd VALUES (?,?,?)", new String[] {user, hashedPassword, token});
            return true;
        } catch (GeneralSecurityException | SQLException e) {
            FbHelper.w(TAG, "Could not store credentials locally", e);
        }
        return false;
    }

    /**
     * Closes any open database before replacing it, so switching users does not leave the previous
     * handle open.
     */
    private void openDbForUser(String user) {
        if (mDB != null) {
            mDB.close();
        }
        mDB = new DBHelper(this.cordova.getContext(), user).getWritableDatabase();

    }
}
