/*
 * Binds a mixed list of app users and phone-book contacts to rows of one ListView layout, and
 * reuses each row through a Holder kept in the view's tag. getView branches on whether the item is
 * a PhoneContact. Phone contacts get an invite button. App users get message, info and pinned
 * icons plus selection highlighting. Both kinds then fill the shared text views and load the
 * avatar with Picasso. Tapping invite marks the contact invited in storage; then, guarded by the
 * block flag, it fetches a referral link from the network and passes it to inviteFriends, which
 * opens a share chooser from the HomeActivity.
 */
package com.weltevia.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltevia.R;
import com.weltevia.activities.HomeActivity;
import com.weltevia.fragments.ChatsFragment;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.DataPageApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.response_models.ReferralCode;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.PhoneContact;
import com.weltevia.storage.models.User;
import com.weltevia.utilities.DeveloperControl;
import com.squareup.picasso.Picasso;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ContactsAdapter extends BaseAdapter {
private final LayoutInflater inflater;
/**
 * Typed as HomeActivity rather than a plain Context because the message button calls its
 * emptyBackStack and changePage, and inviteFriends starts the chooser through it.
 */
private final HomeActivity context;
/**
 * Held by reference and read directly by getCount and getItem, so changes to this list show on the
 * next redraw.
 */
private final List<User> contacts;

public ContactsAdapter(HomeActivity context, List<User> contacts) {
	this.context = context;
	this.contacts = contacts;
	inflater = LayoutInflater.from(context);
}

@Override
public View getView(int position, View convertView, ViewGroup parent) {
	Holder holder;
	String title;
	String subtitle;
	String image;

	// A null convertView means there is no row to reuse, so the layout is inflated and its Holder
	// stored as the tag. Otherwise the cached Holder is reused, and every view it holds is reset
	// below, since it still shows whatever item was bound before.
	if (convertView == null) {
		convertView = inflater.inflate(R.layout.contacts_item, parent, false);
		holder = new Holder(convertView);
		convertView.setTag(holder);
	} else {
		holder = (Holder) convertView.getTag();
	}

	final User item = getItem(position);

	if (item instanceof PhoneContact) {
		PhoneContact mItem = (PhoneContact) item;
		title = mItem.displayName;
		subtitle = mItem.phoneNumber;
		image = mItem.thumbnail;
		// The literal text "null" counts as a missing thumbnail, so such rows fall through to the
		// avatar_empty load below.
		if (image == null || image.length() == 0 || image.equals("null"))
			image = null;

		// Each visibility is set in both branches because a reused row may last have shown the
		// other kind of item.
		holder.inviteWrapper.setVisibility(View.VISIBLE);
		holder.ivSendMessage.setVisibility(View.GONE);
		holder.ivContactInfo.setVisibility(View.GONE);
		holder.ivPinned.setVisibility(View.GONE);
		holder.tvPhoneNumber.setVisibility(View.GONE);
		holder.root.setBackgroundColor(Color.TRANSPARENT);
		if (mItem.invited) {
			holder.inviteIcon.setVisibility(View.GONE);
			holder.inviteText.setText(context.getResources().getString(R.string.contacts_invite_sent));
		} else {
			holder.inviteIcon.setVisibility(View.VISIBLE);
			holder.inviteText.setText(context.getResources().getString(R.string.button_text_invite));
		}

		// Shows the "other" section header on a phone contact whose previous row is not a
		// PhoneContact, or that is in the first row.
		User prevItem = position > 0 ? getItem(position - 1) : null;
		// Example: for the list [user, user, phone, phone], row 2 gets the header and row 3 does
		// not; a list that starts with a phone contact shows the header on row 0 because prevItem
		// is null.
		if (!(prevItem instanceof PhoneContact)) {
			holder.wrapperGroupTitle.setVisibility(View.VISIBLE);
			holder.tvGroupTitle.setText(context.getResources().getString(R.string.contacts_other));
		} else
			holder.wrapperGroupTitle.setVisibility(View.GONE);

		// The listener captures this row's item, so it is set again on every bind to follow view
		// reuse.
		holder.inviteWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only the first tap writes invited=true to storage. This listener does not rebind
				// the row, so the "invite sent" label shows the next time getView binds it.
				if (!((PhoneContact) item).invited) {
					((PhoneContact) item).invited = true;
					DB.updatePhoneContact(context, (PhoneContact) item);
				}
				// block stops a second referral request while one is pending, and it is cleared in
				// onNext or onError of getReferralCode; taps during that wait start no extra
				// share.
				if (!block) {
					block = true;
					getReferralCode();
				}
			}
		});
	} else {
		// Falls back to the phone number when there is no first name. Otherwise FirstName "Ana"
		// and LastName "Lee" give "Ana Lee", while a missing or "null" last name leaves "Ana "
		// with its trailing space.
		if (item.FirstName.length() == 0)
			title = item.PhoneNumber;
		else {
			title = item.FirstName + " ";
			String lastName = item.LastName;
			if (lastName != null && !lastName.equals("null") && lastName.length() != 0)
				title += lastName;
		}
		subtitle = item.Company;
		image = item.ImgUrl;
		// A non-empty server image path is prefixed with DeveloperControl.getImageUrl, unlike
		// phone thumbnails, which are loaded as given.
		if (image == null || image.length() == 0 || image.equals("null"))
			image = null;
		else
			image = DeveloperControl.getImageUrl(context) + image;

		holder.inviteWrapper.setVisibility(View.GONE);
		holder.ivSendMessage.setVisibility(View.VISIBLE);
		holder.ivContactInfo.setVisibility(View.VISIBLE);
		holder.tvPhoneNumber.setVisibility(View.VISIBLE);

		holder.ivSendMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening a chat clears HomeActivity's back stack before switching to page 1 with
				// a ChatsFragment for this user.
				ChatsFragment chatsFragment = new ChatsFragment(item);
				context.emptyBackStack();
				context.changePage(chatsFragment, 1);
			}
		});

		if (item.isPinned)
			holder.ivPinned.setVisibility(View.VISIBLE);
		else
			holder.ivPinned.setVisibility(View.GONE);

		// App users get their section header only at row 0; a user at any later row shows none.
		if (position == 0) {
			holder.wrapperGroupTitle.setVisibility(View.VISIBLE);
			holder.tvGroupTitle.setText(R.string.contacts_ss);
		} else
			holder.wrapperGroupTitle.setVisibility(View.GONE);

		// isSelected is read from the item on every bind, so the highlight follows the data rather
		// than the reused view.
		if (item.isSelected)
			holder.root.setBackgroundColor(ContextCompat.getColor(context, R.color.list_row_selection_color));
		else
			holder.root.setBackgroundColor(Color.TRANSPARENT);
	}

	holder.tvTitle.setText(title);
	holder.tvSubtitle.setText(subtitle);
	// Set for both kinds, but the view is hidden for phone contacts, whose number already appears
	// as the subtitle.
	holder.tvPhoneNumber.setText(item.PhoneNumber);
	holder.tvPresence.setText(item.LastSeen);
	// With no image, avatar_empty is still loaded through Picasso instead of being set directly,
	// so it also replaces any request Picasso still holds for this reused ImageView.
	if (image != null) {
		Picasso.with(context)
				.load(image)
				.placeholder(R.drawable.avatar_empty)
				.noFade()
				.error(R.drawable.avatar_empty)
				.resizeDimen(R.dimen.thumbnail_size_small, R.dimen.thumbnail_size_small)
				.centerCrop()
				.into(holder.ivProfile);
	} else {
		Picasso.with(context)
				.load(R.drawable.avatar_empty)
				.placeholder(R.drawable.avatar_empty)
				.noFade()
				.error(R.drawable.avatar_empty)
				.resizeDimen(R.dimen.thumbnail_size_small, R.dimen.thumbnail_size_small)
				.centerCrop()
				.into(holder.ivProfile);
	}

	return convertView;
}

