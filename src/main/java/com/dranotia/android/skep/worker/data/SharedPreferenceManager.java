/*
 * Process-wide store over one private SharedPreferences file, plus a cached UserInfo. getInstance
 * lazily builds a single instance with double-checked locking. The constructor loads and decrypts
 * the stored user info once, so getUserInfo reads only the cache, while saveUserInfo and clear
 * update cache and file together. Typed getters return fixed defaults, lists are kept as a JSON
 * array string, and writes go through apply, which commits to disk asynchronously.
 */
package com.dranotia.android.skep.worker.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dranotia.android.skep.worker.util.EncryptionData;
import com.dranotia.android.skep.worker.util.JniManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SharedPreferenceManager {
    private SharedPreferences pref;

    /**
     * Volatile so that a thread seeing a non-null reference in the unlocked first check also sees
     * a fully constructed instance.
     */
    private static volatile SharedPreferenceManager mInstance;
    /**
     * The file name and user-info key are read from JniManager at class load; the public keys are
     * meant for callers of saveData and the getters.
     */
    private static final String PREF_DATA = JniManager.getInstance().getData("PREF_DATA");
    private static final String USER_INFO = JniManager.getInstance().getData("USER_INFO");
    public static final String BOOL_JOIN = JniManager.getInstance().getData("BOOL_JOIN");
    public static final String BOOL_CONTROL_STATE = JniManager.getInstance().getData("BOOL_CONTROL_STATE");

    public static final String INT_WATERMART_FONT_SIZE = JniManager.getInstance().getData("INT_WATERMART_FONT_SIZE");
    public static final String ARRAY_GEOFENCE = JniManager.getInstance().getData("ARRAY_GEOFENCE");
    public static final String ARRAY_PADS = JniManager.getInstance().getData("ARRAY_PADS");
    public static final String STRING_SERVER_VERSION = JniManager.getInstance().getData("STRING_SERVER_VERSION");
    public static final String STRING_GEOFENCE_HASH = JniManager.getInstance().getData("HASH");

    /**
     * The context matters only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static SharedPreferenceManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (SharedPreferenceManager.class) {
                if (mInstance == null) {
                    mInstance = new SharedPreferenceManager(context);
                }
            }
        }
        return mInstance;
    }

    private UserInfo userInfo;

    /**
     * 생성자
     *
     * @param context {@link Context}
     */
    private SharedPreferenceManager(Context context) {
        synchronized (SharedPreferenceManager.class) {
            pref = context.getSharedPreferences(PREF_DATA, Context.MODE_PRIVATE);
            // An empty string means no user was saved. A decryption or JSON failure also falls
            // back to null, so callers must treat a null user as absent.
            String info = pref.getString(USER_INFO, "");
            try {
                userInfo = "".equals(info) ? null : UserInfo.valueOf(EncryptionData.decode_AES256(info));
            } catch (Exception e) {
                Log.e("skep_exception", e.getMessage());
                userInfo = null;
            }
        }
    }

    /**
     * SharedPreferences에 값을 저장하는 메소드
     */
    private void savePreference(String key, Object value) {
        synchronized (SharedPreferenceManager.class) {
            SharedPreferences.Editor editor = pref.edit();
            // Any other type, including null, leaves the editor empty, so apply writes nothing for
            // that key.
            if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof String) editor.putString(key, (String) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else if (value instanceof Float) editor.putFloat(key, (Float) value);
            else if (value instanceof Long) editor.putLong(key, (Long) value);
            editor.apply();
        }
    }

    public boolean getBool(String key) {
        return pref.getBoolean(key, false);
    }

    public boolean getBool(String key, boolean defValue) {
        return pref.getBoolean(key, defValue);
    }

    public int getInt(String key) {
        // Defaults to 10 when the key is absent, unlike the other single-argument getters, which
        // default to false, 0 or "".
        return pref.getInt(key, 10);
    }

    public int getInt(String key, int defVal) {
        return pref.getInt(key, defVal);
    }

    public long getLong(String key) {
        return pref.getLong(key, 0);
    }

    public long getLong(String key, long defVal) {
        return pref.getLong(key, defVal);
    }

    public String getString(String key) {
        return pref.getString(key, "");
    }

    /**
     * ArrayList 값 꺼내오는 메소드
     */
    public ArrayList<String> getArray(String key) {
        // A null default tells an absent key apart from stored text. Malformed JSON yields an
        // empty list, and optString turns non-string elements into text.
        String jsonString = pref.getString(key, null);
        Log.d("skep_array_shard", "json : " + jsonString);
        ArrayList<String> arrayList = new ArrayList<>();
        if (jsonString != null) {
            try {
                JSONArray arrayJson = new JSONArray(jsonString);
                for (int i = 0; i < arrayJson.length(); i++) {
                    arrayList.add(arrayJson.optString(i));
                }
            } catch (JSONException e) {
                e.getMessage();
            }
        }
        return arrayList;
    }

    /**
     * SharedPreferences에 value를 저장하는 메소드
     */
    public void saveData(String key, Object... values) {
        // Only the first value is stored and any further ones are ignored; calling with no values
        // throws ArrayIndexOutOfBoundsException.
        savePreference(key, values[0]);
    }

    /**
     * 사용자 정보를 {@link SharedPreferences}에서 가져오는 메소드. {@link SharedPreferences}에서 불러온 정보는 null일 수 있으므로 null처리를 해줘야 한다.
     *
     * @return 존재하면 {@link UserInfo} 객체, 존재하지 않는다면 <code>null</code>
     */
    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * 유저 정보를 {@link SharedPreferences}에 저장하는 메소드
     */
    public void saveUserInfo(UserInfo info) {
        // The cache is set before encryption, so if encoding throws, the exception is swallowed,
        // the cached user is the new one and the stored string is unchanged.
        synchronized (SharedPreferenceManager.class) {
            this.userInfo = info;
            SharedPreferences.Editor editor = pref.edit();
            try {
                editor.putString(USER_INFO, EncryptionData.encode_AES256(this.userInfo.toJson()));
                editor.apply();
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

    /**
     * ArrayList String값 저장 하는 메소드
     */
    public void saveArrayList(String key, ArrayList<String> arrayList) {
        SharedPreferences.Editor editor = pref.edit();
        JSONArray array = new JSONArray();
        for (int i = 0; i < arrayList.size(); i++) {
            array.put(arrayList.get(i));
        }
        // Putting null removes the key, so an empty list saved here reads back through getArray as
        // an empty list.
        if (!arrayList.isEmpty()) {
            editor.putString(key, array.toString());
        } else {
            editor.putString(key, null);
        }
        editor.apply();
    }

    /**
     * {@link SharedPreferences}에 저장된 모든 값들을 초기화하는 메소드.
     */
    public void clear() {
        // Also drops the cached user so getUserInfo returns null at once, without waiting for the
        // asynchronous write.
        synchronized (SharedPreferenceManager.class) {
            SharedPreferences.Editor editor = pref.edit();
            editor.clear();
            editor.apply();
            userInfo = null;
            Log.d("skep_delete", "SharedPreference 전체 초기화 완료");
        }
    }
}
