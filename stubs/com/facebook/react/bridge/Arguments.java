// Stand-in for React Native's Arguments (see WritableNativeMap).
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }
}
