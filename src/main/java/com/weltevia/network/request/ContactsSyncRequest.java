/*
 * Request body holding the phone numbers to sync, written by Gson under phone_numbers; the add,
 * remove and clear helpers change that list in place.
 */
package com.weltevia.network.request;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ContactsSyncRequest {

    @SerializedName("phone_numbers")
    List<String> phoneNumbers;

    /**
     * Keeps the caller's list reference, so later add, remove and clear calls change the caller's
     * list too. Those calls throw if the list is null or cannot be modified.
     */
    public ContactsSyncRequest(List<String> phoneNumbers){
        this.phoneNumbers = phoneNumbers;
    }

    /**
     * Starts with an empty ArrayList, so add works at once.
     */
    public ContactsSyncRequest(){
        this.phoneNumbers = new ArrayList<>();
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public void add(String item){
        phoneNumbers.add(item);
    }

    /**
     * List.remove(Object) deletes only the first equal entry; a duplicate number that was added
     * twice stays once.
     */
    public void remove(String item){
        phoneNumbers.remove(item);
    }

    public void clear(){
        phoneNumbers.clear();
    }

    @Override
    public String
    toString() {
        return "ContactsSyncRequest{" +
                "phoneNumbers=" + phoneNumbers +
                '}';
    }
}
