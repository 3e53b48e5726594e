/*
 * Lists saved contacts from the local DB and lets the user pick one as a message recipient for the
 * host ActivityChooseRecipient. After a yes in the confirmation dialog, the contact's peer-to-peer
 * conversation is looked up. If none exists, one is created and stored first. The conversation is
 * then returned under RECIPIENT with RESULT_OK, and the host finishes.
 */
package com.weltevia.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.weltevia.R;
import com.weltevia.activities.ActivityChooseRecipient;
import com.weltevia.adapters.ContactsPickerAdapter;
import com.weltevia.blueprints.BaseFragment;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.storage.models.messages.Conversation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Allows users to choose from phone contacts.
 */

public class FragmentChooseContact extends BaseFragment {
    private List<User> contacts = new ArrayList<>();
    /**
     * The host must be ActivityChooseRecipient; its isPdfShare flag picks the dialog text, and it
     * receives the result.
     */
    private ActivityChooseRecipient parentActivity;
    private ListView lvChats;
    private ContactsPickerAdapter adapter;
    private Dialog alertDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parentActivity = (ActivityChooseRecipient) getActivity();
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_listview, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        lvChats = (ListView) view.findViewById(R.id.lvChats);

        // contacts backs the adapter, so click positions index it directly in selectItem.
        contacts = DB.getContacts(parentActivity);
        adapter = new ContactsPickerAdapter(parentActivity, contacts);
        lvChats.setAdapter(adapter);

        lvChats.setOnItemClickListener((adapterView, itemView, i, l) -> {

            if(parentActivity.isPdfShare()){
                // PDF sharing gets its own message; the contact title is read from the row's tag
                // under the tvChatTitle key.
                confirmPdfShare(i, (String) itemView.getTag(R.id.tvChatTitle));


            }else {
                String text = "Do you want to forward to : " + itemView.getTag(R.id.tvChatTitle) + "?";
                confirm(i, text);
            }

        });
    }

    /**
     * Runs only from the dialog's yes button, with the position captured when the row was tapped.
     */
    private void selectItem(int position) {
        User selected = contacts.get(position);
        Conversation conversation = DB.getP2PConversationByUserId(parentActivity, selected.Id);

        // Create the peer-to-peer conversation if it doesn't exist yet
        if (conversation == null) {
            // A new conversation is built with a null first argument, the P2P category and the
            // contact's Id, then saved before it is returned, so a later pick of the same contact
            // finds it instead of creating another.
            conversation = new Conversation(null,Conversation.CATEGORIES.P2P,selected.Id,true,"",new Date(),0);
            DB.addConversation(parentActivity,conversation);

        }
        Intent intent = new Intent();
        intent.putExtra("RECIPIENT", conversation);
        parentActivity.setResult(Activity.RESULT_OK, intent);
        parentActivity.finish();
    }


    /**
     * alertDialog is assigned before show(), so the cancel lambda can dismiss this dialog.
     */
    private void confirm(final int position, String text) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(parentActivity);
        alertBuilder.setPositiveButton(R.string.yes, (dialogInterface, i) -> selectItem(position));
        alertBuilder.setNegativeButton(R.string.dialog_cancel, (dialogInterface, i) -> alertDialog.dismiss());
        alertBuilder.setMessage(text);
        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    private void confirmPdfShare(final int position, String text) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(parentActivity);
        alertBuilder.setPositiveButton(R.string.yes, (dialogInterface, i) -> selectItem(position));
        alertBuilder.setNegativeButton(R.string.dialog_cancel, (dialogInterface, i) -> alertDialog.dismiss());
        alertBuilder.setMessage("Do you want to share pdf to : " + text + "?");
        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * onCreate calls setHasOptionsMenu(true), but menu items are left entirely to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
