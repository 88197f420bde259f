package edu.cmu.oli.content.tools.builder.plugins;

import java.util.Objects;

/**
 * An element of a workbook page named by the page's resource id and the element's identifier.
 */
public final class IdentifiableElement {

  // id of the resource that holds the element
  private final String resourceId;

  // identifier of the element within that resource
  private final String identifier;

  /**
   * Creates an identifiable element.
   *
   * @param resourceId id of the resource that holds the element
   * @param identifier identifier of the element within that resource
   */
  public IdentifiableElement(final String resourceId, final String identifier) {
    this.resourceId = resourceId;
    this.identifier = identifier;
  }

  /**
   * @return id of the resource that holds the element
   */
  public String getResourceId() {
    return resourceId;
  }

  /**
   * @return identifier of the element within that resource
   */
  public String getIdentifier() {
    return identifier;
  }

  @Override
  public boolean equals(final Object obj) {
    if (!(obj instanceof IdentifiableElement)) {
      return false;
    }
    final IdentifiableElement other = (IdentifiableElement)obj;
    return Objects.equals(resourceId, other.resourceId) && Objects.equals(identifier, other.identifier);
  }

  @Override
  public int hashCode() {
    return Objects.hash(resourceId, identifier);
  }
}
