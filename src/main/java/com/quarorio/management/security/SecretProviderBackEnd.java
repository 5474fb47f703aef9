package com.quarorio.management.security;

/**
 * The management back end's view of the key-store secret: fetchSecret first, then getSecret.
 */
public interface SecretProviderBackEnd {

  byte[] getSecret();

  void fetchSecret();

}
