package com.valtevik.tasks.options;

import com.valtevik.tasks.connection.TasksActivityInformation;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Options-related utility methods
 */
public class OptionsUtils {
  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(OptionsUtils.class.getName());
  
	/**
	 * Private constructor.
	 */
	private OptionsUtils() {
		// Private
	}
	
	/**
	 * Remove the last '/'.
	 * 
	 * @param serverURL Fusion server URL.
	 * 
	 * @return URL without last '/' when the URL is not null.
	 */
	public static String removeLastSlashesFromServerURL(String serverURL) {
	  if(serverURL != null) {
	
      serverURL = serverURL.trim();
      if (serverURL.endsWith("/") && serverURL.length() > 1) {
        serverURL = serverURL.substring(0, serverURL.length() - 1);
        // Do it again until there aren't any slashes left at the end.
        serverURL = removeLastSlashesFromServerURL(serverURL);
      }
    }
		
		return serverURL;
	}

	/**
	 * Returns the last tasks activity information saved in options.
	 * 
	 * @return The last tasks info used or <code>null</code> if nothing was saved in options.
	 */
  public static TasksActivityInformation getLastTasksActivityFromOptions() {
    TasksActivityInformation lastTasksInfoFromOptions = null;
    String taskInfoOptionString = OptionsManager.getInstance().getStringProperty(OptionTag.TASKS_INFO);
    // Returns null when nothing is saved. XML that cannot be read is logged and also returns null.
    if(taskInfoOptionString != null){
      try {
        JAXBContext jc = JAXBContext.newInstance(TasksActivityInformation.class);
        Unmarshaller unmarshaller = jc.createUnmarshaller();
        lastTasksInfoFromOptions  = (TasksActivityInformation) unmarshaller
            .unmarshal(new StringReader(taskInfoOptionString));
      } catch (JAXBException e) {
        logger.error(e, e);
      }
    }
    return lastTasksInfoFromOptions;
  }
  
  /**
   * Save the tasks activity information into options.
   * 
   * @param tasksActivityInfo The task info to be used only as basic information for user
   */
  public static void saveTasksInformationInOptions(TasksActivityInformation tasksActivityInfo) {
    String tasksInformationString = null;
    try {
      // A null info still writes the option, with a null value.
      if(tasksActivityInfo != null){
          StringWriter writer = new StringWriter();
          // The context is built from the runtime class, while the reader always uses
          // TasksActivityInformation.class.
          JAXBContext jc = JAXBContext.newInstance(tasksActivityInfo.getClass());
          Marshaller marshaller = jc.createMarshaller();
          marshaller.marshal(tasksActivityInfo, writer);
          
          tasksInformationString = writer.toString();
      }
      OptionsManager.getInstance().setStringProperty(
          OptionTag.TASKS_INFO, 
          tasksInformationString);
      
    } catch (JAXBException e) {
      // A marshalling failure is logged, and the stored option is left unwritten.
      logger.error(e, e);
    }
  }
}
