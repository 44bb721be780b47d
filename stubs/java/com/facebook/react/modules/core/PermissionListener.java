// Stand-in for React Native's PermissionListener: no JS engine runs on the JVM; receives the result of a permission request.
package com.facebook.react.modules.core;

public interface PermissionListener {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
