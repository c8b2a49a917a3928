/*
 * Runs one two-way sync between the local SQLite tables and the server and reports the outcome to
 * JavaScript through the Cordova callback and the parent plugin's notifyJavascript events. `sync`
 * first posts dirty pois and waits for the reply. It maps old attachment ids to the server's ids,
 * tells the UI about the changed ids, removes negative-id pois and uploads pending attachments,
 * all on the calling thread. It then enqueues a GET for everything newer than the newest local
 * timestamp. The OkHttp callback thread stores pois and domains, downloads templates and
 * attachments, and finally calls success or error on the callback. Both threads write timings and
 * counts into the same report object, which is what the success callback returns.
 */
package de.velvalio.tablano.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meant for a single sync run: the callback context and the report object are tied to one `sync`
 * call, and the report keeps every key added to it.
 */
public class Synchronizer {
    private static final String TAG = "Synchronizer";

    private CallbackContext mCb; // Later used in success and error callback of the sync request.
    private OkHttpClient mHttp; // The Ok Http Client
    private CorePlugin mParent; // The CorePlugin
    private SQLiteDatabase mDB; // The sqlite database.

    // This json object will send back to javascript with the success callback of the sync command.
    private JSONObject msSyncCommandUpdateReport = new JSONObject();

    public Synchronizer(CallbackContext cb, SQLiteDatabase db, OkHttpClient http, CorePlugin parent) {
        mCb = cb;
        mDB = db;
        mHttp = http;
        mParent = parent;
    }

    /**
     * Runs a full sync. Any exception raised during the sync is wrapped in a SyncException.
     */
    public void sync() throws SyncException {
        // Only failures on the calling thread reach this catch; once `getPoisFromServer` has
        // enqueued its request, later errors are reported through the callback instead.
        try {
            syncTime("timeSyncStarted");

            // When the network check fails, the UI gets a sync_error event and the method returns
            // without calling success or error on the callback.
            if (!networkReachable()) {
                syncNotOnline();
                return;
            }

            // A false result means the callback has already received an error, so the sync stops
            // before any upload or download.
            if (!postChangedOrNewPois()) {
                return;
            }
            // The result is not checked: attachments that failed to upload keep uploadComplete = 0
            // for the next run, and the download step still runs.
            postAttachments();

            // Returns as soon as the request is queued; storing and the final callback happen
            // later on OkHttp's callback thread.
            getPoisFromServer();

        } catch (Exception e) {
            throw new SyncException("Some sync error occured", 0, e);
        }
    }


    /**
     * Stores the current Unix time in whole seconds under the given key, e.g. 1700000000123 ms /
     * 1000 = 1700000000; a later call with the same key overwrites the value.
     */
    private void syncTime(String name) {

        try {
            msSyncCommandUpdateReport.put(name, new Date().getTime() / 1000L);
        } catch (JSONException e) {
            Log.e(TAG, "SyncTime error", e);
        }
    }

    private boolean networkReachable() {
        Log.w(TAG, "not implemented yet networkReachable()");
        return true;
    }


    /**
     * Returns false only when `postPois` returns null, which happens on an I/O failure. When
     * nothing is dirty, the empty array still passes through the rename, the UI notification and
     * the delete, and the notification then carries an empty data list.
     */
    private boolean postChangedOrNewPois() throws JSONException {

        final JSONArray poisInserted = postPois();
        if (poisInserted == null) {
            mCb.error("Error sync");
            return false;
        }

        // we change the names of the uploaded attachments
        // from old_id to new_id for all poisInserted
        renameAttachments(poisInserted);

        // Runs after the rename so the UI learns of the new ids only once local attachment rows
        // already point at them.
        sendChangedPoiIdsToUI(poisInserted);
        // Pois created locally carry negative ids; after the post they are deleted here, and this
        // method does not re-insert them under their new ids.
        deleteNewCreatedPois();

        // Store the return of the server in the report.
        msSyncCommandUpdateReport.put("postPoisServerReturn", poisInserted);
        return true;
    }


