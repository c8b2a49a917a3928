/*
 * Runs one two-way sync between the local SQLite tables (pois, attachments, attachments_data,
 * templates, domains) and a web API, using OkHttp calls that block the calling thread. sync() runs
 * a fixed sequence: retry pending attachment downloads, upload dirty POIs one at a time, upload
 * pending attachments, fetch everything newer than the newest local timestamp, then prune
 * attachment rows and blobs that nothing references. Progress and ID-remapping messages go to
 * JavaScript through the parent plugin. Stage times and counts collect in a JSON report that goes
 * to the Cordova callback only when every step finishes. Most failures abort with a SyncException
 * carrying a numeric code, but attachment download failures are only logged.
 */
package de.velvalio.tablano.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state for a run lives in the fields. The report object is never cleared, so a reused
 * instance would carry earlier keys into the next report.
 */
public class Synchronizer2 {
	
	public enum ErrorCodes {
		UPLOAD_ATTACHMENT
	}

	private static final String TAG = "Synchronizer";

	private CallbackContext mCb;
	private SQLiteDatabase mDB;
	private OkHttpClient mHttp;
	private CorePlugin mParent;
	
	/**
	 * Keys are stage names mapped to Unix seconds, plus the counts numberOfPoisChanged and
	 * numberOfTemplatesDownloaded. A key written twice keeps the later value.
	 */
	private JSONObject mSyncCommandUpdateReport = new JSONObject();

	public Synchronizer2(CallbackContext cb, SQLiteDatabase db, OkHttpClient http, CorePlugin parent) {
		mCb = cb;
		mDB = db;
		mHttp = http;
		mParent = parent;
	}

	/** 
	 * Sync with WebAPI. Returns a callback and can throw an exception in case of an error
	 */
	public void sync() throws SyncException {

		// The sync_start progress message is sent before the network check, so the UI sees a start
		// even when the sync fails with code 10.
		syncTime("timeSyncStarted");
		syncProgress("sync_start","",0,0);

		if (!networkEnabled()) {
			throw new SyncException("No network connection", 10);
		}
		
		// Retries downloads that an earlier run left incomplete. processPoiResponse calls this
		// again later for the metadata it has just recorded.
		downloadMissingAttachments();
		
		// Post new or changed POIs
		postChangedOrNewPois();

		// Post new attachments to server
		// This needs to happen AFTER posting the POIs!
		postAttachments();
		
		// Get POIs with attachments from server
		getPoisFromServer();
		
		// Delete attachments of POIs that were deleted
		deletedUnreferencedAttachments();
		
		// Reached only when no step threw. The callback gets the report before the sync_done
		// notification is sent to JavaScript.
		syncTime("timeSyncDone");
		mCb.success(mSyncCommandUpdateReport);
		syncDone();
		FbHelper.i(TAG, "Sync Success");
	}

	

	/**
	 * Milliseconds are divided by 1000 with integer division, so 12345678 ms is stored as 12345.
	 */
	private void syncTime(String stage) {
		try {
			mSyncCommandUpdateReport.put(stage, (new Date().getTime()/1000)); 
		} catch (JSONException e) {
			FbHelper.logAndRecordWarning("SyncTime error", e);
		}
	}

