package edu.cmu.oli.content.model;

/**
 * A resource type: its id and the class of the resource builder that discovers its resources.
 */
public final class ResourceType {

  // resource type id, e.g. x-oli-workbook
  private final String id;

  // fully qualified class name of the resource builder for this type
  private final String builderClassName;

  /**
   * Creates a resource type.
   *
   * @param id resource type id
   * @param builderClassName fully qualified class name of its resource builder
   */
  public ResourceType(final String id, final String builderClassName) {
    this.id = id;
    this.builderClassName = builderClassName;
  }

  /**
   * @return resource type id
   */
  public String getId() {
    return id;
  }

  /**
   * @return fully qualified class name of the resource builder for this type
   */
  public String getBuilderClassName() {
    return builderClassName;
  }
}
