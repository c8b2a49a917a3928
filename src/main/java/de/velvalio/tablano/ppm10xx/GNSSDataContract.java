package de.velvalio.tablano.ppm10xx;

import android.net.Uri;

/**
 * Contract of the GNSS data content provider of the app "PPM Commander".
 */
public class GNSSDataContract {

	/**
	 * Authority of the PPM Commander provider. Every data URI below is derived from it. The
	 * observer matches incoming notification URIs against those derived URIs with equals, so
	 * changing this value makes every query fail and no change is ever recognised.
	 */
	public static final String AUTHORITY = "de.pilablu.provider.gnssdata";
	public static final Uri CONTENT_URI = Uri.parse( "content://" + AUTHORITY );

	/**
	 * Represents the status information of all current inputs to PPM Commander.
	 */
	public static final class DataStatus {
		/// MIME type of the content
		public static final String CONTENT_TYPE = "vnd.android.cursor.item/de.pilablu.status";
		/// The name of the current input type
		public final static String INPUT_TYPE = "input_type";
		/// The name of the currently connected device (Bluetooth or USB)
		public final static String DEV_CONNECTED = "dev_connected";
		/// The connection state of the NTRIP client
		public final static String NTRIP_CONNECTED = "ntrip_connected";
		/// RTCM correction data processing state
		public final static String PROCESSING_RTCM = "processing_rtcm";
		/// URI to this data
		public static final Uri CONTENT_URI = Uri.withAppendedPath(GNSSDataContract.CONTENT_URI, "status");
		/// List of all columns that are filled by a content query
		public static final String[] PROJECTION = {INPUT_TYPE, DEV_CONNECTED, NTRIP_CONNECTED, PROCESSING_RTCM};
		/// Possible value of the INPUT_TYPE column - no input
		public static final String GPS_OFFLINE = "GPS_OFFLINE";
		/// Possible value of the INPUT_TYPE column - internal receicer
		public static final String GPS_ONBOARD = "GPS_ONBOARD";
		/// Possible value of the INPUT_TYPE column - external receiver (Bluetooth)
		public static final String GPS_BLUETOOTH = "GPS_BLUETOOTH";
		/// Possible value of the INPUT_TYPE column - external receiver (USB)
		public static final String GPS_USB = "GPS_USB";
		/// Possible value of the INPUT_TYPE column - simulation of coordinates
		public static final String GPS_SIMULATION = "GPS_SIMULATION";
	}

	/**
	 * Represents the position fix type data, received at the input RTCM client.
	 */
	public static final class DataPTL {
		/// MIME type of the content
 		public static final String CONTENT_TYPE = "vnd.android.cursor.item/de.pilablu.ptl";
		/// Constant double value of the easting coordinate part
		public static final String EASTING = "easting";
		/// Constant double value of the northing coordinate part
		public static final String NORTHING = "northing";
		/// Constant double value of the height coordinate part (above a reference surface)
		public static final String HEIGHT = "height";
		/// Constant string value of the relaiable fix type data - filtered position fix type of the configured (NMEA) system
		public static final String RTCM_FIX = "rtcm_fix";
		/// URI to this data
		public static final Uri CONTENT_URI = Uri.withAppendedPath(GNSSDataContract.CONTENT_URI, "ptl");
		/// List of all columns that are filled by a content query
		public static final String[] PROJECTION = {EASTING, NORTHING, HEIGHT, RTCM_FIX };
		/// Constant string value of the relaiable non-fix type data
		public static final String RTCM_FIX_OFF = "FIX_OFF";
		/// Constant string value of the relaiable single-point type data
		public static final String RTCM_FIX_SYS = "FIX_SYS";
		/// Constant string value of the relaiable fix type data - fix XY only
		public static final String RTCM_FIX_XY = "FIX_XY";
		/// Constant string value of the relaiable fix type data - fix Z only
		public static final String RTCM_FIX_Z = "FIX_Z";
		/// Constant string value of the relaiable fix type data  - fix XYZ only
		public static final String RTCM_FIX_XYZ = "FIX_XYZ";
	}

	/**
	 * Represents data of a "$GPRMC" NMEA message.
	 */
	public static final class DataRMC {
		/// MIME type of the content
		public static final String CONTENT_TYPE = "vnd.android.cursor.item/de.pilablu.rmc";
		/// Constant string value - UTC time
		public static final String UTC_TIME = "utc_time";
		/// Constant string value - navigation status
		public static final String NAV_STATUS = "nav_status";
		/// Constant double value - latitude
		public static final String LATITUDE = "latitude";
		/// Constant double value - longitude
		public static final String LONGITUDE = "longitude";
		/// Constant float value - speed over ground
		public static final String SPEED = "speed";
		/// Constant float value - course in degrees
		public static final String COURSE = "course";
		/// Constant float value - magnetic variation in degrees
		public static final String VARIATION = "variation";
		/// URI to this data
		public static final Uri CONTENT_URI = Uri.withAppendedPath(GNSSDataContract.CONTENT_URI, "rmc");
		/// List of all columns that are filled by a content query
		public static final String[] PROJECTION = {UTC_TIME, NAV_STATUS, LATITUDE, LONGITUDE, SPEED, COURSE, VARIATION};
	}

