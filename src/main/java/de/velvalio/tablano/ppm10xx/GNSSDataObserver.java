/*
 * Turns provider change notifications for the GGA and GST URIs into NMEA sentences. onChange
 * queries the changed URI with the matching projection, reads the first row, and builds the
 * sentence body field by field. wrapWithChecksum then adds the '$' prefix and a '*' plus a hex
 * checksum. The result goes to whichever NmeaObserver is set at that moment; until setNmeaObserver
 * is called, sentences are built and dropped. Any other URI is ignored.
 */
package de.velvalio.tablano.ppm10xx;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Converts GNSS data changes published by PPM Commander to NMEA sentences
 * and passes them to an NmeaObserver.
 */
public class GNSSDataObserver extends ContentObserver {
    private Context ctx;
    private NmeaObserver nmeaObserver;

    public GNSSDataObserver(Context ctx) {
        // Passing no Handler makes onChange run directly on the thread that delivers the
        // notification, not on a looper.
        super(null);
        this.ctx = ctx;
    }

    /**
     * The field is read again for each sentence, so replacing the observer takes effect with the
     * next notification.
     */
    public void setNmeaObserver(NmeaObserver nmeaObserver) {
        this.nmeaObserver = nmeaObserver;
    }
    @Override
    public void onChange(boolean selfChange) {
        // A null URI equals neither content URI, so this overload produces no sentence.
        onChange(selfChange, null);
    }

    /**
     * Receives the change notifications sent by PPM Commander. We convert them to NMEA format here and
     * call the NmeaObserver.
     *
     * @param selfChange true if the change was caused by this observer
     * @param uri URI of the changed resource
     */
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // The URI must match exactly; a URI with an appended id or path segment is ignored.
        if (GNSSDataContract.DataGGA.CONTENT_URI.equals(uri)) {
            Cursor cursor = this.ctx.getContentResolver().query(uri, GNSSDataContract.DataGGA.PROJECTION,
                    null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                String utcTime = cursor.getString(cursor.getColumnIndex(GNSSDataContract.DataGGA.UTC_TIME));
                int quality = qualityToInt(cursor.getString(cursor.getColumnIndex(GNSSDataContract.DataGGA.GPS_QUALITY)));
                // The provider gives radians and NMEA needs degrees, e.g. PI/4 becomes 45.0.
                double latitude = (cursor.getDouble(cursor.getColumnIndex(GNSSDataContract.DataGGA.LATITUDE)) / Math.PI) * 180.0;
                double longitude = (cursor.getDouble(cursor.getColumnIndex(GNSSDataContract.DataGGA.LONGITUDE)) / Math.PI) * 180.0;
                short trackedSats = cursor.getShort(cursor.getColumnIndex(GNSSDataContract.DataGGA.TRACKED_SATS));
                float hdop = cursor.getFloat(cursor.getColumnIndex(GNSSDataContract.DataGGA.HDOP));
                double height = cursor.getDouble(cursor.getColumnIndex(GNSSDataContract.DataGGA.HEIGHT));
                double geoidHeight = cursor.getDouble(cursor.getColumnIndex(GNSSDataContract.DataGGA.GEOID_HEIGHT));
                double dgpsAge = cursor.getDouble(cursor.getColumnIndex(GNSSDataContract.DataGGA.DGPS_AGE));
                short dgpsStation= cursor.getShort(cursor.getColumnIndex(GNSSDataContract.DataGGA.DGPS_STATION));
                cursor.close();

                StringBuilder sb = new StringBuilder();
                sb.append("GPGGA").append(",");
                sb.append(this.convertTime(utcTime)).append(",");
                // The sign goes into the hemisphere, the value without it.
                sb.append(this.convertDecimalToDecimalMinute(Math.abs(latitude))).append(",");
                sb.append(latitude < 0 ? "S" : "N").append(",");
                // The hundreds digit widens longitude to the three-digit degree field of GGA.
                // Example: 8.5 becomes "00830.00000", 120.5 becomes "12030.00000".
                sb.append((int) (Math.abs(longitude) / 100)).append(this.convertDecimalToDecimalMinute(Math.abs(longitude) % 100)).append(",");
                sb.append(longitude < 0 ? "W" : "E").append(",");
                // This is the 0 to 9 GGA quality digit from qualityToInt.
                sb.append(quality).append(",");
                sb.append(trackedSats).append(",");
                sb.append(hdop).append(",");
                sb.append(height).append(",");
                sb.append("M").append(",");
                sb.append(geoidHeight).append(",");
                sb.append("M").append(",");
                // Math.round rounds halves up, e.g. 2.5 becomes 3 and 2.4 becomes 2.
                sb.append(Math.round(dgpsAge)).append(",");
                sb.append(dgpsStation);

                String nmea = this.wrapWithChecksum(sb);

                if (this.nmeaObserver != null) {
                    this.nmeaObserver.onNmeaSentence(nmea);
                }
            }
        }

