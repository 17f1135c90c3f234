/*
 * Shows a connection error in inactive text color, appending short details inline and keeping long
 * details for a click.
 */
package com.valtevik.tasks.view.task.renderer.local;

import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.ui.UserInteractionHelper;
import com.valtevik.tasks.ui.constants.Colors;

/**
 * Label with exception description.
 *
 */
@SuppressWarnings("serial")
public class ConnectExceptionArea extends ExplanationMessageWithLinkWord {
  private String exceptionDetails = "";

  public ConnectExceptionArea() {
    super("", Colors.INACTIVE_TEXT_COLOR, false, true);
  }

  @Override
  public void setText(final String str) {
    setText(str, null);
  }

  public void setText(String str, String details) {
    exceptionDetails = null;
    // Details are ignored when the message is empty. Details under 100 characters follow after a
    // blank line; longer ones, e.g. 150 characters, are stored and replaced by a bracketed
    // more-details marker.
    if (str != null && str.length() > 0 && details != null && details.length() > 0) {
      if (details.length() < 100) {
        str += "\n\n" + details;
      } else {
        exceptionDetails = details;
        str += "\n[" + MessagesProvider.getInstance().getMessage("More_details") + "...]";
      }
    }
    super.setText(str);
  }

  @Override
  protected void clicked(final String text) {
    // Opens an info dialog only when long details were stored by the last setText.
    if (exceptionDetails != null && exceptionDetails.length() > 0) {
      UserInteractionHelper.showInfo(MessagesProvider.getInstance().getMessage("connect_button_text"), exceptionDetails);
    }
  }
}
