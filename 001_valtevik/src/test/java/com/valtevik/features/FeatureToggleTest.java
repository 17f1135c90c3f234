package com.valtevik.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * The feature switch rules: the environment over the server's /config.json, only a JSON
 * <code>true</code> enables, and a feature named nowhere is enabled.
 */
public class FeatureToggleTest {

  /**
   * Clears the server features.
   */
  @After
  public void tearDown() {
    FeatureToggle.init("{}");
  }

  /**
   * Only a JSON boolean true enables; false, a string or any other value disables; a missing key,
   * or a configuration that cannot be read, leaves the feature enabled.
   */
  @Test
  public void serverConfiguration() {
    assumeTrue(System.getenv(FeatureKeys.REAL_TIME_NOTIFICATIONS.name()) == null);
    FeatureToggle.init("{\"REAL_TIME_NOTIFICATIONS\": true}");
    assertTrue(FeatureToggle.isEnabled(FeatureKeys.REAL_TIME_NOTIFICATIONS));
    assertEquals(FeatureStatus.ENABLED, FeatureToggle.getFeatureStatus("REAL_TIME_NOTIFICATIONS"));

    for (String value : new String[] {"false", "\"true\"", "1", "null"}) {
      FeatureToggle.init("{\"REAL_TIME_NOTIFICATIONS\": " + value + "}");
      assertFalse(value, FeatureToggle.isEnabled(FeatureKeys.REAL_TIME_NOTIFICATIONS));
    }

    FeatureToggle.init("{\"OTHER_FEATURE\": false}");
    assertEquals(FeatureStatus.DEFAULT, FeatureToggle.getFeatureStatus("REAL_TIME_NOTIFICATIONS"));
    assertTrue(FeatureToggle.isEnabled(FeatureKeys.REAL_TIME_NOTIFICATIONS));

    FeatureToggle.init("{\"REAL_TIME_NOTIFICATIONS\": false}");
    FeatureToggle.init("<html>not JSON</html>");
    assertTrue(FeatureToggle.isEnabled(FeatureKeys.REAL_TIME_NOTIFICATIONS));
  }

  /**
   * A variable of the environment wins over the server configuration: any value but "true"
   * disables a feature the server enables.
   */
  @Test
  public void environmentOverServer() {
    String name = null;
    for (Map.Entry<String, String> variable : System.getenv().entrySet()) {
      if (!"true".equals(variable.getValue()) && variable.getKey().matches("[A-Za-z_][A-Za-z0-9_]*")) {
        name = variable.getKey();
        break;
      }
    }
    assumeTrue(name != null);
    FeatureToggle.init("{\"" + name + "\": true}");
    assertEquals(FeatureStatus.DISABLED, FeatureToggle.getFeatureStatus(name));
  }
}
