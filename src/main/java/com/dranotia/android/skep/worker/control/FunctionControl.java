package com.dranotia.android.skep.worker.control;

import android.content.Context;

/**
 * Each control applies and lifts itself for a Context; isValid reports whether it is in a normal
 * state.
 */
public interface FunctionControl {
    /**
     * 앱 제어 적용
     */
    void setControl(Context context);
    /**
     * 앱 제어 해제
     */
    void setNonControl(Context context);
    /**
     * 정상 또는 비정상 제어
     *
     * @return 정상 = true, 비정상 = false
     */
    boolean isValid();
}
