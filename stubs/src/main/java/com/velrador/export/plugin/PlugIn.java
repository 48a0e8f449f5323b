/*
 * Stand-in for the imaging server's plug-in API (the host program is not part of this code):
 * only the members that the plug-ins implement or call.
 */
package com.velrador.export.plugin;

import java.io.File;

public interface PlugIn {
  void create(File homeDirectory)
    throws Exception;

  void destroy();

  FormatHandler[] getFormatHandlers();

  String getName();

  String getVersion();

  EventHandler[] getEventHandlers();

  String getDeveloperID();

  String getInfoURL();

  UserHandler[] getUserHandlers();
}
