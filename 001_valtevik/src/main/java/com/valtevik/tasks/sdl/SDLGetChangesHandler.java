/*
 * Applies changes to an editor that shows an SDL resource. If the selected editor in the main
 * editing area or the DITA maps area already shows a similar URL, the updater writes into it
 * directly. Otherwise a change listener is registered in both areas, the resource is opened, and
 * the first matching editorSelected event applies the content and counts down a latch shared by
 * both listeners. The opening thread waits up to 3000 ms on that latch, and a finally block
 * removes both listeners on every exit path.
 */
package com.valtevik.tasks.sdl;

import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.UserInformationPresenterUtil;
import com.valtevik.tasks.connection.getchanges.EditorContentUpdater;
import com.valtevik.tasks.connection.getchanges.GetChangesOperationException;

import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.listeners.WSEditorChangeListener;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

public class SDLGetChangesHandler {

  /**
   * Delay in milliseconds for removing editor change listeners.
   */
  private static final int REMOVE_EDITOR_LISTENERS_DELAY_MS = 3000;

  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(SDLGetChangesHandler.class.getName());

  /**
   * Reuses an editor that is already selected before opening anything, so a resource already on
   * screen is not opened again. A GetChangesOperationException from the direct update propagates
   * to the caller.
   */
  public void updateEditorContent(URL resourceURL, final EditorContentUpdater editorContentUpdater) throws GetChangesOperationException {
    if(logger.isDebugEnabled()) {
      logger.debug("Update SDL editor content. Resource URL: " + UserInformationPresenterUtil.getURLRepresentation(resourceURL));
    }
    boolean updated = updateCurrentSelectedEditorContent(resourceURL, editorContentUpdater);
    if(!updated) {
      openAndUpdateEditorContent(resourceURL, editorContentUpdater);
    }
    
  }

  /**
   * Both listeners are added before open() so that the editorSelected event fired by opening the
   * resource is not missed. The latch starts at 1, so the first successful update from either area
   * releases the wait.
   */
  private void openAndUpdateEditorContent(URL resourceURL, final EditorContentUpdater editorContentUpdater) throws GetChangesOperationException {
    CountDownLatch checkToRemoveListenersCountDownLatch = new CountDownLatch(1);
    WSEditorChangeListener editorChangeListener = addEditorListenerToUpdateContent(resourceURL, editorContentUpdater, PluginWorkspace.MAIN_EDITING_AREA, checkToRemoveListenersCountDownLatch);
    WSEditorChangeListener dmmEditorListener = addEditorListenerToUpdateContent(resourceURL, editorContentUpdater, PluginWorkspace.DITA_MAPS_EDITING_AREA, checkToRemoveListenersCountDownLatch);
    try {
      logger.debug("Open editor");
      boolean open = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().open(resourceURL);
      // The exception thrown here still passes through the finally block, so the listeners are
      // removed.
      if(!open) {
        throw new GetChangesOperationException(editorContentUpdater.getEditorCannotBeOpenedExceptionMessage(resourceURL));
      }
      try {
        // Wait until get changes processing for the resource url is complete.
        boolean await = checkToRemoveListenersCountDownLatch.await(REMOVE_EDITOR_LISTENERS_DELAY_MS, TimeUnit.MILLISECONDS);
        logger.debug(await ? "Count reached zero." : "The waiting time elapsed before the count reached.");
      } catch (InterruptedException e) {
        // An interrupt is logged and not rethrown, and the method goes on to remove the listeners.
        logger.error(e, e);
      }
    } finally {
      // Without this removal the listeners would stay registered and apply the content again
      // whenever a matching editor was later selected.
      removeEditorChangeListeners(editorChangeListener, dmmEditorListener);
    }
  }

