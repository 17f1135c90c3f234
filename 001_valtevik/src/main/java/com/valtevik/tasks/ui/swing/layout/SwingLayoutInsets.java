package com.valtevik.tasks.ui.swing.layout;

/**
 * Insets to use for different spacing scenarios.
 */
public interface SwingLayoutInsets {
  /**
   * Gap around title + content panel.
   */
  public static final int CONTAINER_ROOT__MARGIN = 11;
  
  /**
   * Gap around a content container. 
   */
  public static final int CONTAINER__MARGIN = 9;
  
  /**
   * Small gap around a content container. 
   */
  public static final int CONTAINER__MARGIN_SMALL = 3;
  
  /**
   * Distance between 2 sections.
   */
  public static final int SECTION__BEFORE_INSETS = 16;
  
  /**
   * Extra distance between 2 sections.
   */
  public static final int SECTION__EXTRA_BEFORE_INSETS = 25;
  
  /**
   * Distance between 2 unrelated controls.
   */
  public static final int CONTROLS_UNRELATED__INSETS = 11;

  /**
   * Distance between 2 related controls.
   */
  public static final int CONTROLS_RELATED__INSETS = 7;
  
  /**
   * Distance between 2 subordinates controls.
   */
  public static final int CONTROLS_SUBORDINATE__INSETS = 5;
}
