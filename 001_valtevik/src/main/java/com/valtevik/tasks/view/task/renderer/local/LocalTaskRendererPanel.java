package com.valtevik.tasks.view.task.renderer.local;

import com.valtevik.tasks.controller.LocalTaskHandler;
import com.valtevik.tasks.ui.UserInteractionHelper;
import com.valtevik.tasks.view.task.renderer.TaskRendererPanel;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.basic.util.URLUtil;

/**
 * 
 * Base panel for rendering local tasks.
 *
 */
public abstract class LocalTaskRendererPanel extends TaskRendererPanel {
	/**
	 * relation to Log.
	 */
	private static final Logger logger = LogManager.getLogger(LocalTaskRendererPanel.class.getName());

	
	/**
	 * Opens a file chooser and adds the selected files as review files.
	 * 
	 * @param handler The handler of the local task.
	 */
	public static void chooseMoreReviewFiles(final LocalTaskHandler handler){
	  // The chooser opens in the folder of the root map when that map resolves to a local file.
	  // Otherwise null is passed and the chooser uses its default folder.
	  File currentChooserDir = null;
	  URL contextMap = handler.getRootMap();
	  if(contextMap != null) {
	    File f = URLUtil.getCanonicalFileFromFileUrl(contextMap);
	    if(f != null) {
	      currentChooserDir = f.getParentFile();
	    }
	  }
	  File[] selectedFiles = UserInteractionHelper.chooseFiles(null, null, currentChooserDir);
	  try {
	    // A cancelled chooser returns null and nothing is added.
	    if(selectedFiles != null) {
	      List<URL> reviewFiles = new ArrayList<URL>();
	      for (File file : selectedFiles) {
	        // One malformed file URL aborts the whole batch, so none of the selected files are
	        // added.
	        reviewFiles.add(URLUtil.correct(file));
	      }
	      handler.addReviewFiles(reviewFiles, null, false);
	    }
	  } catch (MalformedURLException e1) {
	    logger.error(e1);
	  }
	}
	
	@Override
	public void setActions(List<Action> actions) {
		//Panel doesn't have actions.
	}

	@Override
	public void removeActions() {
		//Panel doesn't have actions.
	}
}
