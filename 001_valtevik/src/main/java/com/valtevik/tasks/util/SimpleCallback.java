package com.valtevik.tasks.util;

/**
 * A simple callback used when we need to exchange info 
 * between swing components and PF components.
 */
public interface SimpleCallback {

  /**
   * Called for performing some operations. 
   * You can chain as many calls as you want.
   * 
   * @param args The parameters to be passed.
   * 
   * @return <code>true</code> if operation was successfully, <code>false</code> otherwise.
   */
  boolean callback(Object... args);
}
