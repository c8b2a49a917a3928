package de.velvalio.tablano.ppm10xx;

/**
 * Interface for observing processed NMEA messages.
 */
interface NmeaObserver {

    /**
     * Called after each processed NMEA sentence.
     *
     * @param nmea an NMEA sentence
     */
    void onNmeaSentence(String nmea);
}
