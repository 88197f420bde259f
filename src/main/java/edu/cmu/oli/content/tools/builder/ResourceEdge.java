package edu.cmu.oli.content.tools.builder;

import edu.cmu.oli.content.model.Purpose;
import edu.cmu.oli.content.model.Relationship;

/**
 * An edge from one resource to another, such as a link or an inline.
 */
public final class ResourceEdge {

  // id of the source resource
  private final String source;

  // relationship of the source to the destination
  private final Relationship relationship;

  // id of the destination resource
  private final String destination;

  // type id of the destination resource
  private String destinationType;

  // purpose of the edge
  private Purpose purpose;

  /**
   * Creates a resource edge.
   *
   * @param source id of the source resource
   * @param relationship relationship of the source to the destination
   * @param destination id of the destination resource
   */
  public ResourceEdge(final String source, final Relationship relationship, final String destination) {
    this.source = source;
    this.relationship = relationship;
    this.destination = destination;
  }

  /**
   * @return id of the source resource
   */
  public String getSource() {
    return source;
  }

  /**
   * @return relationship of the source to the destination
   */
  public Relationship getRelationship() {
    return relationship;
  }

  /**
   * @return id of the destination resource
   */
  public String getDestination() {
    return destination;
  }

  /**
   * @return type id of the destination resource, or null when unknown
   */
  public String getDestinationType() {
    return destinationType;
  }

  /**
   * @param destinationType type id of the destination resource
   */
  public void setDestinationType(final String destinationType) {
    this.destinationType = destinationType;
  }

  /**
   * @return purpose of the edge, or null when unset
   */
  public Purpose getPurpose() {
    return purpose;
  }

  /**
   * @param purpose purpose of the edge
   */
  public void setPurpose(final Purpose purpose) {
    this.purpose = purpose;
  }
}
