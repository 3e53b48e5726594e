/*
 * Models a person both as a server record that Gson parses through SerializedName keys and as an
 * ORMLite row in the contacts table, and each field's annotations decide which side it takes part
 * in. Fields without DatabaseField, such as isBroker, productList, devices, industry and counts,
 * live only in memory and come back at their defaults after a database read. Trade roles are kept
 * as JSON text so that they fit one column. Identity rests on Id alone.
 */
package com.weltevia.storage.models;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.weltevia.holders.ContactCount;
import com.weltevia.holders.ConversationMetadata;
import com.weltevia.holders.ProfileViews;
import com.weltevia.interfaces.ConversationItem;
import com.weltevia.network.response_models.IndustryType;
import com.weltevia.network.response_models.TradeProductResponse;
import com.weltevia.utilities.DeveloperControl;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "contacts")
public class User implements Serializable, ConversationItem {

    /**
     * With allowGeneratedIdInsert, an object carrying a nonzero Id, such as one parsed from the
     * server's id key, is inserted under that Id; an Id of 0 lets the database assign one.
     */
    @DatabaseField(allowGeneratedIdInsert = true,generatedId = true)
    @SerializedName("id")
    public int Id;

    @DatabaseField
    public String CombinedPhoneNumber = "";

    @DatabaseField
    @SerializedName("phone_number")
    public String PhoneNumber = "";

    @DatabaseField
    @SerializedName("full_name")
    public String FirstName = "";

    @SerializedName("email")
    @DatabaseField
    public String EmailId = "";

    @SerializedName("company")
    @DatabaseField
    public String Company = "";

    /**
     * Gson-only: with no DatabaseField it is not stored, so a user read from the database reports
     * false.
     */
    @SerializedName("is_broker")
    private boolean isBroker;

    @SerializedName("trusted_trader")
    @DatabaseField(columnName = "trusted_trader")
    public boolean trustedTrader;

    @SerializedName("designation")
    @DatabaseField
    public String Role = "";

    @SerializedName("description")
    @DatabaseField
    public String Description = "";

    /**
     * JSON text of a TradeProductResponse list; go through getTradeRoles and setTradeRoles rather
     * than editing the text.
     */
    @SerializedName("trade_roles")
    @DatabaseField(columnName = "trade_roles")
    public String tradeRoles=  "[]";

    @SerializedName("profile_image_url")
    @DatabaseField
    public String ImgUrl = "";

    /**
     * transient keeps this, like Location and Product, out of Gson and Java serialization even
     * though it has a database column.
     */
    @DatabaseField
    public transient String LastName = "";

    /**
     * Stored under the column CountryId, so queries must use that name. The constructor sets it to
     * -1 after this initializer runs, so a new User or PhoneContact starts at -1.
     */
    @DatabaseField(columnName = "CountryId")
    private int activeBefore = 999999999;

    /**
     * Stored in the column IndustryId, which is a separate column from industry_id below.
     */
    @DatabaseField(columnName = "IndustryId")
    public int unknownUser = -1;

    @DatabaseField
    public transient String Location = "";

    @DatabaseField
    public transient String Product = "";

    @DatabaseField(defaultValue = "")
    public String LastSeen = "";

    @SerializedName("industry_id")
    @DatabaseField(columnName = "industry_id")
    private int industryId= -1;

    /**
     * connections, industryName and industryImage are stored but have no SerializedName, so Gson
     * fills them only from keys with these exact field names.
     */
    @DatabaseField(columnName = "connections")
    private int connections = 0;

    @DatabaseField(columnName = "industry_name")
    private String industryName;

    @DatabaseField(columnName = "industry_image")
    private String industryImage;

    @SerializedName("profile_views")
    ProfileViews profileViews;

    private IndustryType industry;
    private ContactCount counts;
    /**
     * UI state only: transient hides these flags from Gson and Java serialization, and with no
     * DatabaseField they are never stored.
     */
    public transient boolean isSelected;
    public transient boolean isPinned;

    /**
     * Not stored, so a user read from the database holds an empty list here.
     */
    @SerializedName("preference_products")
    List<TradeProductResponse> productList = new ArrayList<>();

    List<String> devices;

    /**
     * Gson builds objects through this no-arg constructor, so JSON that lacks a key keeps the
     * placeholder set here, such as "Not specified" or "-"; an explicit JSON null still overwrites
     * it.
     */
    public User() {
        super();
        FirstName = "";
        LastName = "";
        Company = "Not specified";
        activeBefore = -1;
        PhoneNumber = "-";
        CombinedPhoneNumber = "-";
        EmailId = "";
        Role = "Not specified";
        unknownUser = -1;
        Description = "Not specified";
        Location = "Not specified";
        ImgUrl = "";
        Product = "";
        LastSeen = "";
    }

    public boolean isBroker() {
        return isBroker;
    }

    public boolean isTrustedTrader() {
        return trustedTrader;
    }

    public void setTrustedTrader(boolean trustedTrader) {
        this.trustedTrader = trustedTrader;
    }

    public List<TradeProductResponse> getProductList() {

        return productList;
    }

