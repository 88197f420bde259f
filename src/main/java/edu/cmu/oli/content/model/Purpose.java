package edu.cmu.oli.content.model;

/**
 * Why an edge links one resource to another.
 */
public enum Purpose {
  ALTERNATE, MYRESPONSE;

  /**
   * @return the purpose id written to the manifest, which is the constant's name
   */
  public String getId() {
    return name();
  }
}
