package com.valtevik.tasks.view.task;

import com.valtevik.tasks.sdl.SDLUrlHandlerUtil;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.ui.UserInteractionHelper;

import java.net.URL;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

import ro.sync.basic.util.URLUtil;

/**
 * DITA context - DITA Map and DITAVAL.
 * 
 */
public class DITAContext {

  /**
   * The context map.
   */
  private URL rootMap;
  
  /**
   * The DITAVAL file.
   */
  private URL ditaval;

  /**
   * Constructor.
   */
  public DITAContext() {
    super();
  }

  /**
   * Set the rootMap URL.
   * 
   * @param newContextMap The URL to set for rootMap.
   * @param askUser       <code>true</code> to ask user if we should change from current map to newContextMap.
   */
  public void setRootMap(final URL newContextMap, final boolean askUser) {
    boolean changeContextMap = true;
    if (newContextMap != null) {
      if (askUser) {
        // Ask the user if he wants the new context map.
        if (rootMap != null) {
          // The first map, or the same map again, is taken without a dialog. Only a different map
          // that replaces an existing one asks. SDL URLs compare in canonical form, as stored.
          if (!(SDLUrlHandlerUtil.isSDLUrl(newContextMap)
              ? SDLUrlHandlerUtil.getCanonicalResourceURL(newContextMap) : newContextMap).equals(rootMap)) {
            changeContextMap = askIfURLCanChange(rootMap, newContextMap, 
                "change_context_map_dialog_question", "choose_context_map");
          }
        }
      }
      
      if (changeContextMap) {
        // SDL URLs are stored in canonical form, so later equals checks compare one form per
        // resource.
        if (SDLUrlHandlerUtil.isSDLUrl(newContextMap)) {
          this.rootMap = SDLUrlHandlerUtil.getCanonicalResourceURL(newContextMap);
        } else {
          this.rootMap = newContextMap;
        }
      }
    } else {
      // A null map clears the context map without asking, even when askUser is true.
      rootMap = null;
    }
  }
  
  /**
   * @return The context map.
   */
  public URL getRootMap() {
    return rootMap;
  }
  
  /**
   * Set the URL to the DITAVAL file.
   * 
   * @param newDitaval The new DITAVAL file URL.
   * @param askUser <code>true</code> to ask user if we should change the DITAVAL file.
   */
  public void setDitaval(URL newDitaval, boolean askUser) {
    boolean changeDitaval = true;
    if (askUser) {
      // Ask the user if he wants the new DITAVAL.
      if (ditaval != null) {
        // Unlike the map, a null DITAVAL also asks for confirmation, because accepting it clears
        // the current DITAVAL.
        if (newDitaval == null || !newDitaval.equals(ditaval)) {
          changeDitaval = askIfURLCanChange(ditaval, newDitaval, "change_ditaval_dialog_question", "choose_ditaval");
        }
      }
    }
    
    if (changeDitaval) {
      if (SDLUrlHandlerUtil.isSDLUrl(newDitaval)) {
        this.ditaval = SDLUrlHandlerUtil.getCanonicalResourceURL(newDitaval);
      } else {
        this.ditaval = newDitaval;
      }
    }
  }
  
  /**
   * Asks the user if he wants the oldUrl to be changed to the newUrl. 
   * 
   * @param oldUrl       The old URL (old context map/DITAVAL)
   * @param newUrl       The new URL (new context map/DITAVAL)
   * @param messageTag   The tag of the message 
   * @param dialogTitleTag The tag of the dialog title message.
   * @return <code>true</code> if the user confirmed the change.
   */
  private boolean askIfURLCanChange(URL oldUrl, URL newUrl, String messageTag, String dialogTitleTag) {
    String documentationURL = "https://help.example/doc/help.php?product=content-fusion&pageId=";
    // The pattern gets {0} the old description, {1} the new one, {2} a line break and {3}/{4} the
    // opening and closing tags of the documentation link. A null URL shows as empty text.
    String message = MessageFormat.format(
        MessagesProvider.getInstance().getMessage(messageTag), 
        oldUrl == null ? "" : URLUtil.getDescription(oldUrl), 
        newUrl == null ? "" : URLUtil.getDescription(newUrl), 
        "<br/>",
        // The message documentation link
        "<a href=\"" + documentationURL + "\">",
        "</a>");

    // Wrapped in HTML so that the line break and the link inside the message are rendered in the
    // dialog.
    message = "<html><body><p>" + message + "</p></body></html>";
    return UserInteractionHelper.showConfirmDialog(message,
        MessagesProvider.getInstance().getMessage(dialogTitleTag),
        true, JOptionPane.QUESTION_MESSAGE);
  }
  
  /**
   * @return The DITAVAL file.
   */
  public URL getDitaval() {
    return ditaval;
  }
 

  /**
   * @return <code>true</code> if does not have any data inside.
   */
  public boolean isEmpty() {
    // A context that holds only a DITAVAL is not empty.
    return   ditaval == null &&  rootMap == null;
  }
  
}
