/*
 * Replacement for the maker's preference library (edu.cmu.oli.preference), which cannot be had
 * here: a small working stand-in with only the members that this project calls.
 */
package edu.cmu.oli.preference.model;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The preferences of a package: values by name, in the order they were set.
 */
public class PreferenceSet {

  // preference values by name, in order
  private final Map<String, String> values = new LinkedHashMap<String, String>();

  /**
   * Sets the value of the named preference.
   *
   * @param name preference name
   * @param value preference value
   */
  public void setPreference(final String name, final String value) {
    values.put(name, value);
  }

  /**
   * @param name preference name
   * @return the value of the named preference, or null when it is not set
   */
  public String getPreference(final String name) {
    return values.get(name);
  }

  /**
   * @return preference names, in order
   */
  public Iterator<String> names() {
    return values.keySet().iterator();
  }
}