	/**
	 * Returns true only when there is an active network and it reports itself connected. A null
	 * network (no network at all) gives false.
	 */
	private boolean networkEnabled() {
		ConnectivityManager cm = (ConnectivityManager) mParent.cordova.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Collects the "server" sub-object of every dirty row, the same shape that storePois wraps
	 * server POIs in. Any row that fails to parse aborts the sync with code 7 before anything is
	 * uploaded.
	 */
	private void postChangedOrNewPois() throws SyncException {

		syncTime("timePostPoisStarted");

		// 1. Get changed POIs from DB
		JSONArray changedPois = new JSONArray();
		Cursor cursor = mDB.rawQuery("SELECT value FROM pois WHERE dirty = 1", null);

		// The cursor is closed on both the success path and the parse-failure path.
		try {
			while (cursor.moveToNext()) {
				String poiString = cursor.getString(0);
				JSONObject poi = new JSONObject(poiString);
				changedPois.put(poi.getJSONObject("server"));
			}
			cursor.close();
		} catch (JSONException e) {
			cursor.close();
			throw new SyncException("Could not parse dirty POIs from DB", 7, e);
		}

		// With no dirty rows, no request is made and no changedIds message is sent.
		if (changedPois.length() < 1) {
			FbHelper.i(TAG, "No changed pois");
			syncTime("timePostPoisDone");
			return;
		} 
		FbHelper.i(TAG, "Changed pois: " + changedPois.length());

		// 2. Post POIs one by one
		JSONArray changedIds = new JSONArray();
		try {
			// Each POI is a separate request. A failure throws (8 from uploadPoi, 9 for JSON or IO
			// errors), but POIs already handled in earlier iterations stay renamed and deleted
			// locally.
			for (int i=0;i< changedPois.length(); i++) {
				JSONObject poi = changedPois.getJSONObject(i);
				JSONObject serverResponse = uploadPoi(poi);
				FbHelper.d(TAG, "----------------");
				FbHelper.d(TAG, "poiUploadResponse: " + serverResponse.toString(2));
				FbHelper.d(TAG, "----------------");
				
				// Get changed and discarded POIs from server response
				JSONObject inserted = serverResponse.getJSONArray("poi_inserted").optJSONObject(0);
				String discarded = serverResponse.getJSONArray("poi_discarded").optString(0);
				
				// The attachments are renamed before the temp POI row is deleted. Otherwise their
				// old poiId would match no POI, and deletedUnreferencedAttachments would drop
				// them. The server rowId set here is what postAttachments sends, which is why
				// attachments are posted after POIs.
				if (inserted != null) {
					changedIds.put(inserted);
					renameAttachment(inserted);
					deleteLocalTempPoi(inserted);
					deleteDiscarededPoi(discarded);
				}
			}
			// The UI is told about new IDs only after every POI uploads. If any upload throws, no
			// changedIds message is sent.
			sendChangedPoiIdsToUI(changedIds);
		} catch (JSONException | IOException e) {
			throw new SyncException("Could not upload some POI", 9, e);
		}
	}

	
	/**
	 * The POI is wrapped as {"poi":[poi]} and posted as JSON. The parsed response is expected to
	 * contain the arrays poi_inserted and poi_discarded.
	 */
	private JSONObject uploadPoi(JSONObject poi) throws JSONException, IOException, SyncException {
		
		// Box into "poi" object
		JSONArray poiArray = new JSONArray();
		poiArray.put(poi);
		JSONObject poiObject = new JSONObject();
		poiObject.put("poi", poiArray);

		FbHelper.d(TAG, "Upload POI: " + poiObject.toString(2));

		RequestBody body = RequestBody.create(CorePlugin.JSON, poiObject.toString());

		String poiUrl = mParent.getServer() +  "gotolistenapi/Poi";

		Request request = new Request.Builder()
				.url(poiUrl)
				.post(body)
				.build();

		// isSuccessful covers status codes 200 to 299. Any other code closes the response and
		// throws code 8.
		Response response = mHttp.newCall(request).execute();
		if (!response.isSuccessful()) {
			response.close();
			throw new SyncException("Could not upload POI. Status code: " + response.code(), 8);
		}
		// string() reads the whole body and closes it, so the response needs no separate close.
		return new JSONObject(response.body().string());
	}
	
	/**
	 * Renames the keys old_id/new_id to oldId/newId, for example [{"old_id":"t1","new_id":"42"}]
	 * becomes [{"oldId":"t1","newId":"42"}]. The list is sent under key changedIds. A missing key
	 * throws JSONException, which the caller turns into code 9.
	 */
	private void sendChangedPoiIdsToUI(JSONArray changedIds) throws JSONException {
		JSONArray newIds = new JSONArray();
		for (int i=0;i < changedIds.length(); i++) {
			JSONObject change = changedIds.getJSONObject(i);
			String oldId = change.getString("old_id");
			String newId = change.getString("new_id");
			
			JSONObject chg = new JSONObject();
			chg.put("oldId", oldId);
			chg.put("newId", newId);
			newIds.put(chg);
		}
		JSONObject data = new JSONObject();
		data.put("title", "x");
		data.put("data", newIds);
		
		JSONObject payloadObj = new JSONObject();
		payloadObj.put("key", "changedIds");
		payloadObj.put("payload", data);
		mParent.notifyJavascript(payloadObj.toString());
	}
	
	/**
	 * An SQL failure here is only logged, so the loop moves on to the next POI.
	 */
	private void deleteLocalTempPoi(JSONObject poi) throws JSONException {
		// Delete local temp POIs
		String oldId = poi.getString("old_id");
		FbHelper.i(TAG, "Delete local temp POI with ID " + oldId);
		try {
			mDB.execSQL("DELETE FROM pois WHERE id = ?", new String[]{oldId});
		} catch (SQLException e) {
			FbHelper.w(TAG, "Could not delete local temp POI with ID " + oldId, e);
		}
	}
	
	private void deleteDiscarededPoi(String discardedId) {
		if (discardedId == null) {
			FbHelper.d(TAG, "No discarded POI. Nothing to delete.");
			return;
		}
		mParent.deletePoiWithId(discardedId);
	}
	
	/**
	 * Moves every attachment row from the temporary POI ID to the server ID and records the server
	 * row ID. The execSQL call is not wrapped in a try.
	 */
	private void renameAttachment(JSONObject poi) throws JSONException {
		String newId = poi.getString("new_id");
		String oldId = poi.getString("old_id");
		String rowId = poi.getString("row_id");

		FbHelper.i(TAG, "Update POI ID of attachment " + oldId + " -> " + newId);
		mDB.execSQL("UPDATE attachments SET poiId = ?, rowId = ? WHERE poiId = ?",
				new String[]{newId, rowId, oldId});
	}

	/**
	 * Picks attachment rows with uploadComplete = 0. Rows written by storeAttachmentMetaData
	 * always have uploadComplete = 1, so only locally created attachments are selected here.
	 */
	private void postAttachments() throws SyncException {

		syncTime("timePostAttachmentsStarted");

		FbHelper.i(TAG, "Post attachments");
		Cursor cursor = mDB.rawQuery("SELECT poiId, aId, sha1, rowId, fileName, caption, mimeType, size, objectClass FROM attachments WHERE uploadComplete = 0",null);

		syncProgress("sync_send_changes","",0,0);
						
		while (cursor.moveToNext()) {
			String poiId = cursor.getString(0);
			String aId = cursor.getString(1);
			// Upper-cased to match the key that storeAttachmentMetaData writes into
			// attachments_data.
			String sha1 = cursor.getString(2).toUpperCase();
			String rowId = cursor.getString(3);
			String name = cursor.getString(4);
			String caption = cursor.getString(5);
			String mimeType = cursor.getString(6);
						
			String size = cursor.getString(7);
			String objectClass= cursor.getString(8);
			
			
			// If no blob exists for the hash, the attachment is skipped and stays pending for a
			// later sync.
			Cursor cd = mDB.rawQuery("SELECT data FROM attachments_data WHERE sha1 = ?",new String[]{sha1});
			if( cd.moveToNext()) {
				byte[] data = cd.getBlob(0);
				cd.close();
			
				String fileUrl = mParent.getServer() +  "/gotolistenapi/File";
	
				FbHelper.d(TAG, "Mime-Type is: " + mimeType);
				// Size as reported from the server in the initial meta data we have stored
				FbHelper.d(TAG, "Size from DB: " + size);
				// Size according to byte buffer
				FbHelper.d(TAG, "Size from Cursor: " + data.length);
	
				FbHelper.i(TAG, "Post attachment " + aId + " for POI " + poiId);
	
				// The file part carries the stored name plus an extension derived from the MIME
				// type, for example name "photo" with the extension returned for its MIME type.
				MultipartBody body = new MultipartBody.Builder()
						.setType(MultipartBody.FORM)
						.addFormDataPart("table", objectClass)
						.addFormDataPart("rowId", rowId)
						.addFormDataPart("caption", caption)
						.addFormDataPart("filename", name + CorePlugin.getExtension(mimeType), RequestBody.create(MediaType.get(mimeType), data))
						.build();
	
				Request request = new Request.Builder().url(fileUrl).post(body).build();
	
				Response response;
				try {
					// Blocking request. Send file!
					response = mHttp.newCall(request).execute();
					// The outer cursor is closed before the throw (code 1). Attachments uploaded
					// earlier in this loop have already been removed from the table.
					if (!response.isSuccessful()) {
						response.close();
						cursor.close();
						throw new SyncException("Error uploading attachment with ID " + aId + ". Status code: " + response.code(), 1);
					}
					// Remove the attachment entry once the server accepted it
					FbHelper.i(TAG, "Success uploading attachment " + poiId + " / " + aId);
					// On success the whole metadata row is deleted, not flagged, while the blob
					// stays. If getPoisFromServer then returns this attachment,
					// storeAttachmentMetaData finds the blob by hash and marks it downloaded
					// without fetching it again. Otherwise deletedUnreferencedAttachments removes
					// the blob.
					mDB.beginTransaction();
					mDB.execSQL("DELETE FROM attachments WHERE poiId = ? and aId = ?", new String[]{poiId, aId});
					mDB.setTransactionSuccessful();
					mDB.endTransaction();
					// Reading the body as a string also closes the response.
					FbHelper.d(TAG, "Uploading attachment. Response was: " + response.body().string());
				} catch (IOException e) {
					cursor.close();
					throw new SyncException("Error uploading attachment with ID " + aId, 1, e);
				}
			} else {
				cd.close();
			}
					
		}
		cursor.close();
	}

	/**
	 * Incremental download: the date parameter is one millisecond past the newest locally stored
	 * POI timestamp.
	 */
	private void getPoisFromServer() throws SyncException  {
		String lastTimestamp = maxTimestamp();
		String poisUrlFormat = "%s/gotolistenapi/Poi?date=%s";
		String poisUrl = String.format(poisUrlFormat, mParent.getServer(), lastTimestamp);
		FbHelper.i(TAG, "Download POIs from: " + poisUrl);

		Request request = new Request.Builder()
				.url(poisUrl)
				.get()
				.build();

		syncProgress("sync_wait_for_server","",0,0);

		// A SyncException thrown inside this try (codes 4, 5 or any code from processPoiResponse)
		// is not an IOException, so it passes through the catch unchanged.
		try {
			Response response = mHttp.newCall(request).execute();
			if (!response.isSuccessful()) {
				response.close();
				throw new SyncException("Could not download POIs. Status: " + response.code(), 4);
			}
			ResponseBody body = response.body();
			if (body != null) {
				syncTime("timeResponseFromServer");
				addTimestampToReport("timeResponseFromServer");
				processPoiResponse(body.string());
			} else {
				throw new SyncException("Could not download POIs. Body was null", 5);
			}
		} catch (IOException e) {
			// Transport failures also record the response time before throwing code 3.
			syncTime("timeResponseFromServer");
			addTimestampToReport("timeResponseFromServer");
			FbHelper.w(TAG, "Could not download POIs from " + poisUrl);
			throw new SyncException("Could not download POIs", 3, e);
		}
	}

	
	/**
	 * Templates come first, so a template failure aborts before any POI is stored. Deletions run
	 * before attachment metadata, and the final download fetches the blobs for metadata just
	 * recorded. A missing top-level key gives code 6.
	 */
	private void processPoiResponse(String poisString) throws SyncException {
		try {
			JSONObject poisObject = new JSONObject(poisString);
			downloadTemplates(poisObject.getJSONArray("templates"));
			storeDomains(poisObject.getJSONArray("domains"));
			JSONArray pois = poisObject.getJSONArray("poi");
			storePois(pois);
			deleteDeletedPoisWithAttachments(poisObject.getJSONArray("poi_deleted"));
			storeAttachmentMetaData(poisObject.getJSONArray("poi"));
			downloadMissingAttachments();
		} catch (JSONException e) {
			throw new SyncException("Could not process POIs body", 6, e);
		}
	}

	/**
	 * MAX over the table yields one row whose value is null when the table is empty, so the
	 * default timestamp is kept. Instant.parse needs ISO-8601 text ending in an offset such as Z.
	 */
	private String maxTimestamp() {
		Cursor cursor = mDB.rawQuery("SELECT MAX(timestamp) FROM pois", null);
		String newestTimestamp = "1971-01-01T00:00:00.000Z";
		while (cursor.moveToNext()) {
			String ts = cursor.getString(0);
			if (ts != null) {
				newestTimestamp = ts;
			}			
		}
		cursor.close();

		// Add one millisecond so that we don't get the newest POI again
		Instant i = Instant.parse(newestTimestamp);
		String startDate = (i.plusMillis(1)).toString();			

		return startDate;
	}

	
	private void addTimestampToReport(String name) {
		try {
			mSyncCommandUpdateReport.put(name, (new Date().getTime()/1000));
		} catch (JSONException e) {
			FbHelper.w(TAG, "Could not add timestamp", e);
		} 
	}

	
	/**
	 * Stores a count rather than a time under the given key.
	 */
	private void addNumberToReport(String name, int length) {
		try {
			mSyncCommandUpdateReport.put(name, length);
		} catch (JSONException e) {
			FbHelper.w(TAG, "Could not add numner", e);
		} 		
	}

	/**
	 * Each server POI is wrapped as {"server": poi} and written with replace, which inserts or
	 * replaces on a uniqueness conflict. All rows commit together when the transaction ends.
	 */
	private void storePois(JSONArray pois) throws JSONException {
		syncTime("timeStorePoisStarted");
		mDB.beginTransaction();
		FbHelper.d(TAG, "Trying to store POIs");
		int numPois = pois.length();
		for (int i=0;i < numPois;i++) {
			JSONObject poi = pois.getJSONObject(i);
			String id = poi.getString("id");
			String timestamp = poi.getString("timestamp");
			JSONObject poiObject = new JSONObject();
			poiObject.put("server", poi);
			ContentValues values = new ContentValues();
			values.put("id", id);
			values.put("value", poiObject.toString());
			values.put("timestamp", timestamp);
			// Marked clean, so postChangedOrNewPois will not send server state back.
			values.put("dirty", false);
			mDB.replace("pois", null, values);
		}
		mDB.setTransactionSuccessful();
		mDB.endTransaction();
		syncTime("timeStorePoisDone");
		addNumberToReport("numberOfPoisChanged", numPois);
		FbHelper.i(TAG, "Insert Pois done: "+numPois);
	}

	/**
	 * The whole domains array is stored as a single row with id 'domains' and replaced on every
	 * sync.
	 */
	private void storeDomains(JSONArray domains) {
		syncTime("timeStoreDomainsStarted");
		mDB.execSQL("INSERT OR REPLACE INTO domains (id, value) VALUES ('domains',?)", new String[]{domains.toString()});
		syncTime("timeStoreDomainsDone");
	}

	/**
	 * Every listed template is downloaded, recorded and unpacked in turn. Any exception, including
	 * bad status or failed unpack, is wrapped as code 3.
	 */
	private void downloadTemplates(JSONArray templates) throws SyncException {

		// Download new or changed templates
		FbHelper.i(TAG, "Start template download");
		syncTime("timeDownloadTemplatesStarted");
		try {
			for (int i=0; i < templates.length(); i++) {
				JSONObject template = templates.getJSONObject(i);

				String id = template.getString("id");
				String url = template.getString("url");
				String name = template.getString("name");
				String timestamp = template.getString("timestamp");

				Request r = new Request.Builder().url(url).get().build();
				Response resp = mHttp.newCall(r).execute();
				if (!resp.isSuccessful()) {
					resp.close();
					throw new IOException("Could not download template " + id + ". Status: " + resp.code());
				}
				Context c = mParent.cordova.getContext();
				// One cache file name is reused for each template and overwritten by the next
				// download.
				File ofile = new File(c.getCacheDir(), "template.zip");

				// Write ZIP to FS
				BufferedSink sink = Okio.buffer(Okio.sink(ofile));
				// Streams the response body straight to the file instead of holding it in memory.
				sink.writeAll(resp.body().source());
				sink.close();

				FbHelper.i(TAG, "Downloading " + url + " done.\nFile is here: " + ofile.getAbsolutePath());

				// Insert meta data into database
				ContentValues values = new ContentValues();
				values.put("tId", id);
				values.put("name", name);
				values.put("url", url);
				values.put("value", template.toString());
				values.put("timestamp", timestamp);
				// The metadata row is written before unpacking; a failed unpack fails the sync,
				// so the POIs are not stored and the next sync gets the template again.
				mDB.replace("templates", null, values);

				// Unarchive ZIP into template directory
				if (!unpackZip(ofile, new File(mParent.getTemplatesRoot(), id))) {
					throw new IOException("Could not unpack template " + id);
				}

				// Delete ZIP from FS after unarchiving
				ofile.delete();
			}
			addNumberToReport("numberOfTemplatesDownloaded", templates.length());
			syncTime("timeDownloadTemplatesDone");

		} catch (Exception e) {
			throw new SyncException("Issue downloading a template", 3, e);
		}
	}


	/**
	 * Records metadata for attachments of downloaded POIs, deduplicating blobs by SHA1. If two
	 * rows share a hash, both point at one attachments_data row. Size is always written as "0",
	 * and uploadComplete is always 1 because these files already exist on the server.
	 */
	private void storeAttachmentMetaData(JSONArray pois) throws JSONException {
		
		mDB.beginTransaction();

		for (int i=0; i < pois.length(); i++) {
			JSONObject poi = pois.getJSONObject(i);
			String poiId = poi.getString("id");
			String poiRowId= poi.getString("row_id");
			String objectClass = poi.getString("object_class");
			JSONArray attachments = poi.getJSONArray("attachments");

			for (int j=0;j<attachments.length(); j++) {

				JSONObject attachment = attachments.getJSONObject(j);
				String aId = attachment.getString("id");
				String mimeType = attachment.getString("mime_type");
				String name = attachment.getString("name");
				// SHA1 is always stored as upper case
				String sha1 = attachment.getString("sha1").toUpperCase();

				// Check if the attachment is already linked to the POI in the DB
				Cursor result = mDB.rawQuery("SELECT EXISTS( SELECT 1 FROM attachments WHERE poiId = ? AND aId = ? AND sha1 = ? LIMIT 1)", new String[]{poiId,aId, sha1});
				int fileExistsInDb = 0;
				if(result.moveToNext()) {
					fileExistsInDb = result.getInt(0);
				}
				result.close();

				if (fileExistsInDb >= 1) {
					FbHelper.i(TAG,"storeAttachmentMetaData: Attachment already exists. Skip. " + poiId + " - " + aId);
				} else {

					// Check if attachment data exists in the database
					Cursor dResult = mDB.rawQuery("SELECT EXISTS( SELECT 1 FROM attachments_data WHERE sha1 = ? LIMIT 1)", new String[]{sha1});
					int dataExistsInDb = 0;
					if(dResult.moveToNext()) {
						dataExistsInDb = dResult.getInt(0);
					}
					dResult.close();

					// Download URL of the attachment
					String url = mParent.getServer() +  "gotolistenapi/File/" + aId;

					// If the blob is already stored under this hash, the row is marked downloaded
					// (1). Otherwise it is marked 0, so downloadMissingAttachments fetches it.
					if(dataExistsInDb >= 1) {
						// Don't load the data
						FbHelper.i(TAG,String.format("storeAttachmentMetaData:Attachment Data %s - %s already exists. No need to download it again - but update meta data database entry",poiId, aId));
						mDB.execSQL("INSERT OR REPLACE INTO attachments (poiId, aId, sha1, rowId, fileName, mimeType, size, objectClass, url, uploadComplete, downloadComplete ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )",new String[]{poiId, aId, sha1, poiRowId, name, mimeType,  "0", objectClass, url,"1","1"});
					} else {
						// Create new row in attachments table
						FbHelper.i(TAG,"Attachment does not exist locally. Adding meta data now");
						mDB.execSQL("INSERT OR REPLACE INTO attachments (poiId, aId, sha1, rowId, fileName, mimeType, size, objectClass, url, uploadComplete, downloadComplete ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )",new String[]{poiId, aId, sha1, poiRowId, name, mimeType,  "0", objectClass, url,"1","0"});
					}
				}
			}
		}
		mDB.setTransactionSuccessful();
		mDB.endTransaction();
	}
	
	private void downloadMissingAttachments() {
		
		// Download attachments for POIs that did not finish or did not start to download
		syncTime("timeDownloadAttachmentsStarted");
		// Columns are read by position from SELECT *, so the indexes used below depend on the
		// table's declared column order.
		Cursor attachementsToDownload = mDB.rawQuery("SELECT * FROM attachments WHERE downloadComplete = 0", null);
		
		// The row count is the total shown in progress messages, for example "2 / 5" for the
		// second of five.
		int allAttachments = attachementsToDownload.getCount();
		int progressAttachments= 0;
		
		while (attachementsToDownload.moveToNext()) {
			String poiId = attachementsToDownload.getString(0);
			String aId = attachementsToDownload.getString(1);
			String aSha1 = attachementsToDownload.getString(2);
			String fname = attachementsToDownload.getString(4);
			String url = attachementsToDownload.getString(9);
			
			
			FbHelper.i(TAG,String.format("Downloading Attachement %s - %s '%s' from url :%s",poiId,aId,fname,url));
			
			progressAttachments += 1;
			
			syncProgress("sync_load_attachment",String.format("%d / %d",progressAttachments,allAttachments),allAttachments,progressAttachments);
			
			Request r = new Request.Builder().url(url).get().build();
			try {
				Response result = mHttp.newCall(r).execute();
				// Only status 200 counts as success. Any other code is logged and the row stays
				// pending for the next run.
				if(result.code() != 200) {
					FbHelper.w(TAG,String.format("Error downloading Attachement %s-%s '%s' from url %s. Response code is:%d",poiId,aId,fname,url,result.code()));
					result.close();
				} else {
					ContentValues datavalues = new ContentValues();
					datavalues.put("sha1",aSha1);
					datavalues.put("data",result.body().bytes());
					// The blob is keyed by hash, so downloading the same hash again replaces the
					// earlier copy.
					mDB.replace("attachments_data", null, datavalues);
					result.close();
					
					ContentValues d = new ContentValues();
					d.put("downloadComplete",true);
					// Marks every row with this attachment ID, whatever its poiId.
					mDB.update("attachments",d,"aId = ?",new String[]{aId});
				}
			} catch(Exception e) {
				// Error but it's OK to continue
				FbHelper.w(TAG, "Could not download attachment");
			}
			
		}
		
		attachementsToDownload.close();
		syncTime("timeDownloadAttachmentsDone");
	}
	
	/**
	 * Logs row counts before and after two deletes. The second delete sees the result of the
	 * first, so blobs referenced only by orphaned rows go in the same run.
	 */
	private void deletedUnreferencedAttachments() {
		
		FbHelper.i(TAG,"deletedUnreferencedAttachments()");
		// Delete attachments that are not referenced anymore
				Cursor attachmentsBefore = mDB.rawQuery("SELECT COUNT(poiId) FROM attachments",null);
				while(attachmentsBefore.moveToNext()) {
					FbHelper.i(TAG,"BEFORE num of attachments: " + attachmentsBefore.getInt(0));
				}
				attachmentsBefore.close();
				
				Cursor attachmentsDataBefore = mDB.rawQuery("SELECT COUNT(sha1) FROM attachments_data",null);
				while(attachmentsDataBefore.moveToNext()) {
					FbHelper.i(TAG,"BEFORE num of attachments_data: " + attachmentsDataBefore.getInt(0));
				}
				attachmentsDataBefore.close();
				
		try {
			// Get all attachments without POI and delete them from the attachments table
			mDB.execSQL("DELETE FROM attachments WHERE poiId not IN (SELECT id FROM pois WHERE id is not null)");
			// Get all attachments_data that are not used from the attachments table and delete them from the attachments_data table
			mDB.execSQL("DELETE FROM attachments_data WHERE sha1 not IN (SELECT sha1 FROM attachments WHERE sha1 is not null)");
		} catch (SQLException e) {
			FbHelper.logAndRecordWarning("Could not deleted unreferenced attachments", e);
		}
		
		Cursor attachmentsAfter = mDB.rawQuery("SELECT COUNT(poiId) FROM attachments",null);
		while(attachmentsAfter.moveToNext()) {
			FbHelper.i(TAG,"AFTER num of attachments: " + attachmentsAfter.getInt(0));
		}
		attachmentsAfter.close();
		
		Cursor attachmentsDataAfter = mDB.rawQuery("SELECT COUNT(sha1) FROM attachments_data",null);
		while(attachmentsDataAfter.moveToNext()) {
			FbHelper.i(TAG,"AFTER num of attachments_data: " + attachmentsDataAfter.getInt(0));
		}
		attachmentsDataAfter.close();
				
				
	}

	/**
	 * Hands each listed ID to the parent plugin, which performs the actual POI deletion.
	 */
	private void deleteDeletedPoisWithAttachments(JSONArray deletedPoiIds) {
		FbHelper.i(TAG, "Delete deleted POIs. Count: " + deletedPoiIds.length());
		for (int i=0;i < deletedPoiIds.length();i++) {
			String poiId = deletedPoiIds.optString(i);
			if (poiId != null) {
				mParent.deletePoiWithId(poiId);
			}
		}
	}
	
	// Send a progress message to Javascript
	void syncProgress(String i18nKey, String message, int maxLength, int progress) {
		// Built by string concatenation with single quotes and unquoted keys. For example,
		// ("sync_load_attachment", "2 / 5", 5, 2) produces title 'sync_load_attachment', msg '2 /
		// 5', total 5, done 2.
		String messagePayload = "{ " +
				"key:'sync_progress', " + 
				"payload:{ " +
					"title:'" + i18nKey + "', " +
					"msg:'" + message + "', " +
					"total:" + maxLength + ", " +
					"done:" + progress +
				"}}";
		
		mParent.notifyJavascript(messagePayload);
	}
	
	// Send custom "no connection" message to Javascript
	void syncNotOnline() {
		mParent.notifyJavascript("{ key:'sync_error', payload:{ title:'sync_error_msg', msg:'sync_no_connection'}}");
	}

	// Send custom "sync done" message to Javascript
	void syncDone() {
		mParent.notifyJavascript("{ key:'sync_done', payload:{}}");
	}
	
	/**
	 * Returns false on any IOException and true otherwise, even when some entries were skipped.
	 */
	private boolean unpackZip(File f , File output)
	{
		FbHelper.i("ZIP", "unpackZip: " + f + "  ->  " + output);
		try (InputStream is = new FileInputStream(f);
			 ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is)))
		{
			String filename;
			ZipEntry ze;
			byte[] buffer = new byte[4096];
			int count;

			while ((ze = zis.getNextEntry()) != null)
			{
				filename = ze.getName();

				// Matches only an entry whose whole name is .DS_Store. A nested path such as
				// dir/.DS_Store is not skipped.
				if(filename.equals(".DS_Store")) {
					// Hardcoded check because this might break unzipping. Skip it
					FbHelper.i(TAG, "Skipping .DS_Store because it might break unzipping");
					continue;
				}

				// Skip entries that would end up outside the output directory
				String outputPath = output.getCanonicalPath() + File.separator;
				if (!new File(output, filename).getCanonicalPath().startsWith(outputPath)) {
					FbHelper.w("ZIP", "Skipping entry outside target directory: " + filename);
					continue;
				}

				if (ze.isDirectory()) {
					File fmd = new File(output, filename);
					FbHelper.i("ZIP", "Create dir : "+ fmd.getAbsolutePath());
					fmd.mkdirs();
					continue;
				}

				File targetFile = new File(output, filename);
				Path filenamePath = targetFile.toPath().toAbsolutePath();

				// Create parent directory
				Path parent = filenamePath.getParent();
				File parentFile = parent.toFile();
				parentFile.mkdirs();

				FbHelper.i("ZIP", "Create file: "+ targetFile.getAbsolutePath());
				// An existing file at the target path is truncated and overwritten.
				try (FileOutputStream targetFOS = new FileOutputStream(targetFile)) {
					// reading and writing
					while ((count = zis.read(buffer)) != -1) {
						targetFOS.write(buffer, 0, count);
					}
				}
				zis.closeEntry();
			}
		}
		catch(IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

}