        // This is a separate test rather than an else branch; the two URIs differ, so at most one
        // branch runs.
        if (GNSSDataContract.DataGST.CONTENT_URI.equals(uri)) {
            Cursor cursor = this.ctx.getContentResolver().query(uri, GNSSDataContract.DataGST.PROJECTION,
                    null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                float devAlt = cursor.getFloat(cursor.getColumnIndex(GNSSDataContract.DataGST.DEVIATION_ALT));
                float devPos = cursor.getFloat(cursor.getColumnIndex(GNSSDataContract.DataGST.DEVIATION_POS));
                cursor.close();
                // The body becomes "GPGST,,,,,,pos,pos,alt". Time, RMS, both ellipse axes and
                // orientation are left empty. The horizontal deviation fills both the latitude and
                // longitude error fields, and the vertical deviation fills the altitude error.
                StringBuilder sb = new StringBuilder();
                sb.append("GPGST").append(",");
                sb.append(",");
                sb.append(",");
                sb.append(",");
                sb.append(",");
                sb.append(",");
                sb.append(devPos).append(",");
                sb.append(devPos).append(",");
                sb.append(devAlt);

                String nmea = this.wrapWithChecksum(sb);

                if (this.nmeaObserver != null) {
                    this.nmeaObserver.onNmeaSentence(nmea);
                }
            }
        }
    }
    String convertTime(String utcTime) {
        // Only the colons are removed, e.g. "12:34:56.00" becomes "123456.00".
        return utcTime.replace(":", "");
    }

    /**
     * XORs every UTF-8 byte of the body, which lies between '$' and '*'. A body of just "A" (0x41)
     * gives "$A*41". putInt sign-extends the byte, and index 3 of the big-endian buffer is its low
     * byte, so 0xA5 prints as "a5". Hex digits are lowercase.
     */
    String wrapWithChecksum(StringBuilder sb) {
        String str = sb.toString();
        byte sum = 0x00;
        for (byte b: str.getBytes(StandardCharsets.UTF_8)) {
            sum = (byte) (sum ^ b);
        }
        ByteBuffer buf = ByteBuffer.allocate(4);
        buf.putInt(sum);
        return '$'+ str  + "*" + String.format("%02x", buf.array()[3]);
    }
    /**
     * UNDEFINED and NO_FIX both map to 0. An unrecognised name is logged and also reported as 0.
     */
    int qualityToInt(String quality){
        switch(quality) {
            case GNSSDataContract.DataGGA.GPS_QUALITY_UNDEFINED:
                return 0;
            case GNSSDataContract.DataGGA.GPS_QUALITY_NO_FIX:
                return 0;
            case GNSSDataContract.DataGGA.GPS_QUALITY_GPS_FIX:
                return 1;
            case GNSSDataContract.DataGGA.GPS_QUALITY_DGPS_FIX:
                return 2;
            case GNSSDataContract.DataGGA.GPS_QUALITY_PPS_FIX:
                return 3;
            case GNSSDataContract.DataGGA.GPS_QUALITY_RTK_FIXED:
                return 4;
            case GNSSDataContract.DataGGA.GPS_QUALITY_RTK_FLOAT:
                return 5;
            case GNSSDataContract.DataGGA.GPS_QUALITY_ESTIMATED:
                return 6;
            case GNSSDataContract.DataGGA.GPS_QUALITY_MANUALMODE:
                return 7;
            case GNSSDataContract.DataGGA.GPS_QUALITY_SIMULATION:
                return 8;
            case GNSSDataContract.DataGGA.GPS_QUALITY_ALMANAC:
                return 9;
        }
        Log.w("PPM", "Unknown fix quality: " + quality);
        return 0;
    }
    /**
     * Writes the whole degrees as two digits and the fraction times 60 as minutes with two integer
     * and five fraction digits. Example: 48.1173 gives "48" and 0.1173 times 60, which is 7.038,
     * giving "07.03800", so the result is "4807.03800". Both formatters keep only two integer
     * digits, so 120 degrees would print as "20"; the longitude caller supplies the hundreds digit
     * itself.
     */
    String convertDecimalToDecimalMinute(double coordinate){
        int number = (int)coordinate;
        // Locale.US keeps '.' as the decimal separator whatever the device locale is.
        NumberFormat numberInstance = DecimalFormat.getNumberInstance(Locale.US);
        numberInstance.setMinimumIntegerDigits(2);
        numberInstance.setMaximumIntegerDigits(2);

        String numberPart =  numberInstance.format(number);

        NumberFormat decimalInstance = DecimalFormat.getNumberInstance(Locale.US);
        decimalInstance.setMinimumIntegerDigits(2);
        decimalInstance.setMaximumIntegerDigits(2);
        decimalInstance.setMinimumFractionDigits(5);
        decimalInstance.setMaximumFractionDigits(5);

        // Ties at the fifth minute decimal round to the even digit.
        decimalInstance.setRoundingMode(RoundingMode.HALF_EVEN);

        double decimalNumber = coordinate - number;
        decimalNumber = decimalNumber * 60.0;

        String decimalPart = decimalInstance.format(decimalNumber);
        return numberPart + decimalPart;
    }
}