	/**
	 * Represents data of an RTKLIB solution message.
	 */
	@Deprecated
	public static final class DataRTCM {
		/// MIME type of the content
		public static final String CONTENT_TYPE = "vnd.android.cursor.item/de.pilablu.rtcm";
		/// The Connection state of the NTRIP client
		public final static String NTRIP_CONNECTED = "ntrip_connected";
		/// URI to this data
		public static final Uri CONTENT_URI = Uri.withAppendedPath(GNSSDataContract.CONTENT_URI, "rtcm");
		/// List of all columns that are filled by a content query
		public static final String[] PROJECTION = {NTRIP_CONNECTED};
	}

    /**
     * Represants data of a "$GPGGA" NMEA message.
	 * Changes are notified for "content://de.pilablu.provider.gnssdata/gga".
     */
    public static final class DataGGA {
        /// MIME type of the content
        public static final String CONTENT_TYPE = "vnd.android.cursor.item/de.pilablu.gga";

        /// Constant string value - UTC time
        public static final String UTC_TIME = "utc_time";
        /// Constant string value - GPS quality
        public static final String GPS_QUALITY = "gps_quality";
        /// Constant double value - latitude in radians
        public static final String LATITUDE = "latitude";
        /// Constant double value - longitude in radians
        public static final String LONGITUDE = "longitude";
        /// Constant double value - height in meter
        public static final String HEIGHT = "height";
        /// Constant short value - number of satellites used
        public static final String TRACKED_SATS = "tracked_sats";
        /// Constant float value - horizontal dilution of precision
        public static final String HDOP = "hdop";
        /// Constant double value - geoid height in meter
        public static final String GEOID_HEIGHT = "geoid_height";
        /// Constant double value - age of differential GPS data
        public static final String DGPS_AGE = "dgps_age";
        /// Constant short value - ID of the differential GPS station
        public static final String DGPS_STATION = "dgps_station";

        /// URI to this data
        public static final Uri CONTENT_URI = Uri.withAppendedPath(GNSSDataContract.CONTENT_URI, "gga");
        /// List of all columns that are filled by a content query
        public static final String[] PROJECTION = {
                GPS_QUALITY, LONGITUDE, LATITUDE, HEIGHT, TRACKED_SATS, DGPS_AGE, DGPS_STATION, HDOP, GEOID_HEIGHT, UTC_TIME
        };

		/// Constant string value of the gps quality data - undefined/initial state
		public static final String GPS_QUALITY_UNDEFINED = "UNDEFINED";
		/// Constant string value of the gps quality data - invalid fix without position
		public static final String GPS_QUALITY_NO_FIX = "NO_FIX";
		/// Constant string value of the gps quality data - valid 3D fix
		public static final String GPS_QUALITY_GPS_FIX = "GPS_FIX";
		/// Constant string value of the gps quality data - valid 3D fix including differential corrections
		public static final String GPS_QUALITY_DGPS_FIX = "DGPS_FIX";
		/// Constant string value of the gps quality data - valid 3D fix with PPS signal
		public static final String GPS_QUALITY_PPS_FIX = "PPS_FIX";
		/// Constant string value of the gps quality data - RTK with fixed ambiguities
		public static final String GPS_QUALITY_RTK_FIXED = "RTK_FIXED";
		/// Constant string value of the gps quality data - RTK with float ambiguities
		public static final String GPS_QUALITY_RTK_FLOAT = "RTK_FLOAT";
		/// Constant string value of the gps quality data - fix using dead reckoning or IMU
		public static final String GPS_QUALITY_ESTIMATED = "ESTIMATED";
		/// Constant string value of the gps quality data - position entered by user
		public static final String GPS_QUALITY_MANUALMODE = "MANUALMODE";
		/// Constant string value of the gps quality data - fix using simulator
		public static final String GPS_QUALITY_SIMULATION = "SIMULATION";
		/// Constant string value of the gps quality data - rough estimate using almanac
		public static final String GPS_QUALITY_ALMANAC = "ALMANAC";

    }

	/**
	 * Represants data of a "$GPGSA" NMEA message.
	 */
	public static final class DataGSA {
		/// MIME type of the content
		public static final String CONTENT_TYPE = "vnd.android.cursor.item/de.pilablu.gsa";
		/// Constant float value - positional dilution of precision
		public static final String PDOP = "pdop";
		/// Constant float value - horizontal dilution of precision
		public static final String HDOP = "hdop";
		/// Constant float value - vertical dilution of precision
		public static final String VDOP = "vdop";
		/// URI to this data
		public static final Uri CONTENT_URI = Uri.withAppendedPath(GNSSDataContract.CONTENT_URI, "gsa");
		/// List of all columns that are filled by a content query
		public static final String[] PROJECTION = {PDOP, HDOP, VDOP};
    }

	/**
	 * Represents pseudorange noise statistics.
	 */
	public static final class DataGST {
		/// MIME type of the content
		public static final String CONTENT_TYPE = "vnd.android.cursor.item/de.pilablu.gst";
		/// Constant float value - horizontal deviation in meter
		public static final String DEVIATION_POS = "dev_pos";
		/// Constant float value - vertical deviation in meter
		public static final String DEVIATION_ALT = "dev_alt";
		/// URI to this data
		public static final Uri CONTENT_URI = Uri.withAppendedPath(GNSSDataContract.CONTENT_URI, "gst");
		/// List of all columns that are filled by a content query
		public static final String[] PROJECTION = {DEVIATION_POS, DEVIATION_ALT};
	}
}
