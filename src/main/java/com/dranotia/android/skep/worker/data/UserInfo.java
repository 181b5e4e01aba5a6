/*
 * Flat record of user and device fields, all public Strings, converted to and from a JSON object
 * by reflection. valueOf copies each JSON key that matches a public field name into a new
 * instance. toJson goes through objToMap, which collects the non-null public field values into a
 * map. Adding a public String instance field therefore extends the JSON format with no other
 * change, while the static constants stay out of it.
 */
package com.dranotia.android.skep.worker.data;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Cloneable {
    public static final String STATE_WORK_IN = "I";
    public static final String STATE_WORK_OUT = "O";

    public static final String STATE_MDM_ON = "0";
    public static final String STATE_MDM_OFF = "1";
    public static final String STATE_MDM_RELEASE = "2";

    public String auth_method;
    public String device_model;
    public String device_no;
    public String user_company;
    public String user_birth;
    public String phone_num;
    public String fcm_token;
    public String app_version;
    public String user_name;
    public String os_type;
    public String work_status;
    public String user_no;
    public String work_pos;
    public String auth_latitude;
    public String auth_longitude;
    public String otp_key;
    public String os_version;
    public String user_type;
    public String app_status;
    public String auth_geofence_active;
    public String manual_out_time;


    /**
     * Description : JSONObject 구조로 생성된 json 문자열으로부터 객체를 생성
     */
    public static UserInfo valueOf(String json) throws JSONException, IllegalArgumentException, IllegalAccessException {
        JSONObject jsonObject = new JSONObject(json);
        UserInfo info = new UserInfo();

        for (Field field : UserInfo.class.getFields()) {
            // Exact equality with PUBLIC excludes the public static final constants, so only
            // instance fields take part.
            if (field.getModifiers() == Modifier.PUBLIC) {
                if (jsonObject.has(field.getName())) {
                    // jsonObject.get returns the raw value, so a JSON number or boolean for a key
                    // makes field.set throw IllegalArgumentException, because every field is a
                    // String.
                    field.set(info, jsonObject.get(field.getName()));
                }
            }
        }
        return info;
    }

    public UserInfo() {
    }

    /**
     * Description : Override된 clone()메소드
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Description : JSONObject 포맷의 Json 객체를 문자열 형태로 생성
     */
    public String toJson() {
        try {
            return new JSONObject(objToMap(this)).toString();
        } catch (IllegalArgumentException e) {
            // Reflection failures are rethrown unchecked so callers of toJson need not handle
            // them.
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /***
     * Description : 지정된 Object의 모든 public 값들을 json 문자열로 생성할 수 있는 Map 객체리턴.
     *
     * @return json string 생성을 위한 key value값
     */
    private Map<String, String> objToMap(Object obj) throws IllegalArgumentException, IllegalAccessException {
        Map<String, String> map = new HashMap<>();
        // Uses the same exact-PUBLIC filter as valueOf, so both directions cover the same set of
        // fields.
        for (Field field : obj.getClass().getFields()) {
            if (field.getModifiers() == Modifier.PUBLIC) {
                String value;
                if (field.get(obj) instanceof Double)
                    value = String.valueOf(field.get(obj));
                else
                    value = (String) field.get(obj);
                // Null fields are left out of the JSON, and valueOf on that output leaves them
                // null again.
                if (value != null)
                    map.put(field.getName(), value);
            }
        }
        return map;
    }
}
