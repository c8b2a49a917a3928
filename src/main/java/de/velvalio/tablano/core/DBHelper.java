package de.velvalio.tablano.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Each user gets a separate database file, named from a hash of the user name.
 */
public class DBHelper extends SQLiteOpenHelper {

  private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

  public DBHelper(Context context, String dbname) {
    // Version 3. Opening a file that has a different stored version makes onUpgrade drop and
    // recreate every table.
    super(context, dbName(dbname), null, 3);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    FbHelper.i("XXX", "Create SQL tables");

    // POIs Table
    // XXX: add index on id NUMBER
    // Value: POI JSON Data
    db.execSQL(
            "CREATE TABLE pois (id NUMERIC UNIQUE PRIMARY KEY, value TEXT, timestamp TEXT, dirty BOOL)");

    // Templates Table
    // tId: Template ID
    // value: complete Template definition JSON
    db.execSQL(
            "CREATE TABLE templates (tId NVARCHAR(32) UNIQUE PRIMARY KEY, name TEXT, url TEXT, value TEXT, timestamp TEXT)");

    // Attachements table
    // poiId: ID of POI this attachment belongs to
    // aId: full ID of the attachment
    // sha1: SHA1 checksum of the attachment file
    // rowId: ID of the attachement resource
    // fileName: non-sluged fileName of attachment
    // caption: optional caption text for the image
    // mimeType: MIME type of the attachment
    // objectClass: objectClass attribute of the attachment
    // size: filesize in bytes before base64 encoding
    // url: full URL to download the attachment
    // uploadComplete: flag indicating if the upload of the attachment is
    // complete
    // downloadComplete: flag indicating if the download of the attachment is
    // complete (measured agains size attribute)
    db.execSQL(
            "CREATE TABLE attachments (poiId NUMERIC, aId NUMERIC, sha1 NVARCHAR(40), rowId NVARCHAR(32), fileName TEXT, caption TEXT, mimeType TEXT, size INTEGER, objectClass TEXT, url TEXT, uploadComplete BOOL, downloadComplete BOOL )");

    // ATTACHMENTS' DATA TABLE
    // sha1: stores the SHA1 of the attachment file; data will only be stored
    // once for two attachments with the same SHA1
    // data: BLOB of attachment data bytes
    db.execSQL(
            "CREATE TABLE attachments_data (sha1 NVARCHAR(40) UNIQUE PRIMARY KEY, data BLOB)");

    // DOMAINS TABLE
    // id: ID of the domain definition
    // value: JSON data for the domain definition
    db.execSQL("CREATE TABLE domains (id TEXT UNIQUE PRIMARY KEY, value TEXT)");

    // PASSWORD TABLE
    db.execSQL(
            "CREATE TABLE passwd (user NVARCHAR(1024) UNIQUE PRIMARY KEY, hashedPasswd TEXT, token TEXT)");

    FbHelper.i("XXX", "Done creating SQL tables");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // XXX: do not drop tables in the production version but compare
    // oldVersion and newVersion and use logic to just add changes

    // XXX: issue warning that new database will be generated

    FbHelper.i("XXX", "Drop SQL tables");

    // Every table is dropped, including local POIs, attachment data and passwords, so an upgrade
    // always starts from empty tables built by onCreate.
    db.execSQL("DROP TABLE IF EXISTS pois");
    db.execSQL("DROP TABLE IF EXISTS templates");
    db.execSQL("DROP TABLE IF EXISTS attachments");
    db.execSQL("DROP TABLE IF EXISTS attachments_data");
    db.execSQL("DROP TABLE IF EXISTS domains");
    db.execSQL("DROP TABLE IF EXISTS passwd");
    onCreate(db);
  }

  @Override
  public String getDatabaseName() {
    return super.getDatabaseName();
  }

  private static String dbName(String user) {
    // MD5 gives 16 bytes, which become 32 uppercase hex characters, for example "tablano-"
    // followed by 32 of 0-9A-F. The same user always maps to the same file.
    String ret = "tablano-" + md5(user);
    // The plain user name goes to both logcat and the Crashlytics log.
    FbHelper.i("DBHelper", "Create/Open DB with name: " + ret + " for " + "user: " + user);
    return ret;
  }

  private static String md5(String in) {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("MD5");
      // getBytes() uses the platform default charset, so for non-ASCII names the hash depends on
      // that charset. A null user throws here.
      digest.update(in.getBytes());
      return bytesToHex(digest.digest());
    } catch (NoSuchAlgorithmException e) {
      FbHelper.logAndRecordWarning("Could not create MD5 hash", e);
    }
    // If MD5 is unavailable, the raw user name is returned, which names a different file than the
    // hashed form.
    return in;
  }

  private static String bytesToHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++) {
      // Java bytes are signed, so the mask maps them to 0..255. For example, byte -1 becomes 0xFF,
      // which gives "FF".
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v >>> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }

}
