/*
 * Supplies React Native with a single native module, an OralFrailInspector built on the React
 * context it is given, each time modules are created.
 */
package com.valtelin.en.patakara;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class OralFrailInspectorPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The list is immutable, and each call builds a new inspector.
        return Collections.<NativeModule>singletonList(new OralFrailInspector(reactContext));
    }
}
