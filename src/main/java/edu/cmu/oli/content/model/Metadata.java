package edu.cmu.oli.content.model;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Meta data of a package or resource: values by name, in the order they were set.
 */
public final class Metadata {

  // meta data values by name, in order
  private final Map<String, String> values = new LinkedHashMap<String, String>();

  /**
   * Sets the value of the named entry.
   *
   * @param name entry name
   * @param value entry value
   */
  public void setValue(final String name, final String value) {
    values.put(name, value);
  }

  /**
   * @param name entry name
   * @return the value of the named entry, or null when it is not set
   */
  public String getValue(final String name) {
    return values.get(name);
  }

  /**
   * @return entry names, in order
   */
  public Iterator<String> names() {
    return values.keySet().iterator();
  }
}
