package edu.cmu.oli.content.model;

/**
 * How one resource depends on another.
 */
public enum DependencyType {
  CONTAINS, MEMBEROF, UTILIZES;

  /**
   * @return the dependency type id written to the manifest, which is the constant's name
   */
  public String getId() {
    return name();
  }
}
