package edu.cmu.oli.content.model;

/**
 * How one resource relates to another along an edge.
 */
public enum Relationship {
  LINKS, INLINES;

  /**
   * @return the relationship id written to the manifest, which is the constant's name
   */
  public String getId() {
    return name();
  }
}
