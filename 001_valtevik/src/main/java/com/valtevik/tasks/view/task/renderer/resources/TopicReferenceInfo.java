package com.valtevik.tasks.view.task.renderer.resources;

import java.net.URL;
import java.util.Objects;

/**
 * A topic reference of a DITA map, with what makes it unfit as a review file.
 */
public class TopicReferenceInfo {
  /**
   * The referenced resource.
   */
  private final URL referenceURL;
  /**
   * The format of a non-DITA reference, or <code>null</code>.
   */
  private String nonDITAFormat;
  /**
   * <code>true</code> if the reference is resource-only.
   */
  private boolean resourceOnly;

  /**
   * Constructor.
   * 
   * @param referenceURL The referenced resource.
   */
  public TopicReferenceInfo(URL referenceURL) {
    this.referenceURL = referenceURL;
  }

  /**
   * @return The referenced resource.
   */
  public URL getReferenceURL() {
    return referenceURL;
  }

  /**
   * @return The reference as text.
   */
  public String getHrefValue() {
    return referenceURL == null ? null : referenceURL.toExternalForm();
  }

  /**
   * @param format The format of a non-DITA reference.
   */
  public void setNonDITAFormat(String format) {
    this.nonDITAFormat = format;
  }

  /**
   * @param resourceOnly <code>true</code> if the reference is resource-only.
   */
  public void setResourceOnly(boolean resourceOnly) {
    this.resourceOnly = resourceOnly;
  }

  /**
   * @return <code>true</code> if the reference cannot be a review file: non-DITA format or
   *         resource-only.
   */
  public boolean isIgnored() {
    return nonDITAFormat != null || resourceOnly;
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    boolean equal = this == obj;
    if (!equal && obj instanceof TopicReferenceInfo) {
      TopicReferenceInfo other = (TopicReferenceInfo) obj;
      equal = Objects.equals(getHrefValue(), other.getHrefValue())
          && Objects.equals(nonDITAFormat, other.nonDITAFormat)
          && resourceOnly == other.resourceOnly;
    }
    return equal;
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    return Objects.hash(getHrefValue(), nonDITAFormat, resourceOnly);
  }
}