@Override
public long getItemId(int position) {
	// Ids are just row positions, so an item's id changes when the list is reordered.
	return position;
}

@Override
public User getItem(int position) {
	return contacts.get(position);
}

@Override
public int getCount() {
	return contacts.size();
}

/**
 * Caches the row's child views, found once when the row is inflated, so later binds skip
 * findViewById.
 */
private class Holder {
	TextView tvTitle;
	TextView tvSubtitle;
	TextView tvPhoneNumber;
	TextView tvPresence;
	TextView tvGroupTitle;
	TextView tvBadge;
	ImageView ivProfile;
	ImageView ivSendMessage;
	ImageView ivPinned;
	View wrapperGroupTitle;
	ImageView ivContactInfo;

	View inviteWrapper;
	View inviteIcon;
	TextView inviteText;

	View root;

	public Holder(View v) {
		tvTitle = (TextView) v.findViewById(R.id.tvContactsUserName);
		tvSubtitle = (TextView) v.findViewById(R.id.tvUserphNumType);
		tvPhoneNumber = (TextView) v.findViewById(R.id.tvPhoneNumber);
		tvPresence = (TextView) v.findViewById(R.id.tvContactsUserStatus);
		tvGroupTitle = (TextView) v.findViewById(R.id.listGroupTitle);
		tvBadge = (TextView) v.findViewById(R.id.tvBadge);
		ivProfile = (ImageView) v.findViewById(R.id.imgContactsProfilePic);
		ivSendMessage = (ImageView) v.findViewById(R.id.ivSendMessage);
		ivPinned = (ImageView) v.findViewById(R.id.ivPinned);
		wrapperGroupTitle = v.findViewById(R.id.listGroupTitleWrapper);
		ivContactInfo = (ImageView) v.findViewById(R.id.ivContactInfo);

		inviteWrapper = v.findViewById(R.id.inviteWrapper);
		inviteIcon = v.findViewById(R.id.ivInviteIcon);
		inviteText = (TextView) v.findViewById(R.id.tvInviteText);

		root = v.findViewById(R.id.root);
	}
}

