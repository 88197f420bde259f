package edu.cmu.oli.content.model.manifest;

import edu.cmu.oli.content.model.Metadata;

import java.util.Iterator;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Static-only writer of meta data as its manifest element.
 */
public final class MetadataWriter {

  /**
   * Private constructor; this class is not meant to be created.
   */
  private MetadataWriter() {
  }

  /**
   * Writes the given meta data as a 'metadata' element with one child element an entry, named as
   * the entry and holding its value, all in the given namespace.
   *
   * @param md meta data
   * @param ns namespace of the meta data elements
   * @return meta data element
   */
  public static Element metadataToElement(final Metadata md, final Namespace ns) {
    final Element mdElt = new Element("metadata", ns);
    for (Iterator<String> iter = md.names(); iter.hasNext();) {
      final String name = iter.next();
      mdElt.addContent(new Element(name, ns).setText(md.getValue(name)));
    }
    return mdElt;
  }
}