  /**
   * Checks the main editing area first and the DITA maps area only if that finds nothing. Returns
   * true only when an editor matched and setModifiedContent returned without throwing.
   */
  private boolean updateCurrentSelectedEditorContent(
      URL expectedEditorLocation,
      final EditorContentUpdater editorContentUpdater) throws GetChangesOperationException {
    boolean updated = false;
    WSEditor editorAccess = getEditorAccessFromSelectedEditor(expectedEditorLocation, PluginWorkspace.MAIN_EDITING_AREA);
    if(editorAccess == null) {
      editorAccess = getEditorAccessFromSelectedEditor(expectedEditorLocation, PluginWorkspace.DITA_MAPS_EDITING_AREA);
      if(editorAccess != null) {
        logger.debug("Resource already opened in DITA MAPS Manager.");
      }
    } else {
      logger.debug("Resource already opened in main editing area.");
    }
    if (editorAccess != null) {
      logger.debug("Updated current editor content.");
      editorContentUpdater.setModifiedContent(editorAccess, expectedEditorLocation);
      updated = true;
    }
    return updated;
  }
  
  /**
   * Get the editor access for the current selected editor, 
   * if its URL is the same with the expected editor URL.
   * 
   * @param expectedEditorURL SDL resource URL.
   * @return The editor access or null.
   */
  private WSEditor getEditorAccessFromSelectedEditor(URL expectedEditorURL, int editingArea) {
  // Only the currently selected editor of the given area is inspected, so another open but
  // unselected editor for the same resource yields null here.
  WSEditor editorAccess = null;
  
  StandalonePluginWorkspace workspaceAccess = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
  WSEditor currentEditorAccess = workspaceAccess.getCurrentEditorAccess(editingArea);
  if(currentEditorAccess != null) {
    URL currentEditorUrl = currentEditorAccess.getEditorLocation();
    if(SDLUrlHandlerUtil.areSimilar(expectedEditorURL, currentEditorUrl)) {
      editorAccess = currentEditorAccess;
    }
  }
  
  return editorAccess;
}


  /**
   * The returned listener is what removeEditorChangeListeners needs to unregister it from the same
   * editing area.
   */
  private WSEditorChangeListener addEditorListenerToUpdateContent(URL resourceURL, final EditorContentUpdater editorContentUpdater, int editingArea, CountDownLatch removeListenersCountDownLatch ) {
    StandalonePluginWorkspace workspaceAccess = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
    WSEditorChangeListener listener = new WSEditorChangeListener() {
      @Override
      public void editorSelected(URL editorUrl) {
        // A null URL is ignored and does not count down the latch.
        if(editorUrl != null) {
          if (SDLUrlHandlerUtil.areSimilar(resourceURL, editorUrl)) {
            if(logger.isDebugEnabled()) {
              logger.debug("Editor with matching url opened: " + UserInformationPresenterUtil.getURLRepresentation(editorUrl));
            }
            StandalonePluginWorkspace workspaceAccess = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
            // The editor is looked up in this listener's own area, so the DITA maps listener
            // updates the DITA maps editor, not the main one.
            WSEditor editorAccess = workspaceAccess.getEditorAccess(editorUrl, editingArea);
            try {
              editorContentUpdater.setModifiedContent(editorAccess, resourceURL);
              logger.debug("Editor opened, remove editor listners.");
              // Reached only after a successful update. Because the count is 1, a second matching
              // selection before removal updates the content again, but the extra countdown has no
              // further effect.
              removeListenersCountDownLatch.countDown();
            } catch (GetChangesOperationException e) {
              logger.error(e, e);
            }
          } else {
            if(logger.isDebugEnabled()) {
              logger.debug("Editor opened but the url does not match: " + UserInformationPresenterUtil.getURLRepresentation(editorUrl));
            }
          }
        }
      }
    };
    
    workspaceAccess.addEditorChangeListener(listener, editingArea);
    
    return listener;
  }
  
  private void removeEditorChangeListeners(
      WSEditorChangeListener mainEditingAreaChangeListener,
      WSEditorChangeListener dmmEditingAreaChangeListener) {
    logger.debug("Remove editor change listeners.");
    StandalonePluginWorkspace workspaceAccess = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
    // Null checks let either listener be absent. In this file both are always non-null.
    if(mainEditingAreaChangeListener != null) {
      workspaceAccess.removeEditorChangeListener(mainEditingAreaChangeListener, PluginWorkspace.MAIN_EDITING_AREA);
    }
    if(dmmEditingAreaChangeListener != null) {
      workspaceAccess.removeEditorChangeListener(dmmEditingAreaChangeListener, PluginWorkspace.DITA_MAPS_EDITING_AREA);
    }
  }

}
