// Stand-in for React Native's DeviceEventManagerModule: only its JS module, RCTDeviceEventEmitter,
// which ReactApplicationContext.getJSModule hands out.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
