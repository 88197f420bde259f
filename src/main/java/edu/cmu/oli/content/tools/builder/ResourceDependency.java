package edu.cmu.oli.content.tools.builder;

import edu.cmu.oli.content.model.DependencyType;

/**
 * A dependency of one resource on another.
 */
public final class ResourceDependency {

  // id of the depending resource
  private final String source;

  // kind of dependency
  private final DependencyType type;

  // id of the resource depended on
  private final String destination;

  // type id of the resource depended on
  private String destinationType;

  /**
   * Creates a resource dependency.
   *
   * @param source id of the depending resource
   * @param type kind of dependency
   * @param destination id of the resource depended on
   */
  public ResourceDependency(final String source, final DependencyType type, final String destination) {
    this.source = source;
    this.type = type;
    this.destination = destination;
  }

  /**
   * @return id of the depending resource
   */
  public String getSource() {
    return source;
  }

  /**
   * @return kind of dependency
   */
  public DependencyType getType() {
    return type;
  }

  /**
   * @return id of the resource depended on
   */
  public String getDestination() {
    return destination;
  }

  /**
   * @return type id of the resource depended on, or null when unknown
   */
  public String getDestinationType() {
    return destinationType;
  }

  /**
   * @param destinationType type id of the resource depended on
   */
  public void setDestinationType(final String destinationType) {
    this.destinationType = destinationType;
  }
}
