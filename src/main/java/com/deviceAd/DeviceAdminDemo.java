/*
 * Device-admin receiver with no overrides; all callbacks keep platform defaults.
 */
package com.deviceAd;

import android.app.admin.DeviceAdminReceiver;

public class DeviceAdminDemo extends DeviceAdminReceiver {
}
