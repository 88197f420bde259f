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
 * Reads a preference set from its manifest element.
 */
public final class PreferenceReader {

  /**
   * Not meant to be created.
   */
  private PreferenceReader() {
  }

  /**
   * Reads each child element of the given element, in the given namespace, as one preference:
   * its name the element's name, its value the element's text.
   *
   * @param prefsElt preferences element
   * @param ns namespace of the preference elements
   * @return preference set
   */
  public static PreferenceSet elementToPreferenceSet(final Element prefsElt, final Namespace ns) {
    final PreferenceSet prefs = new PreferenceSet();
    for (Iterator iter = prefsElt.getChildren(null, ns).iterator(); iter.hasNext();) {
      final Element prefElt = (Element)iter.next();
      prefs.setPreference(prefElt.getName(), prefElt.getTextNormalize());
    }
    return prefs;
  }
}
