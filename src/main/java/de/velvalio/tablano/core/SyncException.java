/*
 * Checked exception for sync failures carrying a numeric error code alongside the message and
 * optional cause.
 */
package de.velvalio.tablano.core;

class SyncException extends Exception {
  public int errorCode;

  public SyncException(String message, int errorCode, Throwable throwable) {
    super(message, throwable);
    this.errorCode = errorCode;
  }

  public SyncException(String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }
}
