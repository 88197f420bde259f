/*
 * Replacement for the maker's XML library (edu.cmu.oli.common.xml), which cannot be had here:
 * a small working stand-in with only the members that this project calls.
 */
package edu.cmu.oli.common.xml;

import java.io.File;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Parses XML files into JDOM documents.
 */
public class XMLDocumentParser {

  /**
   * Parses the given file. With validation, a document that declares a DTD is validated against
   * it and one without a DOCTYPE parses as it is; without validation no external DTD is loaded.
   *
   * @param file XML file to parse
   * @param validate whether to validate the document against the DTD it declares
   * @return parsed document
   * @throws IOException if the file cannot be read
   * @throws JDOMException if the document is not well-formed or is invalid
   */
  public Document parseDocument(final File file, final boolean validate)
                               throws IOException, JDOMException {
    final SAXBuilder builder = new SAXBuilder(validate);
    if (validate) {
      builder.setFeature("http://apache.org/xml/features/validation/dynamic", true);
    } else {
      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    return builder.build(file);
  }
}