    /**
     * Turns each server entry {old_id, new_id} into {oldId, newId} and sends {key:"changedIds",
     * payload:{title:"x", data:[...]}} to JavaScript. An entry missing either field throws
     * JSONException, which ends the sync as a SyncException.
     */
    private void sendChangedPoiIdsToUI(JSONArray poisInserted) throws JSONException {
        JSONArray ids = new JSONArray();
        for (int i = 0, n = poisInserted.length(); i < n; i++) {
            JSONObject e = poisInserted.getJSONObject(i);

            String oldId = e.getString("old_id");
            String newId = e.getString("new_id");

            JSONObject o = new JSONObject();
            o.put("oldId", oldId);
            o.put("newId", newId);
            ids.put(o);
        }

        JSONObject payload = new JSONObject();
        payload.put("title", "x");
        payload.put("data", ids);

        JSONObject notification = new JSONObject();
        notification.put("key", "changedIds");
        notification.put("payload", payload);

        mParent.notifyJavascript(notification.toString());
    }


    /**
     * Removes every pois row with a negative id, dirty or not; an SQL failure is only logged and
     * reported as false.
     */
    private boolean deleteNewCreatedPois() {
        try {
            mDB.execSQL("DELETE FROM pois WHERE id <  0");
            return true;
        } catch (SQLException e) {
            Log.w(TAG, "Could not delete", e);
            return false;
        }
    }

    /**
     * Posts the changed pois to the server and returns the JSON array of modified pois.
     *
     * @throws JSONException
     */
    private JSONArray postPois() throws JSONException {
        // Returns an empty array when nothing is dirty, the server's poi_inserted array after a
        // post, or null on an I/O error.
        syncTime("timePostPoisStarted");
        final JSONArray updateCommands = new JSONArray();
        final JSONArray changedPois = new JSONArray();

        // Does a select of 'just changed' pois.
        final Cursor rc = mDB.rawQuery("SELECT value FROM pois WHERE dirty = 1", null);
        // Each dirty row's value column must hold a JSON object with a "server" member; only that
        // member is sent, and a row without it throws JSONException.
        while (rc.moveToNext()) {
            final String payload = rc.getString(0);
            final JSONObject ele = new JSONObject(payload);
            changedPois.put(ele.getJSONObject("server"));
        }
        rc.close();

        // We have no change skip this method call.
        if (changedPois.length() < 1) {
            Log.i(TAG, "No changed pois");
            syncTime("timePostPoisDone");
            return updateCommands;
        }
        Log.i(TAG, "Changed pois: " + changedPois.length());


        // We have some changed pois, so post them to the server
        // Send the modified pois.
        final String url = mParent.getServer() + "gotolistenapi/Poi";

        // The request body has the form {"poi":[...]}, listing the server parts of all dirty rows.
        final JSONObject json = new JSONObject();
        json.put("poi", changedPois);
        final RequestBody body = RequestBody.create(CorePlugin.JSON, json.toString());
        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();


        try {
            // Blocks the calling thread. The status code is not checked: any body must parse as a
            // JSON object with a poi_inserted array, otherwise JSONException propagates up to
            // `sync`.
            final Response response = mHttp.newCall(request).execute();
            JSONObject responseAsJson = new JSONObject(response.body().string());
            return responseAsJson.getJSONArray("poi_inserted");
        } catch (final IOException e) {
            Log.w(TAG, "Error posting changed POIs", e);
        }

        return null;
    }

    /**
     * Inside one transaction, every attachments row whose poiId equals old_id gets new_id and
     * row_id. For example {old_id:"-3", new_id:"42", row_id:"7"} moves the attachments of poi -3
     * to poi 42 with rowId 7. Any exception skips setTransactionSuccessful, so all renames roll
     * back, and the error is only logged.
     */
    private void renameAttachments(JSONArray poisInserted) {

        mDB.beginTransaction();

        try {
            Log.i(TAG, "poisInserted: " + poisInserted.toString(2));
            for (int j = 0, m = poisInserted.length(); j < m; j++) {

                JSONObject e = poisInserted.getJSONObject(j);
                String newId = e.getString("new_id");
                String oldId = e.getString("old_id");
                String rowId = e.getString("row_id");

                // This must come before `postAttachments`, because the upload sends the rowId
                // column written here.
                mDB.execSQL("UPDATE attachments SET poiId = ?, rowId = ? WHERE poiId = ?", new String[]{newId, rowId, oldId});
            }

            mDB.setTransactionSuccessful();
        } catch (Exception e) {
            Log.w(TAG, "Could not rename attachment", e);

        } finally {
            mDB.endTransaction();
        }
    }

