/*
 * Checks that DelegatingSecretProvider hands fetchSecret and getSecret to the provider it is
 * given, and that, built with null, it throws a RuntimeException starting with Couldn't access a
 * Console.
 */
package com.quarorio.toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.quarorio.toolkit.SecretProvider;

public class DelegatingSecretProviderTest {

  @Test
  public void fetchSecretHandsOnToTheProvider() {
    DelegatingSecretProvider delegating = new DelegatingSecretProvider(new SecretProvider() {
      private byte[] secret;

      public void fetchSecret() {
        secret = "xyz".getBytes();
      }

      public byte[] getSecret() {
        return secret;
      }
    });
    // fetchSecret has to come first: until it runs, the wrapped provider's secret is null.
    delegating.fetchSecret();
    assertArrayEquals("xyz".getBytes(), delegating.getSecret());

    // The default provider, with no system property and no console under the test runner, refuses.
    try {
      new DelegatingSecretProvider(null).fetchSecret();
      fail();
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().startsWith("Couldn't access a Console"));
    }
  }

}
