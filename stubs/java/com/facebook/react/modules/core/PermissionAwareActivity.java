// Stand-in for React Native's PermissionAwareActivity: no JS engine runs on the JVM; an activity that asks for permissions on a listener's behalf.
package com.facebook.react.modules.core;

public interface PermissionAwareActivity {
    void requestPermissions(String[] permissions, int requestCode, PermissionListener listener);
}
