/*
 * Replacement for the maker's preference library (edu.cmu.oli.preference), which cannot be had
 * here: a small working stand-in with only the members that this project calls.
 */
package edu.cmu.oli.preference.model.manifest;

import edu.cmu.oli.preference.model.PreferenceSet;

import java.util.Iterator;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Writes a preference set as its manifest element.
 */
public final class PreferenceWriter {

  /**
   * Not meant to be created.
   */
  private PreferenceWriter() {
  }

  /**
   * Writes the given preferences as a 'preferences' element with one child element a preference,
   * named as the preference and holding its value, all in the given namespace.
   *
   * @param prefs preference set
   * @param ns namespace of the preference elements
   * @return preferences element
   */
  public static Element preferenceSetToElement(final PreferenceSet prefs, final Namespace ns) {
    final Element prefsElt = new Element("preferences", ns);
    for (Iterator<String> iter = prefs.names(); iter.hasNext();) {
      final String name = iter.next();
      prefsElt.addContent(new Element(name, ns).setText(prefs.getPreference(name)));
    }
    return prefsElt;
  }
}
