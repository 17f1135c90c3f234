package com.valtevik.tasks.view.task.renderer.local;

import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.ui.UserInteractionHelper;
import com.valtevik.tasks.view.task.renderer.resources.ReviewFilesList;
import com.valtevik.tasks.view.task.renderer.resources.TopicReferenceInfo;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.TreePath;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.basic.util.URLUtil;
import ro.sync.ecss.extensions.api.node.AuthorNode;

/**
 * A listener which reacts when files are dragged over a certain component or when they are dropped there.
 */
public abstract class LocalTaskDropTargetListener implements DropTargetListener {
  /**
   * DITA Map Manager Tree path selection.
   */
  private static final String DITA_MAP_DATAFLAVOR_NAME = "DITAMapOutlinerTreePath";
	/**
	 * relation to Log.
	 */
	private static final Logger logger = LogManager.getLogger(LocalTaskDropTargetListener.class.getName());

  /**
   * Flavor for Linux support
   */
  private static final DataFlavor FLAVOR_LINUX_LIST_OF_URIs = new DataFlavor("text/uri-list;class=java.lang.String", null);

	/**
	 * Flavor for a list of file URL strings.
	 */
	private static final DataFlavor FLAVOR_LIST_OF_STRINGS = new DataFlavor(List.class, "files-as-URLs");

	/**
	 * List with all supported data flavors
	 */
	private static final java.util.List<DataFlavor> SUPPORTED_FLAVORS = new ArrayList<>(3);

	static {
		// Order is irrelevant here because this list is only used for membership tests. drop()
		// applies its own order of preference.
		SUPPORTED_FLAVORS.add(DataFlavor.javaFileListFlavor);
		SUPPORTED_FLAVORS.add(FLAVOR_LINUX_LIST_OF_URIs);
		SUPPORTED_FLAVORS.add(FLAVOR_LIST_OF_STRINGS);
	}

	/**
	 * Tell the caller if the drop will be accepted.
	 * @param evt the drag
	 */
	@Override
	public void dragEnter(DropTargetDragEvent evt) {
		paintDropRectangle(evt);
	}
	
	/**
	 * Communicates to the caller if a reminder or the drop rectangle must be painted.
	 * 
	 * @param paint <code>true</code> if the drop rectangle should be painted.
	 * @param dtde Detected actions and data flavors for a drag over operation.
	 */
	public abstract void setPaintDropRectangle(boolean paint, DropTargetDragEvent dtde);

	/**
	 * Tell the caller if the drop will be accepted.
	 *
	 * @param dtde the drag
	 * @return <code>true</code> if drop will be accepted
	 */
	private boolean acceptOrReject(DropTargetDragEvent dtde) {
		DataFlavor[] dataFlavors = dtde.getCurrentDataFlavors();
		boolean accept = false;

		if (dataFlavors != null) {
			for (int i = 0; i < dataFlavors.length; i++) {
        
        // A map manager tree selection is recognised by the flavor's presentable name, not its
        // MIME type.
        if (DITA_MAP_DATAFLAVOR_NAME.equals(dataFlavors[i].getHumanPresentableName())) {
          accept = true;
          break;
        }
        
				if (SUPPORTED_FLAVORS.contains(dataFlavors[i])) {
					accept = true;
					break;
				}
			}
			// Tell if we do accept the list of files
			if (accept) {
				// The drag is accepted with whatever action the user currently proposes.
				dtde.acceptDrag(dtde.getDropAction());
				return accept;
			} else {
				dtde.rejectDrag();
				return accept;
			}
		} else {
			// With no flavors, the drag is neither accepted nor rejected.
			return accept;
		}
	}

	/**
	 * Drag is over.
	 *
	 * @param evt the drag
	 */
	@Override
	public void dragOver(DropTargetDragEvent evt) {
		paintDropRectangle(evt);
	}

	/**
	 * Updates whether the drop rectangle is painted.
	 *
	 * @param evt the drag.
	 */
	private void paintDropRectangle(DropTargetDragEvent evt) {
		// Tell if we do accept the list of files
    boolean accept = acceptOrReject(evt);
    setPaintDropRectangle(accept, evt);
	}