    /**
     * Parses the text on every call, so the result is a fresh list and changes to it last only
     * once passed to setTradeRoles. A null column is first reset to "[]", which gives an empty
     * list.
     */
    public List<TradeProductResponse> getTradeRoles() {
        if(tradeRoles==null){
            tradeRoles = "[]";
        }
        Type listType = new TypeToken<List<TradeProductResponse>>() {}.getType();
        return new Gson().fromJson(tradeRoles, listType);
    }
    public void setTradeRoles(List<TradeProductResponse> list){
        // A null list is saved as "[]", so getTradeRoles later yields an empty list rather than
        // null.
        if(list==null){
            list = new ArrayList<>();
        }
        this.tradeRoles =  new Gson().toJson(list);
    }
    public void setProductList(List<TradeProductResponse> productList) {
        this.productList = productList;
    }

    public int getIndustryId() {
        return industryId;
    }

    public void setIndustryId(int industryId) {
        this.industryId = industryId;
    }

    public int getConnections() {
        return connections;
    }

    public void setConnections(int connections) {
        this.connections = connections;
    }
    public String getIndustryName() {
        return industryName;
    }

    public void setIndustryName(String industryName) {
        this.industryName = industryName;
    }

    public String getIndustryImage() {
        return industryImage;
    }

    public void setIndustryImage(String industryImage) {
        this.industryImage = industryImage;
    }

    public ContactCount getCounts() {
        return counts;
    }

    public void setCounts(ContactCount counts) {
        this.counts = counts;
    }

    public IndustryType getIndustry() {
        return industry;
    }

    public void setIndustry(IndustryType industry) {
        this.industry = industry;
    }

    @Override
    public String toString() {
        return "User{" +
                "Id=" + Id +
                ", CombinedPhoneNumber='" + CombinedPhoneNumber + '\'' +
                ", PhoneNumber='" + PhoneNumber + '\'' +
                ", FirstName='" + FirstName + '\'' +
                ", EmailId='" + EmailId + '\'' +
                ", Company='" + Company + '\'' +
                ", Role='" + Role + '\'' +
                ", Description='" + Description + '\'' +
                ", tradeRoles='" + tradeRoles + '\'' +
                ", ImgUrl='" + ImgUrl + '\'' +
                ", LastName='" + LastName + '\'' +
                ", activeBefore=" + activeBefore +
                ", unknownUser=" + unknownUser +
                ", Location='" + Location + '\'' +
                ", Product='" + Product + '\'' +
                ", LastSeen='" + LastSeen + '\'' +
                ", industryId=" + industryId +
                ", connections=" + connections +
                ", industryName='" + industryName + '\'' +
                ", industryImage='" + industryImage + '\'' +
                ", industry=" + industry +
                ", counts=" + counts +
                ", isSelected=" + isSelected +
                ", isPinned=" + isPinned +
                ", productList=" + productList +
                ", devices=" + devices +
                '}';
    }

    /**
     * Replaces null with "" in six text fields, not with the constructor's placeholders;
     * PhoneNumber, CombinedPhoneNumber and LastSeen are left as they are.
     */
    public void clearNulls() {
        if(FirstName==null){
            FirstName = "";
        }
        if(EmailId==null){
            EmailId = "";
        }
        if(Company==null){
            Company = "";
        }
        if(Role==null){
            Role = "";
        }
        if(Description==null){
            Description = "";
        }
        if(ImgUrl==null){
            ImgUrl = "";
        }
    }

    public int getActiveBefore() {
        return activeBefore;
    }

    public void setActiveBefore(int activeBefore) {
        this.activeBefore = activeBefore;
    }

    public List<String> getDevices() {
        return devices;
    }

    public void setDevices(List<String> devices) {
        this.devices = devices;
    }

    public ProfileViews getProfileViews() {
        return profileViews;
    }

    public void setProfileViews(ProfileViews profileViews) {
        this.profileViews = profileViews;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof means a PhoneContact never equals a User, even when both
        // have the same Id.
        if (o == null || getClass() != o.getClass()) return false;

        User user = (User) o;

        // Only Id counts, so two unsaved users that both still have Id 0 are equal and collide in
        // a HashSet.
        return Id == user.Id;

    }

    @Override
    public int hashCode() {
        return Id;
    }

    @Override
    public ConversationMetadata getConversationMetadata(Context context) {
        ConversationMetadata conversationMetadata = new ConversationMetadata();
        String title = "";
        // FirstName must be non-null here, which clearNulls guarantees; an empty name falls back
        // to PhoneNumber, so FirstName "" with PhoneNumber "-" gives the title "-".
        if(FirstName.length()==0){
            title = PhoneNumber;
        }else{
            title = FirstName;
        }
        conversationMetadata.setTitle(title);
        conversationMetadata.setSubtitle(Company);
        String imageUrl = ImgUrl;
        // Only a real relative path gets the base from DeveloperControl.getImageUrl: ImgUrl
        // "a.png" becomes that base plus "a.png", while null, "" or the literal text "null" passes
        // through unchanged.
        if(imageUrl!=null && imageUrl.length()!=0 && !imageUrl.equals("null")){
            imageUrl = DeveloperControl.getImageUrl(context) + imageUrl;
        }
        conversationMetadata.setImage(imageUrl);
        return conversationMetadata;
    }
}
