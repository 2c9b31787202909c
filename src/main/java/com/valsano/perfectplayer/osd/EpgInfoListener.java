/*
 * Callback that receives an EPG programme whenever its info changes.
 */
package com.valsano.perfectplayer.osd;

import com.valsano.perfectplayer.epg.EpgProgramme;

public interface EpgInfoListener {
  public void onEpgInfoChanged(EpgProgramme epgEvent);
}
