/*
 * Stores phone-book contacts in the phone_contacts table and extends User, so ORMLite maps User's
 * annotated columns into this table alongside the contact-specific ones. Both constructors run
 * User's constructor first, so inherited fields start at its defaults.
 */
package com.weltevia.storage.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "phone_contacts")
public class PhoneContact extends User {

    @DatabaseField(columnName = "phone_number")
    public String phoneNumber = "";

    @DatabaseField(columnName = "display_name")
    public String displayName = "";

    @DatabaseField(columnName = "email_id")
    public String emailId = "";

    @DatabaseField(columnName = "ph_company")
    public String company = "";

    @DatabaseField(columnName = "ph_thumbnail")
    public String thumbnail = "";

    @DatabaseField(columnName = "invited")
    public Boolean invited = false;

    public PhoneContact() {
        super();
    }

    /**
     * Values are stored as given, so a null argument replaces the empty-string or false default.
     */
    public PhoneContact(String phoneNumber, String displayName, String emailId, String company, Boolean invited, String thumbnail) {
        super();
        this.phoneNumber=phoneNumber;
        this.displayName=displayName;
        this.emailId=emailId;
        this.company=company;
        this.invited=invited;
        this.thumbnail=thumbnail;
    }

    @Override
    public String toString() {
        // Prints only the fields declared here, not the inherited User fields.
        return "PhoneContact{" +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", displayName='" + displayName + '\'' +
                ", emailId='" + emailId + '\'' +
                ", company='" + company + '\'' +
                ", invited=" + invited +
                ", thumbnail=" + thumbnail +
                '}';
    }
}
