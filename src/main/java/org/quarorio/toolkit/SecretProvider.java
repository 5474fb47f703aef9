package org.quarorio.toolkit;

/**
 * Provides the secret that opens the management key store: fetchSecret obtains it, getSecret
 * returns it.
 */
public interface SecretProvider {

  void fetchSecret();

  byte[] getSecret();

}
