package com.valtevik.tasks.view;

import com.valtevik.tasks.ui.IconsProvider;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.ui.MultilineLabel;
import com.valtevik.tasks.ui.constants.Colors;
import com.valtevik.tasks.ui.swing.layout.SwingLayoutInsets;
import com.valtevik.tasks.ui.swing.layout.SwingUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * Component used for displaying a step by step presentation.
 */
public class CFPresentationPane extends JScrollPane {

  /**
   * Serial version ID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The callback to be called when get started is pressed.
   */
  private Runnable getStartedCallback;
  
  /**
   * Constructor.
   * 
   * @param getStartedCallback The callback to be called when get started is pressed.
   */
  public CFPresentationPane(Runnable getStartedCallback) {
    // The panel must be built by a static method because super() runs before the field below is
    // assigned.
    super(createCFPresentationPanel(getStartedCallback));
    this.getStartedCallback = getStartedCallback;
  }
  
  /**
   * Create the panel with the CF presentation info.
   * 
   * @param getStartedCallback The callback to be called when get started is pressed.
   * 
   * @return The panel.
   */
  private static JPanel createCFPresentationPanel(Runnable getStartedCallback) {
    GridBagConstraints constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    constr.gridwidth = 1;
    constr.gridheight = 1;
    constr.weightx = 0.0;
    constr.weighty = 0.0;
    constr.fill = GridBagConstraints.HORIZONTAL;
    constr.anchor = GridBagConstraints.NORTHWEST;
    // A top gap of CONTROLS_RELATED__INSETS (7 px) above the content; no side or bottom gap.
    constr.insets = new Insets(SwingLayoutInsets.CONTROLS_RELATED__INSETS, 0, 0, 0);

    JPanel cfPresentationContainer = new JPanel(new GridBagLayout());
    JPanel cfPresentationPanel = new JPanel();
    // The content sits in row 0 and stretches horizontally. The filler added next takes row 1 with
    // all the extra space, so the content stays pinned to the top.
    cfPresentationContainer.add(cfPresentationPanel, constr);
    // This advances constr.gridy to 1 and overwrites its other values; constr is not used again
    // below.
    SwingUtil.addFillerPanel(cfPresentationContainer, constr, 1);
    // BoxLayout is bound to the panel it lays out, so it can only be created once that panel
    // exists.
    cfPresentationPanel.setLayout(new BoxLayout(cfPresentationPanel, BoxLayout.Y_AXIS));
    cfPresentationPanel.setBorder(SwingUtil.createContainerRootMarginEmptyBorder());
    cfPresentationPanel.setBackground(Colors.PANELS_BG);
    
    cfPresentationPanel.add(new MultilineLabel(MessagesProvider.getInstance().getMessage("cf_description")));
    
    // Steps are shown in call order. The number, image path and message keys must match for each
    // step.
    addPresentationStep("create_review_task_title", 1, 
        "/Step_1.png", "create_review_task_descr", cfPresentationPanel);
    
    addPresentationStep("share_task_title", 2, 
        "/Step_2.png", "share_task_descr", cfPresentationPanel);
    
    addPresentationStep("merge_changes_title", 3, 
        "/Step_3.png", "merge_changes_descr", cfPresentationPanel);
    
    JButton getStarted = new JButton(MessagesProvider.getInstance().getMessage("get_started"));
    getStarted.setAlignmentX(JButton.CENTER_ALIGNMENT);
    // Runs the constructor argument, which is the same callback kept in the field for rebuilding.
    getStarted.addActionListener(e -> getStartedCallback.run());
    // A 25 px gap before the button, the same gap placed before each step.
    cfPresentationPanel.add(Box.createRigidArea(new Dimension(25, 25)));
    cfPresentationPanel.add(getStarted);
    return cfPresentationContainer;
  }

