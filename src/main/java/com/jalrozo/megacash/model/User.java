/*
 * Holds a signed-in user's profile, session token, location and device details. The
 * @SerializedName annotations make Gson read and write the fields under these snake_case keys.
 * fromJson builds a User from a server JSON response using org.json. Device fields start from the
 * running device's Build values, so a User made by a constructor already describes this phone;
 * fromJson overwrites them with the server's device record. AppUtils stores the object in
 * preferences and treats it as logged in once the token is set.
 */
package com.jalrozo.megacash.model;

import android.os.Build;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    @SerializedName(value = "id")
    String mId;
    @SerializedName(value = "first_name")
    String mFirstName;
    @SerializedName(value = "last_name")
    String mLastName;
    @SerializedName(value = "gender")
    String mGender;
    @SerializedName(value = "date_of_birth")
    String mDOB;
    @SerializedName(value = "email")
    String mEmail;
    @SerializedName(value = "token")
    String mToken;
    @SerializedName(value = "lat")
    String mLat;
    @SerializedName(value = "lang")
    String mLong;
    @SerializedName(value = "country_code")
    String mCountryCode;
    @SerializedName(value = "country")
    String mCountry;

    @SerializedName(value = "password")
    String mPassword;

    @SerializedName(value = "app_version")
    public String mAppVersion;


    @SerializedName(value = "push_token")
    public String mPushToken;

    public String mDeviceId;
    @SerializedName(value = "push_on")
    public String mPushOn;
    @SerializedName(value = "platform")
    public String mPlatform ="android";
    @SerializedName(value = "manufacturer")
    public String mManufacturer = Build.MANUFACTURER;
    @SerializedName(value = "os_version")
    public String mOsVersion = Build.VERSION.RELEASE;
    @SerializedName(value = "model")
    public String mModel = Build.MODEL+ "("+ Build.PRODUCT+ ")";

    public User() {

    }

    public User(String email) {
        this.mEmail = email;
    }

    public User(String firstName, String lastName, String dob, String gender,  String email) {
        this.mFirstName = firstName;
        this.mLastName = lastName;
        this.mDOB = dob;
        this.mGender = gender;
        this.mEmail = email;
    }

    public User(String email, String password) {
        this.mEmail = email;
        this.mPassword = password;
    }


    public String getmId() {
        return mId;
    }

    public String getmFirstName() {
        return mFirstName;
    }

    public String getmLastName() {
        return mLastName;
    }

    public String getmGender() {
        return mGender;
    }

    public String getmDOB() {
        return mDOB;
    }

    public String getmEmail() {
        return mEmail;
    }

    public String getmToken() {
        return mToken;
    }

    /**
     * Returns null if any key read here is missing, so a response lacking even one field yields no
     * user at all; mAppVersion and mPassword are not read and keep their defaults.
     */
    public static User fromJson(JSONObject jsonObject) {
        // Deserialize json into object fields
        User user = new User();
        JSONObject deviceObject;
        try {
            // A JSON null comes back from getString as the text "null" rather than Java null,
            // which AppUtils.isNullOrEmpty treats as empty.
            user.mId = jsonObject.getString("id");
            user.mFirstName = jsonObject.getString("first_name");
            user.mLastName = jsonObject.getString("last_name");
            user.mGender = jsonObject.getString("gender");
            user.mDOB = jsonObject.getString("date_of_birth");
            user.mEmail = jsonObject.getString("email");
            user.mLat = jsonObject.getString("lat");
            user.mLong = jsonObject.getString("lang");
            user.mCountry = jsonObject.getString("country");
            user.mCountryCode = jsonObject.getString("country_code");

            // getString turns a nested device object into its JSON text, which is parsed again
            // here, so the device may arrive either as an object or as a JSON string.
            deviceObject = new JSONObject(jsonObject.getString("device"));
            // Only the device's keys are logged: its values hold the login and push tokens.
            Log.d("User", String.valueOf(deviceObject.names()));
            // A root token wins; without one the device's login_token is used, and if that is
            // missing too the catch below discards the user.
            if (jsonObject.has("token")) // Token at root level
                user.mToken = jsonObject.getString("token");
            else
                user.mToken = deviceObject.getString("login_token");// Otherwise the token comes from the device

            user.mDeviceId = deviceObject.getString("id");
            user.mPlatform = deviceObject.getString("platform");
            user.mManufacturer = deviceObject.getString("manufacturer");
            user.mOsVersion = deviceObject.getString("os_version");
            user.mModel = deviceObject.getString("model");
            user.mPushToken = deviceObject.getString("push_token");
            user.mPushOn = deviceObject.getString("push_on");

        } catch (JSONException e) {
            e.printStackTrace();
            user = null;
        }

        // Return new object
        return user;
    }

    public String getmCountryCode() {
        return mCountryCode;
    }


    @Override
    public String toString() {
        // A User from any constructor has no id, so it prints as empty until mId is filled from
        // JSON.
        if (this.mId != null)
            return mId + " " + mFirstName + " " + mLastName + " " + mEmail +" "+ mGender + " " + mDOB +"\n"+mOsVersion+ " "+ mDeviceId+ " "+ mPlatform + " "+ mManufacturer+" "+ mModel + " "+ mPushOn+" "+ mAppVersion;
        else
            return "User is empty";
    }

    public void setmLat(String value) {
        mLat = value;
    }

    public void setmLong(String value) {
        mLong = value;
    }

    public void setmCountry(String value) {

        mCountry = value;
    }

    public void setmCountryCode(String code) {
        mCountryCode = code;
    }

    public void setmPushToken(String pushToken) {
        mPushToken = pushToken;
    }

    public void setmAppVersion(String appVersion) {
        mAppVersion = appVersion;
    }
}