	/**
	 * Drop action changed
	 *
	 * @param dtde the drag
	 */
	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
		// Only acceptance is re-evaluated here. The drop rectangle keeps its previous state until
		// the next dragOver.
		acceptOrReject(dtde);
	}

	/**
	 * Drag exit.
	 *
	 * @param dte the drag.
	 */
	@Override
	public void dragExit(DropTargetEvent dte) {
		// Callers must accept a null event when painting is switched off.
		setPaintDropRectangle(false, null);
	}

	/**
	 * Drop
	 * @param evt the drag.
	 */
	@Override
	public void drop(DropTargetDropEvent evt) {
		Transferable tr = evt.getTransferable();
		DataFlavor[] dataFlavors = evt.getCurrentDataFlavors();

		boolean consume = false;

		if (dataFlavors != null && dataFlavors.length > 0) {
		  // Only the first offered flavor is checked for a map manager selection.
		  DataFlavor df = dataFlavors[0];
		  if (DITA_MAP_DATAFLAVOR_NAME.equals(df.getHumanPresentableName())) {
		    List<AuthorNode> selectedNodes = new ArrayList<AuthorNode>();
		    TreePath[] sourcePaths = null;
		    if (tr != null && tr.isDataFlavorSupported(df)) {
	        try {
	          // Any failure while reading the tree paths is logged and leaves the selection empty.
	          sourcePaths = (TreePath[]) tr.getTransferData(df);
	          if(sourcePaths != null){
	            for (TreePath treePath : sourcePaths) {
	              Object lastPathComponent = treePath.getLastPathComponent();
	              if (lastPathComponent instanceof AuthorNode) {
	                selectedNodes.add((AuthorNode) lastPathComponent);
	              }
	            }
	          }
	        } catch (Exception e) {
	          logger.error(e, e);
	        }
	      }
		    // An empty selection leaves the drop unconsumed, so the file-based flavors below still
		    // get a chance.
		    if(!selectedNodes.isEmpty()) {
  		    boolean deep = false;
  		    // The child-topics question is asked only when the drop is not over a ditamap or
  		    // ditaval and some selected node has child topics. Otherwise only the selected nodes
  		    // are used.
  		    if (!isDropOverDITAContext() && AddReviewFilesFromDMMUtil.canAddAlsoChildrenOfTopicNodes(selectedNodes)) {
  		      deep = UserInteractionHelper.showConfirmDialog(
  		          MessagesProvider.getInstance().getMessage("do_you_want_to_add_child_topics"), 
  		          MessagesProvider.getInstance().getMessage("add_to_review_task"));
  		    }
  		    ReviewFilesList reviewFilesList = AddReviewFilesFromDMMUtil.getReviewFilesFromSelectedNodes(deep, selectedNodes);
  		    if (reviewFilesList != null && !reviewFilesList.isEmpty()) {
  		      addReviewInfo(reviewFilesList.getReviewFiles(), reviewFilesList.getIgnoredTopicReferences());
  		    } else {
  		      UserInteractionHelper.showErrorDialog(
  		          MessagesProvider.getInstance().getMessage("no_file_detected_from_dmm_selection"), 
  		          MessagesProvider.getInstance().getMessage("add_to_review_task"));
  		    }
  		    // The drop counts as handled even when nothing was found and only the error dialog was
  		    // shown.
  		    consume = true;
  		  }
		  }
		}
		
		// File flavors are tried in a fixed order of preference: Java file list, then
		// text/uri-list, then the list of URL strings. Only the first one supported is used.
		try {
		  // Check if nobody consumed the event.
		  if (!consume) {
        // Ok, get the dropped object and try to figure out what it is
        if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
          if (evt != null) {
            evt.acceptDrop(evt.getDropAction());
          }
          // Set before the data is read, so a drop whose data fails to load is still completed
          // after being accepted.
          consume = true;
          // Get the object as a file list
          Object transferData = tr.getTransferData(DataFlavor.javaFileListFlavor);
          if (transferData instanceof List<?>) {
            @SuppressWarnings("unchecked")
            List<File> fileList = (List<File>) transferData;

            List<URL> dropped = new ArrayList<URL>();
            if (fileList != null) {
              for (int i = 0; i < fileList.size(); i++) {
                // Each File is turned into a URL through URLUtil.correct. One malformed path ends
                // the whole drop through the IOException handler, and no file is added.
                dropped.add(URLUtil.correct(fileList.get(i)));
              }
            }

            addReviewInfo(dropped, null); 
          }
        } else if (tr.isDataFlavorSupported(FLAVOR_LINUX_LIST_OF_URIs)) {
          // This is the behavior on linux
          if (evt != null) {
            evt.acceptDrop(evt.getDropAction());
          }
          consume = true;
          Object obj = tr.getTransferData(FLAVOR_LINUX_LIST_OF_URIs);
          
          if(obj instanceof String) {
            List<String> urlStringList = getURLStringsFromStringOfURLs((String) obj);
            addReviewInfo(URLUtil.getURLListFromStringList(urlStringList), null);
          }
          
        }else if(tr.isDataFlavorSupported(FLAVOR_LIST_OF_STRINGS)) {
          // A list of file URL strings
          if (evt != null) {
            evt.acceptDrop(evt.getDropAction());
          }
          consume = true;
          
          List<String> fileURLsList = (List<String>) tr.getTransferData(FLAVOR_LIST_OF_STRINGS);
          if (fileURLsList != null) {
            addReviewInfo(URLUtil.getURLListFromStringList(fileURLsList), null);
          }
        }
		  }
		} catch (IOException io) {
			logger.error("Drop rejected, because: ", io);
		} catch (UnsupportedFlavorException ufe) {
			logger.error("Drop rejected, because: ", ufe);
		}

		// Complete the drop if it was handled.
		if (consume) {
			// An unhandled drop is neither accepted, rejected nor completed here.
			evt.dropComplete(true);
		}
		// The rectangle is cleared after every drop, whether handled or not.
		setPaintDropRectangle(false, null);
	}
	
	/**
	 * Method verifies if drop target is DITA context file(ditamap or ditaval).
	 * 
	 * Use this method on drop to know if you should give priority to the current drop event from DMM 
	 * or you must let this kind of event(DITA Context file) to be transferred to oXygen
	 * 
	 * @return <code>true</code> if the drop is over a DITA context file
	 */
	public abstract boolean isDropOverDITAContext();

	/**
	 * 
	 * Method verifies if drop target is DITA context file(ditamap or ditaval).
	 * 
	 * Use this method on drop to know if you should give priority to the current drop event from DMM 
	 * or you must let this kind of event(DITA Context file) to be transferred to oXygen
	 * 
	 * @see #isDropOverDITAContext()
	 * @param evt The drag event.
	 * @return <code>true</code> if a single DITA context file is dragged.
	 */
	protected boolean isDITAContextDropEvent(DropTargetDragEvent evt) {
	  // True only when exactly one dropped item resolves to a .ditamap or .ditaval URL. Read
	  // failures count as false.
	  boolean isDITAContextDropEvent = false;
    
	  Transferable tr = evt.getTransferable();
    // Ok, get the dropped object and try to figure out what it is
    try {
      if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        @SuppressWarnings("unchecked")
        List<File> fileList = (List<File>)tr.getTransferData(DataFlavor.javaFileListFlavor);
        if (fileList != null && fileList.size() == 1) {
          File file = fileList.get(0);
          if (file != null) {
            isDITAContextDropEvent = isDITAContextFile(URLUtil.correct(file));
          }
        }
      } else if(tr.isDataFlavorSupported(FLAVOR_LINUX_LIST_OF_URIs)) {
        // This is the behavior on linux
        Object obj = tr.getTransferData(FLAVOR_LINUX_LIST_OF_URIs);

        if(obj instanceof String) {
          List<String> urlStringList = getURLStringsFromStringOfURLs((String) obj);
          if(urlStringList != null && urlStringList.size() == 1) {
            List<URL> urlListFromStringList = URLUtil.getURLListFromStringList(urlStringList);
            if (urlListFromStringList != null && urlListFromStringList.size() == 1) {
              URL url = urlListFromStringList.get(0);
              isDITAContextDropEvent = isDITAContextFile(url);
            }
          }
        }
        
      } else if(tr.isDataFlavorSupported(FLAVOR_LIST_OF_STRINGS)){
        // A list of file URL strings
        List<String> stringsList = (List<String>) tr.getTransferData(FLAVOR_LIST_OF_STRINGS);
        if (stringsList != null) {
          List<URL> urlsList = URLUtil.getURLListFromStringList(stringsList);
          if(urlsList != null && urlsList.size() == 1) {
            URL url = urlsList.get(0);
            isDITAContextDropEvent = isDITAContextFile(url);
          }
        }
      }
    } catch (IOException | UnsupportedFlavorException ignored) {
    }
    return isDITAContextDropEvent;
	}

  /**
   * @param fileURL The URL to check.
   * 
   * @return <code>true</code> if the given file is a DITA context file
   */
  private boolean isDITAContextFile(URL fileURL) {
    boolean ditaContextFile = false;
    if (fileURL != null) {
      // The extension check is case-sensitive, so "Map.DITAMAP" does not count. A null URL gives
      // false.
      String extension = URLUtil.getExtension(fileURL.getFile());
      ditaContextFile = "ditamap".equals(extension) || "ditaval".equals(extension);
    }
    return ditaContextFile;
  }

  
	/**
	 * 	Adds to review files
	 *
	 *	@param reviewFiles 	The URLs of the files to add.
	 *	@param ignoredTopicReferences The ignored topic references.
	 */
	public abstract void addReviewInfo(List<URL> reviewFiles, List<TopicReferenceInfo> ignoredTopicReferences);
	
	
	/**
	 * Extract the list of the strings from a Linux produced string strings list. 
	 * 
   * An example of the string representation from Linux could be: 
   *  
   * file:///.../../a/b/c.xml
   * http://.../a.ditamap
   * file:///.../azz.xml
   * 
	 * @param fileURLsString The string containing the list of fileURLs.
	 * 
	 * @return The list of the strings from a Linux produced string strings list.
	 */
	public static java.util.List<String> getURLStringsFromStringOfURLs(String fileURLsString) {
    // A null input gives null. Input made only of whitespace gives an empty list.
    java.util.LinkedList<String> toReturn = null;

    if (fileURLsString != null) {

      fileURLsString = fileURLsString.trim();
      // Lines are split on '\n'. Trimming each line below also drops the '\r' of CRLF line
      // endings. Example: "a.xml\r\n\r\nb.xml" gives [a.xml, b.xml], because blank lines are
      // skipped.
      String[] fileURLStrings = fileURLsString.split("\\n");

      if (fileURLStrings != null && fileURLStrings.length > 0) {
        toReturn = new java.util.LinkedList<String>();

        for (String fileURLString : fileURLStrings) {
          fileURLString = fileURLString.trim();
          if (fileURLString.length() > 0) {
            toReturn.add(fileURLString);
          }
        }
      }
    }

    return toReturn;
  }
}
