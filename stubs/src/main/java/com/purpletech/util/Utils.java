/*
 * Stand-in for the outside utility library's com.purpletech.util.Utils, which no registry serves.
 * Only the member the console calls; it hands on to commons-lang's HTML escaper.
 */
package com.purpletech.util;

import org.apache.commons.lang.StringEscapeUtils;

public class Utils {
  public static String htmlescape(String s) {
    return StringEscapeUtils.escapeHtml(s);
  }
}
