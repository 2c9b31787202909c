/*
 * Pairs a tvg name with an EPG id and orders such pairs by name, then by whether the id is text,
 * then by the id itself.
 */
package com.valsano.perfectplayer.epg;

public class ChannelMapping implements Comparable<ChannelMapping> {
	private String tvgName = null;
	private String epgId = null;
	private boolean hasTextId = false;

	public ChannelMapping(String tvgName, String epgId) {
		this.tvgName = tvgName;
		this.epgId = epgId;
		// An id counts as text only when its first character is not a digit, so "bbc1" gives true
		// while "101", "" and null give false.
		hasTextId = (epgId != null && epgId.length() > 0 && !Character.isDigit(epgId.charAt(0)));
	}
	
	@Override
	public int compareTo(ChannelMapping other) {
		// Null names sort before any non-null name, and two null names compare equal.
		if (tvgName == null) {
			return other.tvgName != null ? -1 : 0;
		}
		if (other.tvgName == null) {
			return 1;
		}
		int tvgNameCmp = tvgName.compareTo(other.tvgName);
		if (tvgNameCmp != 0) {
			return tvgNameCmp;
		}
		// For equal names, a digit-led id sorts before a text id.
		if (hasTextId && !other.hasTextId) {
			return 1;
		}
		if (!hasTextId && other.hasTextId) {
			return -1;
		}
		if (epgId == null) {
			return other.epgId != null ? -1 : 0;
		}
		if (other.epgId == null) {
			return 1;
		}
		return epgId.compareTo(other.epgId);
	}

	public String getEpgId() {
		return epgId;
	}

	public String getTvgName() {
		return tvgName;
	}
}
