/*
 * Single-method contract that maps one string to another.
 */
package com.valsano.perfectplayer.plugins;

public interface StringMapper
{

  public String map(String p_source);
}
