// Stand-in for React Native's WritableMap; getString is ReadableMap's, for the JS side to read back.
package com.facebook.react.bridge;

public interface WritableMap {
    void putString(String key, String value);

    String getString(String name);
}
