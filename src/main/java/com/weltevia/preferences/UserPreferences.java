/*
 * Stores the signed-in user's profile, server endpoints, UI flags and cached lists as key/value
 * pairs in one private SharedPreferences file, which the constructor opens once. Each setter
 * writes a single key through apply(), which updates the in-memory copy at once and writes to disk
 * in the background. List values are kept as JSON strings and converted with Gson on every read
 * and write. Registration is judged only by whether a token is stored, and invalidate() wipes the
 * whole file. getUserObject() gathers the stored profile fields into a User.
 */
package com.weltevia.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltevia.network.response_models.TradeProductResponse;
import com.weltevia.storage.models.User;
import com.weltevia.utilities.DateUtils;

import java.util.List;

public class UserPreferences {
    /**
     * Handle to the shared file; every getter and setter goes through it, so separate instances
     * see the same stored values.
     */
    SharedPreferences pref;
    Context context;

    public UserPreferences(Context context) {
        this.context = context;
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file named by
        // KEYS.PREFERENCES.
        pref = context.getSharedPreferences(UserPreferences.KEYS.PREFERENCES, 0);
    }

    public String getToken() {
        // Defaults to null rather than "" so that isRegistered() can tell "never stored" from
        // "stored".
        return pref.getString(KEYS.TOKEN, null);
    }

    public void setToken(String value) {
        pref.edit().putString(KEYS.TOKEN, value).apply();
    }

    public boolean isRegistered() {
        // Any stored token counts, even an empty string; after invalidate() this returns false
        // again.
        return getToken() != null;
    }

    public int getId() {
        // Returns -1 when no id has been saved, and getUserObject() copies that value into
        // User.Id.
        return pref.getInt(KEYS.ID, -1);
    }

    public void setId(int value) {
        pref.edit().putInt(KEYS.ID, value).apply();
    }


    public String getPhoneNumber() {
        // The phone number lives under the USERNAME key, so it and any username share one stored
        // value.
        return pref.getString(KEYS.USERNAME, "");
    }

    public void setPhoneNumber(String value) {
        pref.edit().putString(KEYS.USERNAME, value).apply();
    }

    public String getPassword() {
        return pref.getString(KEYS.PASSWORD, "");
    }

    public void setPassword(String value) {
        pref.edit().putString(KEYS.PASSWORD, value).apply();
    }

    public String getFullName() {
        return pref.getString(KEYS.FULL_NAME, "");
    }

    public void setFullName(String value) {
        pref.edit().putString(KEYS.FULL_NAME, value).apply();
    }

    public String getEmailId() {
        return pref.getString(KEYS.EMAIL, "");
    }

    public void setEmailId(String value) {
        pref.edit().putString(KEYS.EMAIL, value).apply();
    }

    public String getImageUrl() {
        return pref.getString(KEYS.IMAGE_URL, "");
    }

    public void setImageUrl(String value) {
        pref.edit().putString(KEYS.IMAGE_URL, value).apply();
    }

    public int getIndustryId() {
        return pref.getInt(KEYS.INDUSTRY_ID, -1);
    }

    public void setIndustryId(int value) {
        pref.edit().putInt(KEYS.INDUSTRY_ID, value).apply();
    }

    public String getIndustryName() {
        // Unlike most string getters here, this and getIndustryImage() return null, not "", when
        // nothing is stored.
        return pref.getString(KEYS.INDUSTRY_NAME, null);
    }

    public void setIndustryName(String value) {
        pref.edit().putString(KEYS.INDUSTRY_NAME, value).apply();
    }

    public String getIndustryImage() {
        return pref.getString(KEYS.INDUSTRY_IMAGE, null);
    }

    public void setIndustryImage(String value) {
        pref.edit().putString(KEYS.INDUSTRY_IMAGE, value).apply();
    }

    public String getCompany() {
        return pref.getString(KEYS.COMPANY, "");
    }

    public void setCompany(String value) {
        pref.edit().putString(KEYS.COMPANY, value).apply();
    }

    public String getDesignation() {
        return pref.getString(KEYS.DESIGNATION, "");
    }

    public void setDesignation(String value) {
        pref.edit().putString(KEYS.DESIGNATION, value).apply();
    }

    public String getProducts() {
        return pref.getString(KEYS.PRODUCTS, "");
    }

    public void setProducts(String value) {
        pref.edit().putString(KEYS.PRODUCTS, value).apply();
    }

    public String getLocation() {
        return pref.getString(KEYS.LOCATION, "");
    }

    public void setLocation(String value) {
        pref.edit().putString(KEYS.LOCATION, value).apply();
    }

    public String getDescription() {
        return pref.getString(KEYS.DESCRIPTION, "");
    }

