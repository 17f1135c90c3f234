package com.valtevik.tasks.view.task.renderer.local;

import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.view.task.renderer.resources.ReviewFilesList;
import com.valtevik.tasks.view.task.renderer.resources.TopicReferenceInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.ecss.dita.DITAAccess;
import ro.sync.ecss.dita.HrefInfo;
import ro.sync.ecss.extensions.api.node.AttrValue;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.ditamap.WSDITAMapEditorPage;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Utility methods for adding the resources selected in the DITA Maps Manager as review files.
 *
 */
public class AddReviewFilesFromDMMUtil {
  /**
   * The leading space makes the match start at a module boundary in the DITA class attribute.
   * Topicref and its specializations match, but a module name merely ending in "map" does not.
   */
  private static final String MAP_TOPICREF_CLASS = " map/topicref";

  private static final String CLASS_ATTRIBUTE_NAME = "class";

  private static final String FORMAT_ATTRIBUTE_NAME = "format";

  private static final String PROCESSING_ROLE_ATTRIBUTE_NAME = "processing-role";
  
  /**
   * The 'dita' format.
   */
  private static final String DITA_FORMAT = "dita";
  
  /**
   * The 'ditamap' format.
   */
  private static final String DITAMAP_FORMAT = "ditamap";
  
  /**
   * The 'resource-only' value.
   */
  private static final String RESOURCE_ONLY_PROCESSING_ROLE = "resource-only";
  
  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(AddReviewFilesFromDMMUtil.class.getName());

  /**
   * Detects if we can add the selected DITA nodes as review files.
   * 
   * @return <code>true</code> if we can add the nodes, <code>false</code> otherwise.
   */
  public static boolean canAddSelectedNodesAsReviewFiles() {
    boolean add = false;
    // This is a deep scan, so a selection whose only references sit in descendants still counts.
    // Ignored references enable adding too, not just review files.
    ReviewFilesList reviewFilesList = getReviewFilesFromSelectedNodes(true);
    List<URL> reviewFiles = reviewFilesList.getReviewFiles();
    List<TopicReferenceInfo> ignoredReviewFiles = reviewFilesList.getIgnoredTopicReferences();
    if ((reviewFiles != null && !reviewFiles.isEmpty()) 
        || (ignoredReviewFiles != null && !ignoredReviewFiles.isEmpty())) {
      add = true;
    }
    return add;
  }
  
  /**
   * Detects if we can add also the topic descendants of the selected DITA nodes as review files.
   * 
   * @param topicNodes The selected nodes.
   * 
   * @return <code>true</code> if we can add the children as well.
   */
  public static boolean canAddAlsoChildrenOfTopicNodes(List<AuthorNode> topicNodes) {
    // True at the first direct child that is not itself selected and is a topicref with a
    // resolvable URL. Only one level below each selected node is checked.
    boolean canAddAlsoChildren = false;
    if (topicNodes != null) {
      outerloop:
      for (AuthorNode authorNode : topicNodes) {
        if (authorNode instanceof AuthorElement) {
          List<AuthorNode> contentNodes = ((AuthorElement) authorNode).getContentNodes();
          if (contentNodes != null) {
            for (AuthorNode child : contentNodes) {
              if (!topicNodes.contains(child)) {
                TopicReferenceInfo topicReferenceInfo = getHrefInformation(child);
                if (topicReferenceInfo != null) {
                  URL referenceURL = topicReferenceInfo.getReferenceURL();
                  if (referenceURL != null) {
                    canAddAlsoChildren = true;
                    break outerloop;
                  }
                }
              }
            }
          }
        }
      }
    }
    return canAddAlsoChildren;
  }

  /**
   * Gets the reference information associated with the given node.
   * 
   * @param node The node to get information about.
   * 
   * @return The reference information, if any.
   */
  private static TopicReferenceInfo getHrefInformation(AuthorNode node) {
    // Null unless the node is an element with the topicref class and an href resolving to a URL. A
    // missing format attribute counts as DITA; any value other than dita or ditamap, in any case,
    // marks the reference as non-DITA. processing-role is compared to resource-only ignoring case.
    TopicReferenceInfo topicReferenceInfo = null;
    
    if (node instanceof AuthorElement) {
      AttrValue classAttribute = ((AuthorElement) node).getAttribute(CLASS_ATTRIBUTE_NAME);
      if (classAttribute != null) {
        String classValue = classAttribute.getValue();
        if (classValue != null && classValue.contains(MAP_TOPICREF_CLASS)) {
          HrefInfo hrefInformation = DITAAccess.getHrefInformation(node);
          if (hrefInformation != null) {
            URL referenceURL = hrefInformation.getReferenceURL();
            if (referenceURL != null) {
              // Detects the type of reference
              topicReferenceInfo = new TopicReferenceInfo(referenceURL);
              
              // Check format
              AttrValue format = ((AuthorElement) node).getAttribute(FORMAT_ATTRIBUTE_NAME);
              if (format != null) {
                // Check if is DITA or DITAMAP
                String formatValue = format.getValue();
                if (!DITA_FORMAT.equalsIgnoreCase(formatValue) && !DITAMAP_FORMAT.equalsIgnoreCase(formatValue)) {
                  // Non-DITA or non-DITAMAP reference.
                  topicReferenceInfo.setNonDITAFormat(formatValue);
                } 
              }

              // Check 'processing-role' attribute
              AttrValue processingRole = ((AuthorElement) node).getAttribute(PROCESSING_ROLE_ATTRIBUTE_NAME);
              topicReferenceInfo.setResourceOnly(
                  processingRole != null && RESOURCE_ONLY_PROCESSING_ROLE.equalsIgnoreCase(processingRole.getValue()));
            }
          }
        }
      }
    }
    return topicReferenceInfo;
  }
  
