/*
 * Supplies one process-wide RSA key pair for decrypting data, preferring a key held in the Android
 * key store under a fixed alias and otherwise falling back to an in-memory pair. get builds the
 * singleton once under the class lock. warmUp runs get on a low-priority background thread so
 * later callers find the key ready, and ready checks that without blocking. The padding field
 * names the RSA padding that fits the key, is exposed alongside the public key, and decides which
 * transformation cipher uses.
 */
package com.allalix.tv;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

final class DeviceKeys {
   private static final String ALIAS = "sonali-drm-device";
   /**
    * Volatile so ready() sees a value written by another thread without taking the lock.
    */
   private static volatile DeviceKeys instance;
   final PublicKey publicKey;
   private final PrivateKey privateKey;
   final String padding;

   private DeviceKeys(PublicKey publicKey, PrivateKey privateKey, String padding) {
      this.publicKey = publicKey;
      this.privateKey = privateKey;
      this.padding = padding;
   }

   static boolean ready() {
      return instance != null;
   }

   static void warmUp(Context context) {
      Context appContext = context.getApplicationContext();
      // Errors are swallowed; a failure leaves instance null, so the next get tries again.
      Thread thread = new Thread(() -> {
         try {
            get(appContext);
         } catch (Exception ignored) {
         }
      }, "example-drm-key");
      // Priority 2 is below Thread.NORM_PRIORITY (5), so key generation yields to foreground work.
      thread.setPriority(2);
      thread.start();
   }

   static synchronized DeviceKeys get(Context context) {
      if (instance != null) {
         return instance;
      }

      try {
         // Any key store failure, including a failed self-test in fromKeyStore, leads to the
         // in-memory fallback.
         instance = fromKeyStore(context.getApplicationContext());
      } catch (Exception e) {
         // Fall back to an in-memory key pair when the Android key store is unusable.
         try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            // This pair lives only in memory, so a new key is made in each process that falls
            // back; it always uses the OAEP label.
            instance = new DeviceKeys(pair.getPublic(), pair.getPrivate(), "oaep-sha1");
         } catch (Exception e1) {
            throw new IllegalStateException("This device cannot create a DRM key.", e1);
         }
      }

      return instance;
   }

   private static DeviceKeys fromKeyStore(Context context) throws Exception {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      // A key is generated only when the alias is absent; later calls reuse the stored key.
      if (!keyStore.containsAlias("sonali-drm-device")) {
         KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
         if (Build.VERSION.SDK_INT >= 23) {
            // Purpose 3 combines encrypt and decrypt, and both digests and both paddings are
            // allowed, so either cipher transformation can use the key.
            generator.initialize(new KeyGenParameterSpec.Builder("sonali-drm-device", 3).setKeySize(2048).setDigests("SHA-1", "SHA-256").setEncryptionPaddings("OAEPPadding", "PKCS1Padding").build());
         } else {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // Field 1 is Calendar.YEAR, so the self-signed certificate stays valid for 30 years
            // from now.
            end.add(1, 30);
            generator.initialize((new KeyPairGeneratorSpec.Builder(context)).setAlias("sonali-drm-device").setKeySize(2048).setSubject(new X500Principal("CN=Example DRM device")).setSerialNumber(BigInteger.ONE).setStartDate(start.getTime()).setEndDate(end.getTime()).build());
         }

         generator.generateKeyPair();
      }

      PrivateKey privateKey = (PrivateKey)keyStore.getKey("sonali-drm-device", null);
      PublicKey publicKey = keyStore.getCertificate("sonali-drm-device").getPublicKey();
      DeviceKeys keys = new DeviceKeys(publicKey, privateKey, Build.VERSION.SDK_INT >= 23 ? "oaep-sha1" : "pkcs1");
      // Round-trip a test block so a broken key store is detected here.
      keys.decrypt(keys.encryptForTest(new byte[16]));
      return keys;
   }

   private Cipher cipher() throws Exception {
      String transformation;
      // Any value other than "pkcs1" selects OAEP with SHA-1.
      if ("pkcs1".equals(this.padding)) {
         transformation = "RSA/ECB/PKCS1Padding";
      } else {
         transformation = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
      }

      return Cipher.getInstance(transformation);
   }

   private byte[] encryptForTest(byte[] data) throws Exception {
      Cipher cipher = this.cipher();
      // Mode 1 is Cipher.ENCRYPT_MODE; this is used only for the self-test in fromKeyStore.
      cipher.init(1, this.publicKey);
      return cipher.doFinal(data);
   }

   /**
    * Mode 2 is Cipher.DECRYPT_MODE; each call creates a new Cipher, so concurrent callers share no
    * cipher state. It throws if the data was not encrypted for this key with this padding.
    */
   byte[] decrypt(byte[] data) throws Exception {
      Cipher cipher = this.cipher();
      cipher.init(2, this.privateKey);
      return cipher.doFinal(data);
   }
}
