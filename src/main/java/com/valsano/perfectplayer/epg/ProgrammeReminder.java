/*
 * Holds one programme reminder as stored in the notification table.
 */
package com.valsano.perfectplayer.epg;

public class ProgrammeReminder {
    public long id = -1;
    public long start = 0;
    public long stop = 0;
    public String title = null;
    public String channelName = null;
    public String channelUrl = null;
    
    /**
     * Equality uses only start, title, channelName and channelUrl, ignoring id and stop. So a
     * reminder read from the database with its id matches a probe built with id -1.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || ProgrammeReminder.class != o.getClass()) 
            return false;
        ProgrammeReminder that = (ProgrammeReminder)o;
        if (start != that.start)
            return false;
        if (title != null ? !title.equals(that.title) : that.title != null)
            return false;
        if (channelName != null ? !channelName.equals(that.channelName) : that.channelName != null)
            return false;
        if (channelUrl != null ? !channelUrl.equals(that.channelUrl) : that.channelUrl != null)
            return false;
        return true;
    }
}
