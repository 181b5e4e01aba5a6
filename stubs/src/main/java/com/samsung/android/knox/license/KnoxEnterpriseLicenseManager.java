/*
 * Stand-in for Samsung Knox's licence manager (the Knox SDK and its licence server are not to be
 * had). It always refuses: every activation answers with the licence status broadcast, result type
 * 800 (activation) and a non-zero error code.
 */
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

public class KnoxEnterpriseLicenseManager {
    private static final int RESULT_TYPE_ACTIVATION = 800;
    private static final int ERROR_INVALID_LICENSE = 201;

    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager(context);
    }

    public void activateLicense(String licenseKey) {
        Intent intent = new Intent("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS", "fail");
        intent.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", ERROR_INVALID_LICENSE);
        intent.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", RESULT_TYPE_ACTIVATION);
        context.sendBroadcast(intent);
    }
}
