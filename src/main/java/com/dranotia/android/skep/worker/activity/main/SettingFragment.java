/*
 * Builds the settings screen: its rows open web pages in WebViewActivity, open the OTP screen, or
 * start an app deletion flow, and it shows the app version next to a stored server version. The
 * deletion flow runs checkDelete, then a dialog, then a confirm callback, then
 * updateReleaseStatus, then sendResult. checkDelete reads the saved UserInfo and branches on
 * app_status. STATE_MDM_ON shows a refusal message, STATE_MDM_OFF shows a confirm dialog, and any
 * other value does nothing. Confirming saves STATE_MDM_RELEASE locally, posts it to the server,
 * and starts DeleteDialog. The two dialogs are kept in fields so a repeat tap does not stack a
 * second copy, and so onDestroyView can close them.
 */
package com.dranotia.android.skep.worker.activity.main;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranotia.android.skep.worker.R;
import com.dranotia.android.skep.worker.data.SharedPreferenceManager;
import com.dranotia.android.skep.worker.data.UserInfo;
import com.dranotia.android.skep.worker.dialog.ConfirmDialog;
import com.dranotia.android.skep.worker.dialog.DeleteDialog;
import com.dranotia.android.skep.worker.dialog.MessageDialog;
import com.dranotia.android.skep.worker.util.BaseActivity;
import com.dranotia.android.skep.worker.util.JniManager;
import com.dranotia.android.skep.worker.util.UtilManager;
import com.dranotia.android.skep.worker.util.network.ApiListener;
import com.dranotia.android.skep.worker.util.network.ApiManager;

import java.util.HashMap;

/**
 * Implements ApiListener so that the status update sent in updateReleaseStatus reports back to
 * sendResult on this fragment.
 */
public class SettingFragment extends Fragment implements ApiListener {
    private static final String TAG = "SettingFragment";

    private LinearLayout button_notice, button_privacy, button_delete, button_otp;
    private TextView text_server_version, text_client_version, button_update;

    /**
     * Both dialogs are created lazily on tap and cleared in onDestroyView, so a new view always
     * builds fresh ones.
     */
    private ConfirmDialog dialog_delete;
    private MessageDialog dialog_message;

    /**
     * Cache only: each method re-reads UserInfo from SharedPreferenceManager before using it, so
     * this holds whatever was read last.
     */
    private UserInfo user_info;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        button_notice = view.findViewById(R.id.button_notice);
        button_privacy = view.findViewById(R.id.button_privacy);
        button_delete = view.findViewById(R.id.button_delete);
        button_otp = view.findViewById(R.id.button_otp);
        text_server_version = view.findViewById(R.id.text_server_version);
        text_client_version = view.findViewById(R.id.text_client_version);
        button_update = view.findViewById(R.id.button_update);

        button_notice.setOnClickListener(view1 -> {
            // moveActivity is only on BaseActivity. A detached fragment gets null here, which
            // fails instanceof, so the tap is ignored.
            if (!(getActivity() instanceof BaseActivity)) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("TITLE", "공지사항");
            // WebViewActivity reads the TITLE and URL extras. This exact title is what it compares
            // to hide its header and add the JavaScript bridge. The URL joins the server site with
            // a path looked up by key.
            bundle.putString("URL", ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("NOTICES"));
            ((BaseActivity) getActivity()).moveActivity(WebViewActivity.class, bundle);
        });
        button_privacy.setOnClickListener(view1 -> {
            if (!(getActivity() instanceof BaseActivity)) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("TITLE", "개인정보 처리방침");
            // Its title differs from the notice title, so this page gets the normal header and no
            // bridge.
            bundle.putString("URL", ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("TERMS1"));
            ((BaseActivity) getActivity()).moveActivity(WebViewActivity.class, bundle);
        });

        button_delete.setOnClickListener(view1 -> {
            checkDelete();
        });
        button_otp.setOnClickListener(view1 -> {
            if (!(getActivity() instanceof BaseActivity)) {
                return;
            }
            ((BaseActivity) getActivity()).moveActivity(OtpActivity.class);
        });

        String app_version = UtilManager.getInstance(getContext()).getAppVersion();
        String server_version = SharedPreferenceManager.getInstance(getContext()).getString(SharedPreferenceManager.STRING_SERVER_VERSION);
        text_client_version.setText("v" + app_version);
        text_server_version.setText("v" + server_version);
        // The comparison is exact string equality, so "1.2.0" against "1.2" counts as different
        // and enables the update button. When the versions are equal, the button is dimmed and no
        // click listener is attached here.
        if (app_version.equals(server_version)) {
            button_update.setAlpha(0.5f);
        } else {
            button_update.setAlpha(1.0f);
            button_update.setOnClickListener(view1 -> {
                String download_url = ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("DOWN");
                // ACTION_VIEW hands the download URL to whichever app handles it, such as a
                // browser.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(download_url)));
            });
        }

