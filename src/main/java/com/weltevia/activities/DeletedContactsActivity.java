/*
 * Lists contacts from DB.getDeletedContacts with check boxes so the user can restore some through
 * the contacts API. Selection works as in DeleteContactsActivity: a tap flips User.isSelected and
 * updates a list of ids. Each onResume reloads the list and reapplies ticks through
 * DeleteContactsActivity.keepSelected. After the user confirms, revertDeletion sends the ids to
 * revertDeletedContacts. Once the server answers, it sets unknownUser to -1 on each chosen contact
 * in DB and closes the screen. The adapter draws rows straight from the contacts field.
 */
package com.weltevia.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.ContactsApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.request.ContactsDeleteRequest;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.utilities.DeveloperControl;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DeletedContactsActivity extends BaseActivity {
    private ListView lvList;
    private ProgressDialog pd;
    /**
     * The pending revert request, unsubscribed in onDestroy so its callbacks do not run on a
     * destroyed activity.
     */
    private Subscription subscription;

    /**
     * Ticked ids, each held at most once. They are sent in the revert request and checked by the
     * home button.
     */
    private List<Integer> selected = new ArrayList<>();
    private List<User> contacts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_listview);
        setUpActionBar();

        lvList = (ListView) findViewById(R.id.lvList);
        lvList.setAdapter(adapter);
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                User item = (User) adapter.getItem(position);
                item.isSelected = !item.isSelected;
                // Casting to Integer removes the id by value rather than at that index. Re-adding
                // only when ticked avoids duplicates.
                selected.remove((Integer) item.Id);
                if (item.isSelected)
                    selected.add(item.Id);
                // Redraws the rows so check boxes reflect the new isSelected values.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume so the list matches current local data.
        loadData();
    }

    @Override
    protected void onDestroy() {
        if (subscription != null)
            subscription.unsubscribe();
        super.onDestroy();
    }

    private void loadData() {
        contacts = DB.getDeletedContacts(DeletedContactsActivity.this);
        // Reloaded users start unticked. keepSelected reticks those still listed and returns their
        // ids, e.g. selected [4, 8] with only contact 8 still listed leaves [8].
        selected = DeleteContactsActivity.keepSelected(contacts, selected);
        adapter.notifyDataSetChanged();
    }

    private void setUpActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.deleted_contacts_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Leaving with ticks pending asks first; with none the screen closes straight
                // away.
                if (selected.size() > 0)
                    confirmDiscard();
                else
                    finish();
                break;
            case R.id.action_undo:
                // Only shows a confirmation; the revert itself starts from its Yes button.
                undoDeletion();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void confirmDiscard() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setPositiveButton("Discard", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        alertBuilder.setTitle("Discard changes");
        alertBuilder.setMessage("Should the changes made be discarded");
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
        // getButton returns the button only once the dialog is shown, hence the call after show().
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
    }

    private void undoDeletion() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                revertDeletion();
            }
        });
        alertBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        alertBuilder.setTitle("Confirm?");
        alertBuilder.setMessage("Selected users will be available on your contacts list again");
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
    }

    private void revertDeletion() {
        // No ticks means no request; the screen just closes.
        if (selected.size() == 0)
            finish();
        else {
            pd = new ProgressDialog(DeletedContactsActivity.this);
            pd.setMessage(getString(R.string.dialog_message_please_wait));
            pd.show();

            ContactsApi api = new RequestHelper(this)
                    .getBuilder()
                    .create(ContactsApi.class);
            ContactsDeleteRequest request = new ContactsDeleteRequest();
            request.setUserIds(selected);

            Observable<Response> subscriber = api.revertDeletedContacts(request);
            // The request runs on a fresh thread; its result, including the flatMap below, is
            // delivered on the main thread.
            subscriber = subscriber
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.newThread());

            // Runs only for a successful response, so local records change only after the server
            // accepts the revert.
            subscriber = subscriber.flatMap(new Func1<Response, Observable<Response>>() {
                @Override
                public Observable<Response> call(Response response) {
                    List<User> selectedContacts = DB.getContactsByIds(DeletedContactsActivity.this, selected);
                    for (User u : selectedContacts) {
                        // -1 reverses the unknownUser = 1 that DeleteContactsActivity writes when
                        // deleting. Conversations removed at deletion are not recreated here.
                        u.unknownUser = -1;
                        DB.updateContact(DeletedContactsActivity.this, u);
                    }
                    return Observable.just(response);
                }
            });
            subscription = subscriber.subscribe(new MObserver<Response>() {
                @Override
                public void onError(Throwable e) {
                    pd.dismiss();
                    // The dialog is closed first either way. If MObserver does not handle the
                    // error itself, a short toast shows its message.
                    if (!super.onError(e, DeletedContactsActivity.this))
                        Toast.makeText(DeletedContactsActivity.this, "Error" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onNext(Response response) {
                    pd.dismiss();
                    // Closes after success; a later visit reloads the list in onResume.
                    finish();
                }
            });
        }
    }

    /**
     * Row source backed by the contacts field; item ids are list positions.
     */
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public User getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            Holder holder;
            // Inflates only when there is no view to recycle, and keeps the Holder in the tag.
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.list_item_checkable, parent, false);
                holder = new Holder(v);
                v.setTag(holder);
            } else
                holder = (Holder) v.getTag();

            User item = getItem(position);
            holder.tvTitle.setText(item.FirstName + " " + item.LastName);
            holder.tvSubtitle.setText(item.PhoneNumber + "\n" + item.Company);
            holder.cbSelected.setChecked(item.isSelected);

            String imageUrl = item.ImgUrl;
            // Only a real path (not null, not empty and not the text "null") is fetched from the
            // base image URL. A failed load falls back to the empty avatar.
            if (imageUrl != null && imageUrl.length() > 0 && !imageUrl.equals("null")) {
                Picasso.with(DeletedContactsActivity.this)
                        .load(DeveloperControl.getImageUrl(DeletedContactsActivity.this) + imageUrl)
                        .fit()
                        .centerCrop()
                        .error(R.drawable.avatar_empty)
                        .into(holder.ivThumbnail);
            } else {
                // Loading the placeholder explicitly clears any earlier photo on a recycled row.
                Picasso.with(DeletedContactsActivity.this)
                        .load(R.drawable.avatar_empty)
                        .fit()
                        .centerCrop()
                        .into(holder.ivThumbnail);
            }

            return v;
        }

        // Holds the row's child views so recycled rows need no lookups.
        class Holder {
            TextView  tvTitle;
            TextView  tvSubtitle;
            ImageView ivThumbnail;
            CheckBox  cbSelected;

            public Holder(View v) {
                tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                tvSubtitle = (TextView) v.findViewById(R.id.tvSubtitle);
                ivThumbnail = (ImageView) v.findViewById(R.id.ivThumbnail);
                cbSelected = (CheckBox) v.findViewById(R.id.cbSelected);
            }
        }
    };
}
