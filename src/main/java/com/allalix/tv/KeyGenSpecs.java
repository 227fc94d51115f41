/*
 * Wraps the KeyGenParameterSpec.Builder constructor, returning a new builder for the given key
 * alias and purpose flags.
 */
package com.allalix.tv;

import android.security.keystore.KeyGenParameterSpec;

/** Creates KeyGenParameterSpec builders for a key alias and its purposes. */
public final class KeyGenSpecs {
    public static KeyGenParameterSpec.Builder newKeyGenBuilder(String keyAlias, int purposes) {
        return new KeyGenParameterSpec.Builder(keyAlias, purposes);
    }
}