  /**
   * Add a presentation step.
   * 
   * @param titleTag                id used to get the step title.
   * @param stepNumber              The step number.
   * @param icon                    The step icon.
   * @param descriptionTag          id used to get the step description.
   * @param cfPresentationPanel     The panel in which to add the step.
   */
  private static void addPresentationStep(String titleTag, int stepNumber, String icon, String descriptionTag,
      JPanel cfPresentationPanel) {
    // This 25 px gap comes before every step, the first one included, which separates it from the
    // intro text.
    cfPresentationPanel.add(Box.createRigidArea(new Dimension(25, 25)));
    JPanel stepHeaderPanel = new JPanel(new GridBagLayout());
    GridBagConstraints constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    constr.gridwidth = 1;
    constr.gridheight = 1;
    constr.weightx = 0.0;
    constr.weighty = 0.0;
    constr.fill = GridBagConstraints.NONE;
    constr.anchor = GridBagConstraints.NORTHWEST;
    constr.insets = new Insets(0, 0, 0, 0);
    // The icon and the step number share one label; with step 2 the text is " 2. ".
    JLabel stepTitleIconAndNumber = new JLabel(" " + stepNumber + ". ",
        IconsProvider.getInstance().getIcon(icon), JLabel.CENTER);
    Font numberFont = stepTitleIconAndNumber.getFont();
    // Plain style, 2 points above the label's default size; the title below uses the same rule so
    // both match.
    stepTitleIconAndNumber.setFont(numberFont.deriveFont(Font.PLAIN, numberFont.getSize() + 2));
    stepTitleIconAndNumber.setBorder(getStepLeftBorder());
    // createBox adds glue after the label so it hugs the left edge of its cell.
    stepHeaderPanel.add(createBox(stepTitleIconAndNumber), constr);
    
    JLabel stepTitleLabel = new JLabel(MessagesProvider.getInstance().getMessage(titleTag), JLabel.CENTER);
    Font initialLabelFont = stepTitleLabel.getFont();
    stepTitleLabel.setFont(initialLabelFont.deriveFont(Font.PLAIN, initialLabelFont.getSize() + 2));
    // The title column has weight 1.0 and takes all extra width; the number column keeps its
    // preferred size.
    constr.gridx++;
    constr.weightx = 1.0;
    constr.anchor = GridBagConstraints.WEST;
    constr.fill = GridBagConstraints.HORIZONTAL;
    stepHeaderPanel.add(createBox(stepTitleLabel), constr);
    
    cfPresentationPanel.add(stepHeaderPanel);
    cfPresentationPanel.add(Box.createRigidArea(new Dimension(SwingLayoutInsets.CONTROLS_RELATED__INSETS,
        SwingLayoutInsets.CONTROLS_RELATED__INSETS)));
    MultilineLabel stepDescriptionLabel = new MultilineLabel(
        MessagesProvider.getInstance().getMessage(descriptionTag));
    // Same 5 px left indent as the number label, so the description lines up with the header.
    stepDescriptionLabel.setBorder(getStepLeftBorder());
    cfPresentationPanel.add(stepDescriptionLabel);
  }

  /**
   * Creates a left border for an step's title/description.
   * 
   * @return the border.
   */
  private static EmptyBorder getStepLeftBorder() {
    return new EmptyBorder(0, 5, 0, 0);
  }
  
  /**
   * Creates a {@link Box} around a component.
   * We use this to fill empty space to right.
   * 
   * @param comp The component.
   * 
   * @return the box.
   */
  private static Component createBox(JComponent comp) {
    Box box = Box.createHorizontalBox();
    box.add(comp);
    box.add(Box.createHorizontalGlue());
    return box;
  }

  /**
   * Updates the layout of the content when resizing.
   */
  public void componentResized() {
    // Builds a completely new panel and replaces the viewport view. Nothing from the old
    // components is kept, and all messages are looked up again.
    setViewportView(createCFPresentationPanel(getStartedCallback));
    doLayout();
  }
}
