/*
 * Keeps one credential string encrypted with an AES-GCM key from the Android Keystore, stored in
 * private shared preferences as Base64 "IV:ciphertext". key() returns the key under a fixed alias,
 * creating it on first use. Both load and save go through key(), and both are synchronized so they
 * run one at a time on the plugin.
 */
package com.quatevik.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "SecureCredentials")
public class SecureCredentialsPlugin extends Plugin {
  private static final String PREFERENCES = "mobile-codex-secure-credentials";
  private static final String ALIAS = "mobile-codex-credentials-v1";

  /**
   * The key never leaves the keystore. It is created only when the alias is absent.
   */
  private SecretKey key() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    if (keyStore.containsAlias(ALIAS)) {
      return (SecretKey) keyStore.getKey(ALIAS, null);
    }
    KeyGenerator generator = KeyGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_AES,
      "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(
      ALIAS,
      KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .build());
    return generator.generateKey();
  }

  @PluginMethod
  public synchronized void load(PluginCall call) {
    try {
      SharedPreferences preferences = getContext().getSharedPreferences(
        PREFERENCES,
        Context.MODE_PRIVATE);
      String encoded = preferences.getString("ciphertext", null);
      JSObject result = new JSObject();
      // Nothing stored yet resolves to "{}", so a first launch reads an empty JSON object rather
      // than an error.
      if (encoded == null) {
        result.put("value", "{}");
        call.resolve(result);
        return;
      }
      // The limit of 2 splits at the first colon: the IV comes first, then the ciphertext with its
      // GCM tag appended.
      String[] parts = encoded.split(":", 2);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(
        Cipher.DECRYPT_MODE,
        key(),
        new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
      // doFinal checks the GCM tag, so altered data or a different key throws and the call
      // rejects.
      byte[] clear = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
      result.put("value", new String(clear, StandardCharsets.UTF_8));
      call.resolve(result);
    } catch (Exception error) {
      call.reject("Could not unlock saved credentials", error);
    }
  }

  @PluginMethod
  public synchronized void save(PluginCall call) {
    try {
      String value = call.getString("value");
      // The limit counts UTF-16 chars, not bytes: at most 65,536.
      if (value == null || value.length() > 65536) {
        call.reject("Invalid credential payload");
        return;
      }
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed, so the keystore makes a fresh one for each save, read back through getIV.
      cipher.init(Cipher.ENCRYPT_MODE, key());
      String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
        + ":"
        + Base64.encodeToString(
          cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)),
          Base64.NO_WRAP);
      // Each save overwrites the single stored entry.
      boolean stored = getContext()
        .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        .edit()
        .putString("ciphertext", encoded)
        .commit();
      if (!stored) {
        call.reject("Could not save credentials");
        return;
      }
      call.resolve();
    } catch (Exception error) {
      call.reject("Could not save credentials", error);
    }
  }
}
