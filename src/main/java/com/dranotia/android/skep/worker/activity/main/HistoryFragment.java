/*
 * Shows the signed-in user's entry and exit history as a list of day cards, each holding that
 * day's time-stamped records. onCreateView reads the stored user, attaches an adapter over the
 * empty history_list and calls getInout, which posts the user number to the server. The reply
 * comes back through sendResult, which hands a JSONObject to setHistoryData. setHistoryData
 * rebuilds history_list by grouping records per calendar day, sorts days and records newest first,
 * then notifies the adapter. getView then builds one row per record inside each card, so
 * history_list is the state shared between the parser and the adapter.
 */
package com.dranotia.android.skep.worker.activity.main;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dranotia.android.skep.worker.R;
import com.dranotia.android.skep.worker.data.SharedPreferenceManager;
import com.dranotia.android.skep.worker.data.UserInfo;
import com.dranotia.android.skep.worker.util.JniManager;
import com.dranotia.android.skep.worker.util.network.ApiListener;
import com.dranotia.android.skep.worker.util.network.ApiManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryFragment extends Fragment implements ApiListener {

    private static final String TAG = "junho_get_inout";

    private ListView list_history;

    private UserInfo user_info;
    /**
     * Each change to this list is followed by adapter.notifyDataSetChanged, so the ListView does
     * not read a stale count.
     */
    private ArrayList<HistoryDay> history_list;

    private HistoryAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);

        list_history = view.findViewById(R.id.list_history);

        // When this returns null, getInout skips the request and the list stays empty.
        user_info = SharedPreferenceManager.getInstance(getContext()).getUserInfo();

        // The list and adapter must exist before getInout runs, because the reply path clears and
        // fills history_list and notifies adapter.
        history_list = new ArrayList<>();
        adapter = new HistoryAdapter();
        list_history.setAdapter(adapter);

        getInout();

        return view;
    }

    /**
     * Both the parameter name and the endpoint path come from JniManager.getData. The GET_INOUT
     * tag passed here is the one sendResult filters on.
     */
    private void getInout() {
        if (user_info == null) return;

        HashMap params = new HashMap<>();
        params.put(JniManager.getInstance().getData("USER_NO"), user_info.user_no);

        ApiManager.getInstance().callApiGetResult(
                ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("GET_INOUT"),
                "GET_INOUT",
                this,
                params
        );
    }

    /**
     * A null response leaves the current list untouched. A response with a missing or empty data
     * array clears the list and refreshes, so no days are shown.
     */
    private void setHistoryData(JSONObject response) {
        if (response == null) return;

        JSONArray data = response.optJSONArray("data");

        history_list.clear();

        if (data == null || data.length() == 0) {
            adapter.notifyDataSetChanged();
            return;
        }

        // Keyed by the yyyy-MM-dd day, this map gathers every record of one calendar day into one
        // HistoryDay. Its insertion order is replaced by the sort below.
        LinkedHashMap<String, HistoryDay> day_map = new LinkedHashMap<>();

        // created is parsed as yyyy-MM-dd HH:mm:ss. From it, sdf_day makes the grouping key,
        // sdf_date makes the card heading with the weekday, and sdf_time makes the row time.
        SimpleDateFormat sdf_date_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
        SimpleDateFormat sdf_day = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
        SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy.MM.dd (E)", Locale.KOREA);
        SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm:ss", Locale.KOREA);

        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            if (item == null) continue;

            String status = item.optString("status", "");
            String method = item.optString("method", "");
            String created = item.optString("created", "");

            if (created.isEmpty()) continue;

            String type;
            if ("I".equalsIgnoreCase(status)) {
                type = "입문";
            } else if ("O".equalsIgnoreCase(status)) {
                type = "출문";
            } else {
                continue;
            }

            try {
                Date created_date = sdf_date_time.parse(created);
                if (created_date == null) continue;

                String day_key = sdf_day.format(created_date);
                String day_text = sdf_date.format(created_date);
                String time_text = sdf_time.format(created_date);
                String method_text = getMethodText(method, type);

                HistoryDay history_day = day_map.get(day_key);

                if (history_day == null) {
                    history_day = new HistoryDay(day_key, day_text);
                    day_map.put(day_key, history_day);
                }

                history_day.items.add(new HistoryItem(
                        time_text,
                        type,
                        method_text,
                        created_date.getTime()
                ));

                Log.d(TAG, "date : " + day_text
                        + " / time : " + time_text
                        + " / type : " + type
                        + " / method : " + method_text);

            } catch (Exception e) {
                Log.e(TAG, "created 파싱 실패 : " + created, e);
            }
        }

        history_list.addAll(day_map.values());

        // Comparing the zero-padded year-month-day keys as strings matches chronological order,
        // and comparing b to a puts the latest day first.
        Collections.sort(history_list, (a, b) ->
                b.date_key.compareTo(a.date_key)
        );

        // Records inside each day are ordered by epoch milliseconds, newest first.
        for (HistoryDay day : history_list) {
            Collections.sort(day.items, (a, b) ->
                    Long.compare(b.created_time, a.created_time)
            );
        }

        adapter.notifyDataSetChanged();

        Log.d(TAG, "총 날짜 수 : " + history_list.size());
    }

    /**
     * Matches method codes case-insensitively. MANUAL is combined with the type label, so a manual
     * O record shows the prefix followed by the O label. Any unknown code, including an empty
     * string, is returned unchanged in its original case.
     */
    private String getMethodText(String method, String type) {
        if (method == null) return "";

        switch (method.toUpperCase(Locale.ROOT)) {
            case "GPS":
                return "GPS";

            case "BLE":
                return "BLE 인증";

            case "DQR":
                return "DQR 인증";

            case "IRIS":
                return "홍채 인증";

            case "CARD":
                return "카드";

            case "MANUAL":
                return "직접 " + type;

            default:
                return method;
        }
    }

    /**
     * Callbacks with other tags are ignored. On SUCCESS, only a JSONObject in the first slot is
     * parsed; on failure the error is just logged and the list on screen is left as it is.
     */
    @Override
    public void sendResult(String tag, int result, Object... objects) {
        if (!"GET_INOUT".equals(tag)) return;

        if (result == SUCCESS) {
            Log.d(TAG, "GET_INOUT 성공");

            if (objects == null || objects.length == 0 || !(objects[0] instanceof JSONObject)) {
                Log.d(TAG, "GET_INOUT 데이터 없음");
                return;
            }

            JSONObject response = (JSONObject) objects[0];
            Log.d(TAG, "GET_INOUT response : " + response.toString());

            setHistoryData(response);
        } else {
            Log.d(TAG, "GET_INOUT 실패");

            if (objects != null && objects.length > 0) {
                Log.d(TAG, "error : " + objects[0]);
            }
        }
    }

    /**
     * date_key is used only for sorting days and date only for the heading.
     */
    private static class HistoryDay {
        String date_key;
        String date;
        ArrayList<HistoryItem> items = new ArrayList<>();

        HistoryDay(String date_key, String date) {
            this.date_key = date_key;
            this.date = date;
        }
    }

    /**
     * created_time holds epoch milliseconds used for ordering, while time is already formatted
     * text.
     */
    private static class HistoryItem {
        String time;
        String type;
        String method;
        long created_time;

        HistoryItem(String time, String type, String method, long created_time) {
            this.time = time;
            this.type = type;
            this.method = method;
            this.created_time = created_time;
        }
    }

    private class HistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return history_list.size();
        }

        @Override
        public Object getItem(int position) {
            return history_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.item_history, parent, false);
            }

            TextView text_date = convertView.findViewById(R.id.text_date);
            LinearLayout layout_history_rows = convertView.findViewById(R.id.layout_history_rows);

            HistoryDay day = history_list.get(position);

            text_date.setText(day.date);
            // A recycled convertView still holds the rows of the day it showed before, so they are
            // removed before this day's rows are added.
            layout_history_rows.removeAllViews();

            for (HistoryItem item : day.items) {
                View row = LayoutInflater.from(getActivity())
                        .inflate(R.layout.item_history_row, layout_history_rows, false);

                TextView text_dot = row.findViewById(R.id.text_dot);
                TextView text_time = row.findViewById(R.id.text_time);
                TextView text_method = row.findViewById(R.id.text_method);
                TextView text_type = row.findViewById(R.id.text_type);

                text_time.setText(item.time);
                text_method.setText(item.method);
                text_type.setText(item.type);

                if ("입문".equals(item.type)) {
                    text_dot.setTextColor(Color.parseColor("#00C878"));
                    text_type.setBackgroundResource(R.drawable.box_green_round);
                    text_type.setTextColor(Color.parseColor("#00A968"));
                } else {
                    text_dot.setTextColor(Color.parseColor("#FF5A5F"));
                    text_type.setBackgroundResource(R.drawable.box_red_round);
                    text_type.setTextColor(Color.parseColor("#FF4D4F"));
                }

                layout_history_rows.addView(row);
            }

            return convertView;
        }
    }
}
