// Stand-in for React Native's ViewManager: no JS engine runs on the JVM, so no JS-driven native view is managed.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View, C> {
}
