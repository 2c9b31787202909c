/*
 * Holds one programme's title, details, and start and stop times in milliseconds.
 */
package com.valsano.perfectplayer.epg;

public class EpgProgramme {
    public String title = null;
    public long start = 0;
    public long stop = 0;
    public String description = null;
    public String category = null;
}