    public void setDescription(String value) {
        pref.edit().putString(KEYS.DESCRIPTION, value).apply();
    }

    public String getIndustry() {
        return pref.getString(KEYS.INDUSTRY, "");
    }

    public void setIndustry(String value) {
        pref.edit().putString(KEYS.INDUSTRY, value).apply();
    }

    public String getPastPhoneNumber() {
        return pref.getString(KEYS.PAST_PHONE_NUMBER, "");
    }

    public void setPastPhoneNumber(String value) {
        pref.edit().putString(KEYS.PAST_PHONE_NUMBER, value).apply();
    }

    public String getBASE_URL() {
        // Returns "" when no base URL has been saved; callers get no built-in fallback from this
        // class.
        return pref.getString(KEYS.API_URL, "");
    }

    public void setBASE_URL(String value) {
        pref.edit().putString(KEYS.API_URL, value).apply();
    }

    public String getIMAGE_URL() {
        return pref.getString(KEYS.BASE_IMAGE_URL, "");
    }

    public void setIMAGE_URL(String value) {
        pref.edit().putString(KEYS.BASE_IMAGE_URL, value).apply();
    }

    public String getEJABBERD_HOST() {
        return pref.getString(KEYS.EJABBERD_HOST, "");
    }

    public void setEJABBERD_HOST(String value) {
        pref.edit().putString(KEYS.EJABBERD_HOST, value).apply();
    }

    public Boolean getTooltip1() {
        // Each tooltip flag starts false and stays false until its setter is called.
        return pref.getBoolean(KEYS.TOOLTIP_1, false);
    }

    public void setTooltip1(Boolean value) {
        pref.edit().putBoolean(KEYS.TOOLTIP_1, value).apply();
    }

    public Boolean getTooltip2() {
        return pref.getBoolean(KEYS.TOOLTIP_2, false);
    }

    public void setTooltip2(Boolean value) {
        pref.edit().putBoolean(KEYS.TOOLTIP_2, value).apply();
    }

    public Boolean getTooltip3() {
        return pref.getBoolean(KEYS.TOOLTIP_3, false);
    }

    public void setTooltip3(Boolean value) {
        pref.edit().putBoolean(KEYS.TOOLTIP_3, value).apply();
    }

    public Boolean getTooltip4() {
        return pref.getBoolean(KEYS.TOOLTIP_4, false);
    }

    public void setTooltip4(Boolean value) {
        pref.edit().putBoolean(KEYS.TOOLTIP_4, value).apply();
    }

    public Boolean getTooltip5() {
        return pref.getBoolean(KEYS.TOOLTIP_5, false);
    }

    public void setTooltip5(Boolean value) {
        pref.edit().putBoolean(KEYS.TOOLTIP_5, value).apply();
    }

    public List<String> getContacts() {
        // A missing key falls back to "[]", giving an empty list, but if setContacts(null) was
        // called, Gson stored "null" and this returns null.
        return new Gson().fromJson(pref.getString(KEYS.CONTACTS, "[]"), new TypeToken<List<String>>() {
        }.getType());
    }

    public void setContacts(List<String> value) {
        // The whole list is re-serialized to JSON and replaces the previous value; nothing is
        // merged.
        pref.edit().putString(KEYS.CONTACTS, new Gson().toJson(value)).apply();
    }

    public boolean getContactsPermission() {
        return pref.getBoolean(KEYS.CONTACTS_PERMISSION, false);
    }

    public void setContactsPermission(boolean value) {
        pref.edit().putBoolean(KEYS.CONTACTS_PERMISSION, value).apply();
    }

    /**
     * Returns a timestamp-based value that is created on the first call and reused afterwards, so
     * it stays fixed until invalidate() removes it. The timestamp is computed on every call but is
     * stored only when the key is absent.
     */
    public String getResource() {
        String currentTimeStamp = DateUtils.getCurrentTimeStampForFile();
        String resource = pref.getString(KEYS.RESOURCE, null);
        if (resource == null) {
            // The value is stored before it is returned, so a second call made right after gets
            // the same string from the in-memory copy.
            pref.edit().putString(KEYS.RESOURCE, currentTimeStamp).apply();

            return currentTimeStamp;
        }

        return resource;
    }


    public void setTradeProducts(List<TradeProductResponse> value) {
        pref.edit().putString(KEYS.TRADE_PRODUCTS, new Gson().toJson(value)).apply();
    }


    /**
     * Reads back the JSON written by setTradeProducts, with the same "[]" default and the same
     * null case as getContacts().
     */
    public List<TradeProductResponse> getTradeProducts() {
        return new Gson().fromJson(pref.getString(KEYS.TRADE_PRODUCTS, "[]"), new TypeToken<List<TradeProductResponse>>() {
        }.getType());
    }