    /**
     * Uploads each attachment with uploadComplete = 0 whose bytes are found in attachments_data.
     * On a successful response the attachments row is deleted, while its data row stays. Rows
     * without data are skipped and do not turn the result false; an error status or I/O error
     * does.
     */
    private boolean postAttachments() {
        syncTime("timePostAttachmentsStarted");

        Log.i(TAG, "Post attachments");
        final Cursor rc = mDB.rawQuery(
                "SELECT poiId, aId, sha1, rowId, fileName, caption, mimeType, size, objectClass FROM attachments WHERE uploadComplete = 0",
                null);

        // Zero totals mean the UI gets a phase label without a count.
        syncProgress("sync_send_changes", "", 0, 0);

        // Iterate over all changed attachments
        boolean everythingUploadedSuccessful = true;
        while (rc.moveToNext()) {

            final String poiId = rc.getString(0);
            final String aId = rc.getString(1);
            // Upper-cased because attachments_data is keyed by the upper-case sha1 that
            // `downloadAttachments` writes; a null sha1 here throws and ends the sync.
            final String sha1 = rc.getString(2).toUpperCase();
            final String rowId = rc.getString(3);
            final String fileName = rc.getString(4);
            final String caption = rc.getString(5);
            final String mimeType = rc.getString(6);
            final String size = rc.getString(7);
            final String objectClass = rc.getString(8);

            // The data cursor is closed in both branches before the network call.
            final Cursor rc2 = mDB.rawQuery("SELECT data FROM attachments_data WHERE sha1 = ?", new String[]{sha1});
            if (rc2.moveToNext()) {

                final byte[] buffer = rc2.getBlob(0);
                rc2.close();

                final String url = mParent.getServer() + "/gotolistenapi/File";

                Log.i(TAG, "Mime-Type is: " + mimeType);
                Log.i(TAG, "Size from DB: " + size);
                Log.i(TAG, "Size from Cursor: " + buffer.length);

                // send to server...
                final RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("table", objectClass)
                        .addFormDataPart("rowId", rowId)
                        .addFormDataPart("caption", caption)
                        .addFormDataPart("filename", fileName + CorePlugin.getExtension(mimeType),
                                RequestBody.create(MediaType.get(mimeType), buffer))
                        .build();

                final Request request = new Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .build();

                try {
                    // Only a successful response counts as an upload and deletes the attachment row.
                    // An error status or an IOException keeps the row and makes the method return
                    // false.
                    final Response response = mHttp.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        Log.w(TAG, "Error uploading attachment. Status code: " + response.code());
                        response.close();
                        everythingUploadedSuccessful = false;
                        continue;
                    }
                    Log.i(TAG, "Success uploading attachment");
                    // The row is deleted in its own short transaction right after the server
                    // accepts it, so a later failure in the loop does not undo uploads already
                    // done.
                    mDB.beginTransaction();
                    mDB.execSQL("DELETE FROM attachments WHERE poiId = ? and aId = ?", new String[]{poiId, aId});
                    mDB.setTransactionSuccessful();
                    mDB.endTransaction();

                    // The body is read only to log it; reading it to the end also releases the
                    // response.
                    final String returnString = response.body().string();
                    Log.i(TAG, "==> sendSyncReq returnString: " + returnString);
                } catch (final IOException e) {
                    Log.w(TAG, "Error uploading attachment.", e);
                    everythingUploadedSuccessful = false;
                }

            } else {
                rc2.close();
            }

        }

        rc.close();

