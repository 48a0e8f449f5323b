/*
 * Stand-in for the imaging server (host program, not part of this code): the context a decoder
 * puts a document's metadata into. Keeps the values in the order they were put.
 */
package com.velrador.export.host;

import com.velrador.export.plugin.MetaContext;

import java.util.LinkedHashMap;

public class HostMetaContext
  extends LinkedHashMap
  implements MetaContext {
  public void put(String key, Object value) {
    super.put(key, value);
  }
}
