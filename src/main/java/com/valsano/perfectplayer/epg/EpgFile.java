/*
 * Mutable holder for one EPG file's metadata and programmes; lastModified starts at -1 and
 * programs starts empty.
 */
package com.valsano.perfectplayer.epg;

import java.util.ArrayList;

public class EpgFile {
	public long lastModified;
	public String name;
	public String url;
	public String fileName;
	public ArrayList<EpgProgramme> programs;
	
	public EpgFile() {
		lastModified = -1;
		name = null;
		url = null;
		fileName = null;
		programs = new ArrayList<EpgProgramme>();
	}
}
