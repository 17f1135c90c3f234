// Review server replacement: stands in for the review server the plug-in talks to (stubs/server).
package com.valtevik.server;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Review server replacement: random URL-safe ids and tokens (characters A-Z, a-z, 0-9, '-' and
 * '_' only), since the plug-in puts them into paths, queries and form bodies unencoded.
 */
final class Ids {

  /**
   * The random source.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Not instantiated.
   */
  private Ids() {
  }

  /**
   * @param bytes The number of random bytes; the id has 4/3 as many characters.
   * @return A new random URL-safe id.
   */
  static String random(int bytes) {
    byte[] value = new byte[bytes];
    RANDOM.nextBytes(value);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
  }
}
