package com.valtevik.tasks.ui;

import com.valtevik.tasks.controller.ErrorHandler;
import com.valtevik.tasks.view.dpi.ResultsViewDPI;

import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Button displayed to indicate an error.
 * 
 *
 */
public class ErrorButton extends JButton {
  /**
   * DPI of the result in error state.
   */
  private ResultsViewDPI errorDPI;

  /**
   * Constructor.
   * 
   * @param handler Error handler.
   */
  public ErrorButton(final ErrorHandler handler) {
    // Error icon.
    this.setIcon(IconsProvider.getInstance().getIcon("/Error16.png"));
    this.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Clicks while no result is set do nothing.
        if (errorDPI != null) {
          handler.selectError(errorDPI);
        }
      }
    });
    // Strips border, margin, focus ring and fill so only the icon shows, with a hand cursor to
    // signal it is clickable.
    this.setBorder(null);
    this.setBorderPainted(false);
    this.setMargin(new Insets(0, 0, 0, 0));
    this.setFocusPainted(false);
    this.setContentAreaFilled(false);
    this.setCursor(new Cursor(Cursor.HAND_CURSOR));
    // Starts hidden, with no result to select.
    reconfigure(null);
  }

  /**
   * Reconfigure.
   * 
   * @param errorDPI DPI of the result in error state.
   */
  public void reconfigure(ResultsViewDPI errorDPI) {
    this.errorDPI = errorDPI;
    // Visible exactly when a result in error state is set.
    this.setVisible(errorDPI != null);
  }
}