        return everythingUploadedSuccessful;

    }


    /**
     * Asks the server for pois newer than the newest local timestamp, and does all further
     * processing in the asynchronous callback.
     */
    private void getPoisFromServer() {
        final String date = maxTimestamp();
        // The date goes into the query string exactly as returned by `maxTimestamp`.
        final String url = String.format("%s/gotolistenapi/Poi?date=%s", mParent.getServer(), date);

        Log.i(TAG, "Sync URL: " + url);
        final Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        syncProgress("sync_wait_for_server", "", 0, 0);
        // The callbacks run on an OkHttp worker thread, so the report and the database are written
        // from there while `sync` has already returned.
        mHttp.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                // `syncTime` and `addTimestampToReport` write the same key, so the report holds
                // one value for it.
                syncTime("timeResponseFromServer");
                addTimestampToReport("timeResponseFromServer");
                Log.w(TAG, "Could not download POIs from " + url);
                mCb.error("Error sync");
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                syncTime("timeResponseFromServer");
                addTimestampToReport("timeResponseFromServer");
                try {
                    // Steps that completed before a JSONException or IOException stay committed;
                    // only the callback reports the error.
                    final String s = response.body().string();
                    // The status code is not checked; the body must be a JSON object with poi,
                    // domains, templates and poi_deleted arrays.
                    JSONObject jo = new JSONObject(s);
                    // Each step commits its own writes, so an exception in a later step leaves the
                    // earlier pois, domains or templates stored.
                    storePois(jo.getJSONArray("poi"));
                    storeDomains(jo.getJSONArray("domains"));

                    downloadTemplates(jo.getJSONArray("templates"));
                    downloadAttachments(jo.getJSONArray("poi"));
                    deletePois(jo.getJSONArray("poi_deleted"));
                    syncTime("timeSyncDone");
                    // The report goes back to the caller before the sync_done event is sent to the
                    // UI.
                    mCb.success(msSyncCommandUpdateReport);
                    syncDone();
                    Log.i(TAG, "Sync Success");

                } catch (JSONException | IOException e) {
                    Log.i(TAG, "JSON or I/O issue during sync", e);
                    mCb.error("Error sync");
                }
            }
        });
    }


    /**
     * MAX on an empty table yields one row holding NULL, so the fallback date is used then. The
     * query always returns exactly one row, so the loop body runs once.
     */
    private String maxTimestamp() {
        // SQL query for get the largest timestamp in the local sqlite db.
        final Cursor c = mDB.rawQuery("SELECT MAX(timestamp) FROM pois", null);
        // If the local database is empty, than we set a very old date
        String timestamp = "1971-01-01T00:00:00.000Z";
        while (c.moveToNext()) {
            // Whatever text the column holds becomes the date parameter unchanged.
            timestamp = c.getString(0);

            // If the local database is empty, than we set a very old setDate;
            if (timestamp == null) {
                timestamp = "1971-01-01T00:00:00.000Z";
            }
        }
        c.close();
        return timestamp;
    }

    /**
     * Writes the same seconds value as `syncTime`; the log call here uses the message as its tag.
     */
    private void addTimestampToReport(String msg) {
        try {
            msSyncCommandUpdateReport.put(msg, new Date().getTime() / 1000L);
        } catch (JSONException e) {
            Log.w("Could not add timestamp", e);
        }
    }

    /**
     * Report counts overwrite any earlier value under the same key.
     */
    private void addNumberToReport(String msg, int number) {
        try {
            msSyncCommandUpdateReport.put(msg, number);
        } catch (JSONException e) {

            Log.w("Could not add numner", e);
        }
    }


    // helper function for inserting the json data into the cache/database
    private void storePois(JSONArray poi) throws JSONException {
        // Wraps each server poi as {"server": poi}, the same shape `postPois` reads from the value
        // column. `replace` overwrites any row with the same id, including one with local dirty
        // changes, and marks it not dirty.
        syncTime("timeStorePoisStarted");

        // All rows are written in one transaction, which is committed after the loop.
        mDB.beginTransaction();
        for (int i = 0, n = poi.length(); i < n; i++) {
            JSONObject e = poi.getJSONObject(i);
            final String id = e.getString("id");
            final String timestamp = e.getString("timestamp");

            final JSONObject obj = new JSONObject();
            obj.put("server", e);

            final ContentValues contentValues = new ContentValues();
            contentValues.put("id", id); // String
            contentValues.put("value", obj.toString()); // String
            contentValues.put("timestamp", timestamp); // String
            // A Boolean false is stored by SQLite as 0, so these rows no longer match the dirty =
            // 1 query in `postPois`.
            contentValues.put("dirty", false); // Boolean

            mDB.replace("pois", null, contentValues);


        }
        mDB.setTransactionSuccessful();
        mDB.endTransaction();
        syncTime("timeStorePoisDone");
        // Counts every poi received, including ones whose stored content did not change.
        addNumberToReport("numberOfPoisChanged", poi.length());
        Log.i(TAG, "Insert Pois done: " + poi.length());
    }

    // helper function for inserting the json data into the cache/database
    private void storeDomains(final JSONArray domains) {
        syncTime("timeStoreDomainsStarted");
        // The whole domains array is kept as one JSON string in a single row with the fixed id
        // 'domains'.
        mDB.execSQL("INSERT OR REPLACE INTO domains (id, value) VALUES ('domains',?)", new String[]{domains.toString()});
        syncTime("timeStoreDomainsDone");
    }

    /*
    Downloads the template and unpacks it.

     */
    private void downloadTemplates(JSONArray templates) throws JSONException, IOException {
        // Handles the templates one at a time: each is downloaded to a single cache file, recorded
        // in the templates table and then unzipped into a folder named by its id under the
        // templates root. A bad status or a failed unpack throws IOException, which ends the
        // callback with an error, so attachments are then not downloaded.
        Log.i(TAG, "Start template download");
        Log.i(TAG, "Templates: " + templates.toString(2));

        syncTime("timeDownloadTemplatesStarted");

        for (int i = 0; i < templates.length(); i++) {
            JSONObject e = templates.getJSONObject(i);

            final String id = e.getString("id");
            final String url = e.getString("url");
            final String name = e.getString("name");
            final String timestamp = e.getString("timestamp");

            final Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            // A synchronous call; this runs on the OkHttp callback thread, not the UI thread.
            final Response response = mHttp.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Could not download template " + id + ". Status: " + response.code());
            }

            final File cw = mParent.cordova.getContext().getCacheDir();
            // The same file name is reused for every template, which works only because they are
            // processed one after another.
            final File downloadedFile = new File(cw, "template.zip");

            // Opening the sink truncates any earlier template.zip.
            final BufferedSink sink = Okio.buffer(Okio.sink(downloadedFile));

            sink.writeAll(response.body().source());
            sink.close();

            Log.i(TAG, "Downloading " + url + " done.\nFile is here: " + downloadedFile.getAbsolutePath());

            ContentValues cv = new ContentValues();
            cv.put("tId", id);
            cv.put("name", name);
            cv.put("url", url);
            cv.put("value", e.toString());
            cv.put("timestamp", timestamp);

            // The row is written before unpacking, so a template that fails to unpack is still
            // recorded here.
            mDB.replace("templates", null, cv);

            File unzippedTemplateDir = new File(mParent.getTemplatesRoot(), id);
            if (!unpackZip(downloadedFile.getAbsolutePath(), unzippedTemplateDir.getAbsolutePath())) {
                throw new IOException("Could not unpack template " + id);
            }

            // The zip is removed only after a successful unpack; the delete result is not checked.
            downloadedFile.delete();
        }

        // Counts every template in the list, as all of them were downloaded if this line is
        // reached.
        addNumberToReport("numberOfTemplatesDownloaded", templates.length());
        syncTime("timeDownloadTemplatesDone");

    }


    /**
     * For each attachment of each poi there are three outcomes. A row with the same poiId, aId and
     * sha1 means it is skipped. Existing bytes for the sha1 mean only the row is written.
     * Otherwise the file is fetched and the row and bytes are stored together. Non-200 responses
     * are counted as failures; I/O errors propagate and end the sync.
     */
    private void downloadAttachments(JSONArray poi) throws JSONException, IOException {

        int numberOfAttachmentsDownloadedSuccess = 0;
        int numberOfAttachmensDonwloadedFailed = 0;

        syncTime("timeDownloadAttachmentsStarted");


        // The total counted up front lets each progress event show "done / total", e.g. "3 / 10".
        int attachmentsToDownload = countAttachmentsToDownloads(poi);

        int count = 0;
        for (int i = 0, n = poi.length(); i < n; i++) {
            JSONObject e = poi.getJSONObject(i);
            final String poiId = e.getString("id");
            final String rowId = e.getString("row_id");
            final String objectClass = e.getString("object_class");

            final JSONArray attachments = e.getJSONArray("attachments");

            for (int j = 0, m = attachments.length(); j < m; j++) {
                JSONObject a = attachments.getJSONObject(j);
                count++;

                syncProgress("sync_load_attachment", String.format("%d / %d", count, attachmentsToDownload), attachmentsToDownload, count);

                final String aId = a.getString("id");
                final String mimeType = a.getString("mime_type");
                final String fileName = a.getString("name");
                final String sha1 = a.getString("sha1").toUpperCase();

                boolean attachmentExists = false;

                // EXISTS always yields one row with 0 or 1.
                Cursor rc = mDB.rawQuery("SELECT EXISTS( SELECT 1 FROM attachments WHERE poiId = ? AND aId = ? AND sha1 = ? LIMIT 1)", new String[]{poiId, aId, sha1});


                while (rc.moveToNext()) {
                    if (rc.getInt(0) >= 1) {
                        attachmentExists = true;
                    }
                }
                rc.close();


                if (attachmentExists) {
                    Log.i(TAG, "downloadAttachments: Attachment already exists. Skip. " + poiId + " - " + aId);
                } else {

                    // First, we have to check if there is already an attachment with the same sha1 downloaded/cached
                    // This happens in the case an attachment was just shared accross several pois

                    rc = mDB.rawQuery("SELECT EXISTS( SELECT 1 FROM attachments_data WHERE sha1 = ? LIMIT 1)", new String[]{sha1});

                    boolean downloadData = true;
                    while (rc.moveToNext()) {
                        if (rc.getInt(0) >= 1) {
                            downloadData = false;

                        }
                    }
                    rc.close();

                    final String url = mParent.getServer() + "gotolistenapi/File/" + aId;
                    Log.i(TAG, "Attachment URL: " + url);

                    if (!downloadData) {
                        Log.i(TAG, String.format("downloadAttachments:Attachment Data %s - %s already exists. No need to download it again - but update database entry", poiId, aId));
                        // Size is stored as "0" because no body was fetched. uploadComplete = 1
                        // keeps `postAttachments` from sending the row back to the server.
                        mDB.execSQL("INSERT OR REPLACE INTO attachments (poiId, aId, sha1, rowId, fileName, mimeType, size, objectClass, url, uploadComplete, downloadComplete ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )",
                                new String[]{poiId, aId, sha1, rowId, fileName, mimeType, "0", objectClass, url, "1", "1"});

                    } else {

                        Log.i(TAG, String.format("Downloading Attachement %s-%s '%s' from url :%s", poiId, aId, fileName, url));
                        final Request request = new Request.Builder()
                                .url(url)
                                .get()
                                .build();


                        final Response response = mHttp.newCall(request).execute();

                        // A failed download only adds to the failure count; the loop goes on with
                        // the next attachment.
                        if (response.code() != 200) {
                            numberOfAttachmensDonwloadedFailed++;
                            Log.i(TAG, String.format("Error downloading Attachement %s-%s '%s' from url %s. Response code is:%d", poiId, aId, fileName, url, response.code()));
                            response.close();
                        } else {
                            // The metadata row and the bytes commit together; if reading the body
                            // throws, the finally block ends the transaction without commit and
                            // neither is stored.
                            mDB.beginTransaction();
                            try {
                                mDB.execSQL("INSERT OR REPLACE INTO attachments (poiId, aId, sha1, rowId, fileName, mimeType, size, objectClass, url, uploadComplete, downloadComplete ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )",
                                        new String[]{poiId, aId, sha1, rowId, fileName, mimeType, String.valueOf(response.body().contentLength()), objectClass, url, "1", "1"});

                                final ContentValues cv = new ContentValues();
                                cv.put("sha1", sha1);
                                // The whole file is read into memory and stored under its
                                // upper-case sha1.
                                cv.put("data", response.body().bytes());
                                mDB.replace("attachments_data", null, cv);
                                mDB.setTransactionSuccessful();
                            } finally {
                                mDB.endTransaction();
                            }

                            response.close();

                            numberOfAttachmentsDownloadedSuccess++;
                            Log.i(TAG, String.format("Downloading Attachement %s-%s from url :%s done", poiId, aId, url));
                        }

                    }
                }
            }
        }


        addNumberToReport("numberOfAttachmentsDownloadedSuccess", numberOfAttachmentsDownloadedSuccess);
        addNumberToReport("numberOfAttachmentsDownloadedFailed", numberOfAttachmensDonwloadedFailed);
        syncTime("timeDownloadAttachmentsDone");

    }

    private void deletePois(JSONArray jsonArray) {
        Log.w(TAG, "Not implemented yet. deletePois()");
    }


    /*
   Callback method for sending the current sync progress to the UI.
    */
    void syncProgress(String title, String msg, int total, int done) {
        final String cmd = String.format("{ key:'sync_progress', payload:{ title:'%s', msg:'%s', total:%d, done:%d}}", title, msg, total, done);
        mParent.notifyJavascript(cmd);
    }


    /**
     * Tells the UI that the sync stopped because no connection was found; the callback context is
     * not called here.
     */
    void syncNotOnline() {
        final String cmd = "{ key:'sync_error', payload:{ title:'sync_error_msg', msg:'sync_no_connection'}}";
        mParent.notifyJavascript(cmd);
    }

    /**
     * Sent only after a successful download phase, once the success callback has run.
     */
    void syncDone() {
        final String cmd = "{ key:'sync_done', payload:{}}";
        mParent.notifyJavascript(cmd);
    }


    /**
     * Sums the lengths of the attachments arrays; a poi without that array throws JSONException.
     */
    private int countAttachmentsToDownloads(final JSONArray poi) throws JSONException {
        int count = 0;
        for (int i = 0, n = poi.length(); i < n; i++) {
            JSONObject e = poi.getJSONObject(i);
            final JSONArray attachments = e.getJSONArray("attachments");
            count += attachments.length();
        }

        return count;
    }


    /**
     * Extracts every entry of the zip below targetFolder and returns false on any I/O error. Files
     * written before the error stay on disk.
     */
    private boolean unpackZip(final String file, final String targetFolder) {

        Log.i("ZIP", "unpackZip: " + file + "  ->  " + targetFolder);

        try (FileInputStream is = new FileInputStream(file);
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is))) {
            String filename;
            ZipEntry ze;
            byte[] buffer = new byte[4096];
            int count;

            // Entries must stay inside the target folder
            final String targetRoot = new File(targetFolder).getCanonicalPath();

            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    File fmd = new File(targetFolder, filename);
                    String fmdPath = fmd.getCanonicalPath();
                    // A directory entry may resolve to the root itself, while a file must lie
                    // strictly below it.
                    if (!fmdPath.equals(targetRoot) && !fmdPath.startsWith(targetRoot + File.separator)) {
                        Log.w("ZIP", "Skip entry outside target folder: " + filename);
                        continue;
                    }
                    Log.i("ZIP", "Create dir : " + fmd.getAbsolutePath());
                    fmd.mkdirs();
                    continue;
                }

                File targetFile = new File(targetFolder, filename);
                // An entry name such as "../x" resolves outside the root and is skipped without
                // being written.
                if (!targetFile.getCanonicalPath().startsWith(targetRoot + File.separator)) {
                    Log.w("ZIP", "Skip entry outside target folder: " + filename);
                    continue;
                }
                Log.i("ZIP", "Create file: " + targetFile.getAbsolutePath());
                // The archive need not list directory entries before their files
                targetFile.getParentFile().mkdirs();
                try (FileOutputStream fout = new FileOutputStream(targetFile)) {
                    // read returns -1 at the end of the current entry, not the end of the archive.
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                }

                zis.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

}
