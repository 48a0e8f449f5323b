/*
 * Stand-in for the imaging server's plug-in API (the host program is not part of this code):
 * only the members that the plug-ins implement or call.
 */
package com.velrador.export.plugin;

public interface EventHandler {
}
