/*
 * Describes one EPG source and the archive file names derived from its base name.
 */
package com.valsano.perfectplayer.epg;

public class EpgSource {
    public long id = -1;
    public String userId = null;
    public int numPref = 0;
    public String baseName = null; // base file name
    public String sourceName = null;
    public int type = 1; // 2 - JTV archive, otherwise XMLTV
    public int priority = 1;
    public int shift = 0; // time shift in hours

    public boolean enabled = false;
    
    /**
     * Type 2 gives the JTV archive name and any other type gives the XML name. For example, base
     * name "tv" yields "tv.jtv.zip" or "tv.xml.gz".
     */
    public String getArchiveFileName() {
        if (type == 2) {
            return baseName + ".jtv.zip";
        } else {
            return getXmlFileName();
        }
    }
    
    
    public String getXmlFileName() {
        return baseName + ".xml.gz";
    }

    /**
     * Compares userId and sourceName with null handling, then compares id, numPref, type, priority
     * and shift exactly. baseName and enabled play no part.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof EpgSource) {
            if (userId == null && ((EpgSource)o).userId != null) {
                return false;
            }
            if (userId != null && !userId.equals(((EpgSource)o).userId)) {
                return false;
            }
            if (sourceName == null && ((EpgSource)o).sourceName != null) {
                return false;
            }
            if (sourceName != null && !sourceName.equals(((EpgSource)o).sourceName)) {
                return false;
            }
            return id == ((EpgSource)o).id
                    && numPref == ((EpgSource)o).numPref
                    && type == ((EpgSource)o).type
                    && priority == ((EpgSource)o).priority
                    && shift == ((EpgSource)o).shift;
        }
        return false;
    }
}
