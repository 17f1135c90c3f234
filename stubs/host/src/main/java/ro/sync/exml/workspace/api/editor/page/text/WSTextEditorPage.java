/* Editor stand-in: the text page of an editor. */
package ro.sync.exml.workspace.api.editor.page.text;

import ro.sync.exml.workspace.api.editor.page.WSEditorPage;

/**
 * The text page of an editor.
 */
public interface WSTextEditorPage extends WSEditorPage {
}