/**
 * Shared by every row's invite listener; true while a referral-code request is in flight.
 */
private boolean block;

private void getReferralCode() {
	DataPageApi api = new RequestHelper(context).getBuilder().create(DataPageApi.class);
	// The request runs on a new thread and its callbacks arrive on the main thread, which
	// inviteFriends needs in order to start an activity.
	Observable<ReferralCode> subscriber = api.getReferralCode()
			.observeOn(AndroidSchedulers.mainThread())
			.subscribeOn(Schedulers.newThread());
	subscriber.subscribe(new MObserver<ReferralCode>() {
		@Override
		public void onCompleted() {
			super.onCompleted();
		}

		@Override
		public void onError(Throwable e) {
			block = false;
			// block is cleared first so a later tap can retry. The fallback link is shared only
			// when the base MObserver onError returns false.
			if (!super.onError(e, context))		// handle default behaviour first
				inviteFriends("https://referral.example?ref=REFERRAL_CODE");
		}

		@Override
		public void onNext(ReferralCode referralCode) {
			block = false;
			inviteFriends(referralCode.getLink());
		}
	});
}

private void inviteFriends(String url) {
	Intent intent = new Intent(Intent.ACTION_SEND);
	intent.setType("text/plain");
	// Add data to the intent, the receiving app will decide
	// what to do with it.
	intent.putExtra(Intent.EXTRA_SUBJECT, "Invitation from " + new UserPreferences(context).getFullName());
	// String.replace swaps every "%" in the template for the link and every "_1_" for the user's
	// full name; e.g. "Join at % from _1_" becomes "Join at <link> from <name>".
	String shareMessage = context.getString(R.string.referral_invite_message).replace("%", url);
	shareMessage = shareMessage.replace("_1_", new UserPreferences(context).getFullName());
	intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
	// Started for a result under request code 9878, so the HomeActivity gets the chooser's outcome
	// in onActivityResult.
	context.startActivityForResult(Intent.createChooser(intent, context.getString(R.string.share_title_invite)), 9878);
}
}
