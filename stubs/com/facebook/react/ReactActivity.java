// Stand-in for React Native's ReactActivity: the real bridge needs native libraries that don't load on
// the JVM. It does the host's part plainly: it makes the React context, creates the native modules of
// the application's packages and starts the main component by name.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;

public abstract class ReactActivity extends Activity {
    private ReactApplicationContext mReactContext;

    protected String getMainComponentName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReactNativeHost host = ((ReactApplication) getApplication()).getReactNativeHost();
        mReactContext = new ReactApplicationContext(getApplicationContext());
        for (ReactPackage reactPackage : host.getPackages()) {
            mReactContext.addNativeModules(reactPackage.createNativeModules(mReactContext));
        }
        Log.i("ReactNativeJS", "Running \"" + getMainComponentName() + "\"");
    }

    public ReactApplicationContext getCurrentReactContext() {
        return mReactContext;
    }
}