  /**
   * Gets a list of review files from the specified selected nodes.
   * 
   * @param deep <code>true</code> to check also the children recursively.
   * 
   * @return a list of review files from the selected nodes in the current DITA Maps Manager.
   */
  public static ReviewFilesList getReviewFilesFromSelectedNodes(boolean deep) {
    List<URL> reviewFiles = new ArrayList<URL>();
    List<TopicReferenceInfo> ignoredReferences = new ArrayList<TopicReferenceInfo>();
    // With no map open in the DITA Maps Manager, both lists come back empty.
    WSEditor ditaMapEditor = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getCurrentEditorAccess(StandalonePluginWorkspace.DITA_MAPS_EDITING_AREA);
    if (ditaMapEditor != null) {
      // Assumes the current page of that editing area is the DITA map page.
      WSDITAMapEditorPage edPage = (WSDITAMapEditorPage) ditaMapEditor.getCurrentPage();
      AuthorNode[] selectedNodes = edPage.getSelectedNodes(false);
      if (selectedNodes != null) {
        // For each node get the reference information.
        ReviewFilesList reviewFilesFromSelectedNodes = getReviewFilesFromSelectedNodes(deep, Arrays.asList(selectedNodes));
        reviewFiles.addAll(reviewFilesFromSelectedNodes.getReviewFiles());
        ignoredReferences.addAll(reviewFilesFromSelectedNodes.getIgnoredTopicReferences());
      }
    }
    return new ReviewFilesList(reviewFiles, ignoredReferences);
  }
  
  /**
   * Gets a list of review files from the given nodes.
   * 
   * @param deep <code>true</code> to check also the children recursively.
   * @param topicNodes The nodes to check.
   * 
   * @return a list of review files from the given nodes.
   */
  public static ReviewFilesList getReviewFilesFromSelectedNodes(boolean deep, List<AuthorNode> topicNodes) {
    List<TopicReferenceInfo> ignoredTopicReferences = new ArrayList<>();
    List<URL> reviewFiles = new ArrayList<>();
    if (topicNodes != null) {
      // For each node get the reference information.
      for (AuthorNode authorNode : topicNodes) {
        // No duplicates are removed. A URL referenced twice, or a node selected together with an
        // ancestor while deep is true, is added more than once.
        getReviewFilesFromNode(deep, reviewFiles, ignoredTopicReferences, authorNode);
      }
    }
    return new ReviewFilesList(reviewFiles, ignoredTopicReferences);
  }

  /**
   * Gets the reference information for the given node. Add the information in the provided lists,
   * as reference or as ignored reference.
   * 
   * @param deep if <code>true</code> computes also the children for the given node,
   * otherwise check only the provided node.
   * @param reviewFiles The list with reference information.
   * @param ignoredTopicReferences The list with ignored references.
   * @param authorNode The node to check.
   */
  private static void getReviewFilesFromNode(boolean deep, List<URL> reviewFiles,
      List<TopicReferenceInfo> ignoredTopicReferences, AuthorNode authorNode) {
    // Computes the review information for the current node.
    computeReviewFilesForNode(reviewFiles, ignoredTopicReferences,
        authorNode);

    // Search for children nodes as well.
    if (deep && authorNode instanceof AuthorElement) {
      // Recurses through all descendants, depth first, in document order.
      List<AuthorNode> contentNodes = ((AuthorElement) authorNode).getContentNodes();
      if (contentNodes != null) {
        for (AuthorNode contentNode : contentNodes) {
          getReviewFilesFromNode(deep, reviewFiles, ignoredTopicReferences, contentNode);
        }
      }
    }
  }
  
  /**
   * Computes the review files for the given node and adds them in the specific lists.
   * 
   * @param reviewFiles The list of addable review files.
   * @param ignoredTopicReferences The list with ignored references.
   * @param authorNode The node to check.
   */
  private static void computeReviewFilesForNode(List<URL> reviewFiles,
      List<TopicReferenceInfo> ignoredTopicReferences, AuthorNode authorNode) {
    TopicReferenceInfo topicReferenceInfo = getHrefInformation(authorNode);
    if (topicReferenceInfo != null) {
      URL referenceURL = topicReferenceInfo.getReferenceURL();
      if (referenceURL != null) {
        // References the info reports as ignored go to their own list, not among the review files.
        if (topicReferenceInfo.isIgnored()) {
          ignoredTopicReferences.add(topicReferenceInfo);
        } else {
          reviewFiles.add(referenceURL);
        }
      } else if (logger.isDebugEnabled()) {
        logger.debug("Cannot determine the reference URL for: " + topicReferenceInfo.getHrefValue());
      }
    } else {
      // It doesn't reference anything. If it is the map root, add the map itself.
      WSEditor ditaMapEditor = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess()
          .getCurrentEditorAccess(StandalonePluginWorkspace.DITA_MAPS_EDITING_AREA);
      if (ditaMapEditor != null) {
        WSDITAMapEditorPage edPage = (WSDITAMapEditorPage) ditaMapEditor.getCurrentPage();
        AuthorElement rootElement = edPage.getDocumentController().getAuthorDocumentNode().getRootElement();
        // Identity check against the root of the map currently open, so only that map's root adds
        // the map location.
        if (authorNode == rootElement) {
          reviewFiles.add(ditaMapEditor.getEditorLocation());
        }
      }
    }
  }
}
