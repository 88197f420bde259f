package edu.cmu.oli.content.model.manifest;

import edu.cmu.oli.content.model.Metadata;

import java.util.Iterator;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Static-only reader of meta data from its manifest element.
 */
public final class MetadataReader {

  /**
   * Private constructor; this class is not meant to be created.
   */
  private MetadataReader() {
  }

  /**
   * Reads each child element of the given element, in the given namespace, as one meta data
   * entry: its name the element's name, its value the element's text.
   *
   * @param mdElt meta data element
   * @param ns namespace of the meta data elements
   * @return meta data
   */
  public static Metadata elementToMetadata(final Element mdElt, final Namespace ns) {
    final Metadata md = new Metadata();
    for (Iterator iter = mdElt.getChildren(null, ns).iterator(); iter.hasNext();) {
      final Element entryElt = (Element)iter.next();
      md.setValue(entryElt.getName(), entryElt.getTextNormalize());
    }
    return md;
  }
}
