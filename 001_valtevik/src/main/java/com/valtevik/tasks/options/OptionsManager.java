package com.valtevik.tasks.options;

import java.awt.Color;

import ro.sync.exml.workspace.api.options.GlobalOptionsStorage;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * Setter and getter for options.
 *
 */
public class OptionsManager {
	
	private static OptionsManager instance;
	/**
	 * Stays null until setOptionsStorage is called. Every option accessor uses it, so that call
	 * must come first.
	 */
	private WSOptionsStorage optionsStorage;
  private GlobalOptionsStorage globalOptionsStorage;
	
	private OptionsManager() {}

  /**
   * Created lazily. The method is synchronized so concurrent first calls get one shared instance.
   */
  public static synchronized OptionsManager getInstance() {
    if (instance == null) {
      instance = new OptionsManager();
    }
    return instance;
  }
	
	/**
	 * Set a boolean option.
	 * 
	 * @param optionTag 		The option to set.
	 * @param optionValue  	The value for the option.
	 */
  public void setBooleanProperty(OptionTag optionTag, boolean optionValue) {
		optionsStorage.setOption(optionTag.getTag(), String.valueOf(optionValue));
  }

  /**
	 * Set a String option.
	 * 
	 * @param optionTag 		The option to set.
	 * @param optionValue  	The value for the option.
	 */
  public void setStringProperty(OptionTag optionTag, String optionValue) {
		optionsStorage.setOption(optionTag.getTag(), optionValue);
  }
	
	
	/**
	 * Set the workspace's options storage.
	 * 
	 * @param optStorage			Current options storage.
	 * @param globalOptionsStorage	Global options storage.
	 */
	public void setOptionsStorage(WSOptionsStorage optStorage, GlobalOptionsStorage globalOptionsStorage) {
		this.optionsStorage = optStorage;
	  this.globalOptionsStorage = globalOptionsStorage;
		// All of this plugin's options are kept under this prefix, so changing it makes reads look
		// at other keys.
		this.optionsStorage.setOptionsDoctypePrefix("review.contribute.plugin");	
	}
	
	
	/**
	 * Add a listener for option changes.
	 * 
	 * @param listener The listener.
	 */
	public void addOptionListener(WSOptionListener listener) {
		optionsStorage.addOptionListener(listener);
	}
	
	
	/**
	 * Get a boolean option. 
	 * 
	 * @param optionTag 	The option to get.
   * 
   * @return The option value.
	 */
  public boolean getBooleanProperty(OptionTag optionTag) {
    String value = optionsStorage.getOption(
        optionTag.getTag(), 
        optionTag.getDefaultValue());
    // With a null default and no stored value, Boolean.valueOf gives false. Any text other than
    // "true" (case ignored) also gives false.
    return Boolean.valueOf(value == null ? optionTag.getDefaultValue() : value);
  }
	
	
	/**
	 * Get a String option.
	 * 
	 * @param optionTag 	The option to get.
   * 
   * @return The option value.
	 */
  public String getStringProperty(OptionTag optionTag) {
    return optionsStorage.getOption(
        optionTag.getTag(),
        optionTag.getDefaultValue());
	}

  /**
   * Get a color property from the global options.
   *
   * @param optionKey    The key of the option to get.
   * @param defaultColor Default color to be used.
   *
   * @return The option value.
   */
  public Color getGlobalColorProperty(String optionKey, Color defaultColor) {
    Color toReturn = null;
    // Only String values are decoded. Any other type, or a string that cannot be decoded, yields
    // defaultColor.
    Object color = globalOptionsStorage.getGlobalObjectProperty(optionKey);
    if (color instanceof String) {
      toReturn = decodeColor((String) color);
    }
    return toReturn == null ? defaultColor : toReturn;
  }

  /**
   * Decodes a color of 3 or 4 int values.
   * 
   * @param colorString   A String with 3 or 4 values separated by the , character or null.
   *  
   * @return The corresponding color or null if a color cannot be obtained.
   *  
   * @throws NumberFormatException
   */
  public static Color decodeColor(String colorString) throws NumberFormatException {
    // For example "255, 0, 0" gives opaque red (alpha 255) and "0,0,255,128" gives blue with alpha
    // 128. Null, empty, "null" or non-numeric parts give null, because the NumberFormatException
    // is caught.
    Color color = null;
    try {
      if(colorString != null && colorString.length() > 0 && !"null".equals(colorString)){
        int red = 0;
        int green = 0;
        int blue = 0;
        int alpha = 255;
        // Make sure we have to values separated by comma
        int idx1 = colorString.indexOf(',');
        // A leading comma (idx1 == 0) or no comma at all leaves the result null.
        if(idx1 > 0) {
          // We have a comma and there is something at its left
          int idx2 = colorString.indexOf(',', idx1 + 1);
          // A second comma is required. With only two values the result stays null.
          if(idx2 > 0){
            red = Integer.parseInt(colorString.substring(0, idx1).trim());
            green = Integer.parseInt(colorString.substring(idx1 + 1, idx2).trim());
            // Look for the 3th comma and alpha
            int idx3 = colorString.indexOf(',', idx2 + 1);
            // Everything after the third comma is parsed as alpha, so "1,2,3,4,5" fails to parse
            // and gives null.
            if(idx3 != -1){
              // Alpha and  the 3th comma present
              blue = Integer.parseInt(colorString.substring(idx2 + 1, idx3).trim());
              alpha = Integer.parseInt(colorString.substring(idx3 + 1).trim());
            } else {
              // Only blue component
              blue = Integer.parseInt(colorString.substring(idx2 + 1).trim());
            }
            
            color = new Color(red, green, blue, alpha);
          }
        } 
      }
    } catch (NumberFormatException ex) {
      color = null;
    }
    
    return color;
  }
}
