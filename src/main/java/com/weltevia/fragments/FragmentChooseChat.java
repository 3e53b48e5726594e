/*
 * Lists peer-to-peer conversations from the local DB and returns the one the user confirms to the
 * host ActivityChooseRecipient. A tap opens a yes/cancel dialog whose wording depends on whether
 * the host is sharing a PDF. Confirming puts the conversation in the result Intent under RECIPIENT
 * and finishes the host with RESULT_OK.
 */
package com.weltevia.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.weltevia.R;
import com.weltevia.activities.ActivityChooseRecipient;
import com.weltevia.adapters.ConversationsPickerAdapter;
import com.weltevia.blueprints.BaseFragment;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.messages.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * Select Chats from Previous messages
 */

public class FragmentChooseChat extends BaseFragment {
    private ListView lvChats;
    private List<Conversation> chats = new ArrayList<>();
    private ConversationsPickerAdapter adapter;
    private AlertDialog alertDialog;
    /**
     * The host must be ActivityChooseRecipient; isPdfShare, setResult and finish are called on it.
     */
    private ActivityChooseRecipient parentActivity;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parentActivity = (ActivityChooseRecipient) getActivity();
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

        // The same list is given to the adapter, and selectItem indexes it with the clicked
        // position.
        chats = DB.getP2PConversations(parentActivity);
        adapter = new ConversationsPickerAdapter(parentActivity, chats);
        lvChats.setAdapter(adapter);


            lvChats.setOnItemClickListener((adapterView, itemView, i, l) -> {

                if (parentActivity.isPdfShare()) {
                    // The title comes from the row view's tag under the tvChatTitle key, not from
                    // the conversation object.
                    confirmPdfShare(i, (String) itemView.getTag(R.id.tvChatTitle));

                } else {
                    String text = "Do you want to forward to : " + itemView.getTag(R.id.tvChatTitle) + "?";
                    confirm(i, text);

                }
            });
        }


        /**
         * Ends the picker: the conversation goes back under RECIPIENT and the host activity
         * finishes with it.
         */
        private void selectItem ( int position){
            Conversation conversation = chats.get(position);
            Intent intent = new Intent();
            intent.putExtra("RECIPIENT", conversation);
            parentActivity.setResult(Activity.RESULT_OK, intent);
            parentActivity.finish();

        }


        /**
         * The dialog is stored in alertDialog before it is shown, because the cancel lambda reads
         * that field at click time; the positive button selects the given position.
         */
        private void confirm ( final int position, String text){
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(parentActivity,R.style.YearMonthPicker);
            alertBuilder.setPositiveButton(R.string.yes,
                    (dialogInterface, i) -> selectItem(position));
            alertBuilder.setNegativeButton(R.string.dialog_cancel,
                    (dialogInterface, i) -> alertDialog.dismiss());
            alertBuilder.setMessage(text);
            alertDialog = alertBuilder.create();
            alertDialog.show();
        }

    /**
     * Same flow as confirm but without the custom style; only the message text differs.
     */
    private void confirmPdfShare ( final int position, String text){
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(parentActivity);
        alertBuilder.setPositiveButton(R.string.yes,
                (dialogInterface, i) -> selectItem(position));
        alertBuilder.setNegativeButton(R.string.dialog_cancel,
                (dialogInterface, i) -> alertDialog.dismiss());
        alertBuilder.setMessage("Do you want to share pdf to : " + text + "?");
        alertDialog = alertBuilder.create();
        alertDialog.show();
    }
    }
