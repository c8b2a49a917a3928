/*
 * Mirrors app logging into Firebase Crashlytics: each level method writes to Android's Log and
 * also appends the message to the Crashlytics log, while the warning helpers additionally record
 * an exception as a non-fatal report. The setKey overloads attach typed custom keys, named by the
 * Key enum, to later reports.
 */
package de.velvalio.tablano.core;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

class FbHelper {

  /**
   * Fixed set of custom-key names; each id equals its constant's name.
   */
  enum Key {
    USER("USER"), SERVER("SERVER"), TIMEOUT("TIMEOUT");

    private final String id;

    Key(String id) {
      this.id = id;
    }

    public String getId() {
      return id;
    }
  }

  public static void setKey(Key key, String value) {
    FirebaseCrashlytics.getInstance().setCustomKey(key.getId(), value);
  }

  public static void setKey(Key key, int value) {
    FirebaseCrashlytics.getInstance().setCustomKey(key.getId(), value);
  }

  public static void setKey(Key key, float value) {
    FirebaseCrashlytics.getInstance().setCustomKey(key.getId(), value);
  }

  public static void setKey(Key key, double value) {
    FirebaseCrashlytics.getInstance().setCustomKey(key.getId(), value);
  }

  public static void setKey(Key key, boolean value) {
    FirebaseCrashlytics.getInstance().setCustomKey(key.getId(), value);
  }

  public static void logAndRecordWarning(String message) {
    Log.w("FbHelper", message);
    // The Exception is built from the message alone, so its recorded stack trace points here
    // rather than at the caller.
    FirebaseCrashlytics.getInstance().recordException(new Exception(message));
  }

  public static void logAndRecordWarning(String message, Throwable throwable) {
    Log.w("FbHelper", message, throwable);
    FirebaseCrashlytics.getInstance().log(message);
    FirebaseCrashlytics.getInstance().recordException(throwable);
  }

  public static void d(String tag, String message) {
    Log.d(tag, message);
    FirebaseCrashlytics.getInstance().log(message);
  }

  public static void i(String tag, String message) {
    Log.i(tag, message);
    FirebaseCrashlytics.getInstance().log(message);
  }

  public static void w(String tag, String message) {
    Log.w(tag, message);
    FirebaseCrashlytics.getInstance().log(message);
  }

  /**
   * Unlike logAndRecordWarning, the throwable only goes to Log; Crashlytics receives just the
   * message text.
   */
  public static void w(String tag, String message, Throwable throwable) {
    Log.w(tag, message, throwable);
    FirebaseCrashlytics.getInstance().log(message);
  }

}