    public int getProfileViewCount() {
        // Defaults to 0, not -1, when no count has been saved.
        return pref.getInt(KEYS.PROFILE_VIEWS, 0);
    }

    public void setProfileViewCount(int value) {
        pref.edit().putInt(KEYS.PROFILE_VIEWS, value).apply();
    }

    public boolean isPushIdRegistered() {
        return pref.getBoolean(KEYS.PUSH_ID_REGISTERED, false);
    }

    /**
     * MyFirebaseInstanceIDService calls this with false whenever a new FCM token arrives.
     */
    public void markPushIdRegistered(boolean value) {
        pref.edit().putBoolean(KEYS.PUSH_ID_REGISTERED, value).apply();
    }

    public Boolean getPushNotification() {
        // Push notifications and read reports default to true, so they stay on until they are
        // turned off explicitly.
        return pref.getBoolean(KEYS.PUSH_STATUS, true);
    }


    public void setPushNotification(Boolean value) {
        pref.edit().putBoolean(KEYS.PUSH_STATUS, value).apply();
    }

    public Boolean getReadReports() {
        return pref.getBoolean(KEYS.SEND_READ_REPORTS, true);
    }

    public void setReadReports(Boolean value) {
        pref.edit().putBoolean(KEYS.SEND_READ_REPORTS, value).apply();
    }

    public Boolean isTrustedTrader() {
        // Returns a boxed Boolean, while the setter takes a primitive boolean.
        return pref.getBoolean(KEYS.TRUSTED_TRADER, false);
    }

    public void setTrustedTrader(boolean value) {
        pref.edit().putBoolean(KEYS.TRUSTED_TRADER, value).apply();
    }

    public Boolean isBroker() {
        return pref.getBoolean(KEYS.IS_BROKER, false);
    }

    public void setIsBroker(boolean value) {
        pref.edit().putBoolean(KEYS.IS_BROKER, value).apply();
    }

    public void invalidate() {
        // Clears every key in the file, including endpoint URLs, tooltip flags, the resource value
        // and the push flags, not only the user's identity fields.
        pref.edit().clear().apply();
    }

    /**
     * Unset fields come back as "" (or -1 for Id); designation fills Role and the full name fills
     * FirstName.
     */
    public User getUserObject() {
        User user = new User();

        user.EmailId = getEmailId();
        user.Role = getDesignation();
        user.ImgUrl = getImageUrl();
        user.Company = getCompany();
        user.FirstName = getFullName();
        user.Description = getDescription();
        user.Id = getId();
        user.PhoneNumber = getPhoneNumber();

        return user;
    }

    /**
     * Key names for the stored values; changing any string here leaves data saved under the old
     * key unreachable.
     */
    private interface KEYS {
        String PREFERENCES = "com.weltevia";
        String TOKEN = "Token";
        String ID = "Id";
        String FULL_NAME = "FullName";
        String EMAIL = "EmailId";
        String USERNAME = "Username";
        String PASSWORD = "Password";
        String IMAGE_URL = "ImageUrl";
        String INDUSTRY_ID = "IndustryId";
        String INDUSTRY_NAME = "INDUSTRY_NAME";
        String INDUSTRY_IMAGE = "INDUSTRY_IMAGE";
        String COMPANY = "Company";
        String DESIGNATION = "Designation";
        String PRODUCTS = "Products";
        String LOCATION = "Location";
        String DESCRIPTION = "Description";
        String INDUSTRY = "Industry";
        String PAST_PHONE_NUMBER = "PastPhoneNumber";
        String API_URL = "BASE_URL";
        String BASE_IMAGE_URL = "IMAGE_URL";
        String EJABBERD_HOST = "EJABBERD_HOST";
        String CONTACTS = "contacts";
        String TOOLTIP_1 = "tooltip1";
        String TOOLTIP_2 = "tooltip2";
        String TOOLTIP_3 = "tooltip3";
        String TOOLTIP_4 = "tooltip4";
        String TOOLTIP_5 = "tooltip5";
        String CONTACTS_PERMISSION = "CONTACTS_PERMISSION";
        String RESOURCE = "RESOURCE";
        String TRADE_PRODUCTS = "TRADE_PRODUCTS";
        String PROFILE_VIEWS = "PROFILE_VIEWS";
        String PUSH_ID_REGISTERED = "PUSH_ID_REGISTERED";
        String PUSH_STATUS = "PushNotification";
        String SEND_READ_REPORTS = "ReadReports";
        String TRUSTED_TRADER = "TRUSTED_TRADER";
        String IS_BROKER = "IS_BROKER";
    }

}
