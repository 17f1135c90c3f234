package com.valtevik.tasks.view.task.renderer.local;

import static com.valtevik.tasks.PluginTestFixture.onEdt;
import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The links of a message with bracketed words, as the connect card and the test connection
 * status show them.
 */
public class ExplanationMessageWithLinkWordTest {

  /**
   * In a text with two links, a click on the second link's text reports that link.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testClickOnSecondLink() throws Exception {
    List<String> clicked = new ArrayList<>();
    onEdt(() -> {
      ExplanationMessageWithLinkWord area = new ExplanationMessageWithLinkWord("See [one] and [two] now.", null,
          false, false) {
        @Override
        protected void clicked(String linkText) {
          clicked.add(linkText);
        }
      };
      area.setSize(area.getPreferredSize());
      Rectangle second = area.modelToView(area.getText().indexOf("two") + 1);
      area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
          second.x, second.y + second.height / 2, 1, false));
      return null;
    });
    assertEquals(List.of("two"), clicked);
  }
}