        return view;
    }

    /**
     * Uses equals on the constant, so a null app_status matches neither branch and the tap does
     * nothing.
     */
    private void checkDelete() {
        if (getActivity() == null) return;

        user_info = SharedPreferenceManager.getInstance(getActivity()).getUserInfo();
        if (user_info == null) return;

        if (UserInfo.STATE_MDM_ON.equals(user_info.app_status)) {
            showDeleteFailDialog();
        } else if(UserInfo.STATE_MDM_OFF.equals(user_info.app_status)) {
            showDeleteDialog();
        }
    }

    private void showDeleteFailDialog() {
        if (getActivity() == null) return;

        // A dialog that is still open blocks a second one from opening over it.
        if (dialog_message != null && dialog_message.isShowing()) {
            return;
        }

        dialog_message = new MessageDialog(getActivity(), MessageDialog.BUTTON_ONE, "앱 삭제", "MDM 제어 중에는 앱을 삭제할 수 없습니다.", "확인");
        dialog_message.setSingleListener(view -> {
            dialog_message.dismiss();
        });
        dialog_message.show();
    }

    private void showDeleteDialog() {
        if (getActivity() == null) return;

        if (dialog_delete != null && dialog_delete.isShowing()) {
            return;
        }

        // The status is checked again because the saved value may have changed since checkDelete
        // ran.
        user_info = SharedPreferenceManager.getInstance(getActivity()).getUserInfo();
        if (user_info == null) return;

        if (!UserInfo.STATE_MDM_OFF.equals(user_info.app_status)) {
            return;
        }

        // The last argument is a callback that performs the release. It checks the activity and
        // status once more, because time passes between showing the dialog and pressing it.
        dialog_delete = new ConfirmDialog(getActivity(),
                R.drawable.icon_trash,
                "APP 삭제를\n진행하시겠습니까?",
                "APP 삭제",
                "계속하려면 앱 삭제 버튼을 눌러 주세요.",
                "취소",
                "앱 삭제",
                null,
                () -> {
                    if (getActivity() == null) return;

                    user_info = SharedPreferenceManager.getInstance(getActivity()).getUserInfo();
                    if (user_info == null) return;

                    if (!UserInfo.STATE_MDM_OFF.equals(user_info.app_status)) {
                        return;
                    }

                    Log.d(TAG, "================================");
                    Log.d(TAG, "MDM 삭제 허용");
                    Log.d(TAG, "app_status : " + user_info.app_status + " -> 2");
                    Log.d(TAG, "================================");

                    // The status is saved before updateReleaseStatus runs, because that method
                    // reloads UserInfo from preferences. Once saved, checkDelete matches neither
                    // branch, so later taps do nothing.
                    user_info.app_status = UserInfo.STATE_MDM_RELEASE;
                    SharedPreferenceManager.getInstance(getActivity()).saveUserInfo(user_info);
                    updateReleaseStatus();
                    // Started right after the request is issued, without looking at the server
                    // result; sendResult only logs that result.
                    Intent intent = new Intent(getActivity(), DeleteDialog.class);
                    startActivity(intent);
                }
        );
        dialog_delete.show();
    }

    /**
     * Sends STATE_MDM_RELEASE for this device. It does nothing without a context, without saved
     * UserInfo, or when device_no is null or empty. The parameter names are looked up by key from
     * JniManager.
     */
    private void updateReleaseStatus() {
        if (getContext() == null) return;

        user_info = SharedPreferenceManager.getInstance(getContext()).getUserInfo();
        if (user_info == null) return;
        if (user_info.device_no == null || user_info.device_no.isEmpty()) return;

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put(JniManager.getInstance().getData("DEVICE_NO"), user_info.device_no);
        parameters.put(JniManager.getInstance().getData("APP_STATUS"), UserInfo.STATE_MDM_RELEASE);

        Log.d(TAG, "UPDATE_STATUS RELEASE : " + "2");

        // The "UPDATE_STATUS" name passed here is the tag that sendResult filters on. This
        // fragment is passed as the listener.
        ApiManager.getInstance().callApiNoResult(
                ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("UPDATE_STATUS"),
                "UPDATE_STATUS",
                this,
                parameters
        );
    }

    @Override
    public void sendResult(String api_name, int result_code, Object... result_data) {
        // Results from any other API name are ignored.
        if (!"UPDATE_STATUS".equals(api_name)) {
            return;
        }
        if (result_code == SUCCESS) {
            Log.d(TAG, "UPDATE_STATUS RELEASE 성공");
        } else {
            Log.d(TAG, "UPDATE_STATUS RELEASE 실패");
            // The first result value, when present, is logged as the error detail.
            if (result_data != null && result_data.length > 0) {
                Log.d(TAG, "error : " + result_data[0]);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Open dialogs are dismissed before the view is torn down, and the fields are nulled so
        // the next onCreateView starts clean.
        if (dialog_delete != null && dialog_delete.isShowing()) {
            dialog_delete.dismiss();
        }
        if (dialog_message != null && dialog_message.isShowing()) {
            dialog_message.dismiss();
        }
        dialog_delete = null;
        dialog_message = null;
        super.onDestroyView();
    }
}
