/*
 * Adapts a SecretProvider to the SecretProviderBackEnd interface by forwarding both calls to it,
 * and falls back to a nested provider when given null. That fallback keeps one secret in a static
 * field shared by all its instances. The secret comes from the SecretProvider.secret system
 * property when the class loads, or else from a console prompt in fetchSecret. getSecret throws
 * until one of these has set it, so fetchSecret must run first.
 */
package com.quarorio.toolkit;

import com.quarorio.management.security.SecretProviderBackEnd;

import java.io.Console;

import org.quarorio.toolkit.SecretProvider;

public class DelegatingSecretProvider implements SecretProviderBackEnd {
  private final SecretProvider secretProvider;

  public DelegatingSecretProvider(SecretProvider secretProvider) {
    if (secretProvider != null) {
      this.secretProvider = secretProvider;
    } else {
      this.secretProvider = new DefaultSecretProvider();
    }
  }

  @Override
  public byte[] getSecret() {
    return secretProvider.getSecret();
  }

  @Override
  public void fetchSecret() {
    secretProvider.fetchSecret();
  }

  private static class DefaultSecretProvider implements SecretProvider {
    private static final Object lock = new Object();
    private static byte[] secret;

    static {
      String secretProperty = System.getProperty("SecretProvider.secret");
      if (secretProperty != null) {
        // getBytes uses the platform default charset, so the stored bytes can differ from those of
        // a console-entered secret with the same text.
        secret = secretProperty.getBytes();
      }
    }

    @Override
    public void fetchSecret() {
      synchronized (lock) {
        // A secret already set by the property or by an earlier call skips the prompt, so the
        // console is read at most once per class load.
        if (secret != null) {
          return;
        }

        Console console = System.console();
        if (console != null) {
          char[] password = console.readPassword("Enter secret to key store: ");
          secret = toBytes(password);
        } else {
          throw new RuntimeException("Couldn't access a Console instance to fetch the password from! Fix or provide your own org.quarorio.toolkit.SecretProvider implementation!");
        }
      }
    }

    @Override
    public byte[] getSecret() {
      if (secret == null) {
        throw new IllegalStateException("Looks like the secret is still null ?! Was it ever fetched ?");
      }
      return secret;
    }

    private static byte[] toBytes(char[] chars) {
      byte[] bytes = new byte[chars.length];
      for (int i = 0; i < chars.length; i++) {
        // The cast keeps only the low 8 bits of each char, so 'A' (0x41) stays 0x41 but U+0141
        // also becomes 0x41.
        bytes[i] = (byte) chars[i];
      }
      return bytes;
    }
  }

}
