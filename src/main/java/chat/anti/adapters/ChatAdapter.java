/*
 * Binds conversation rows for a list and reads each row from the list held by ConversationFilter,
 * so the count and the views follow the latest filter result. getView reuses views through
 * ViewHolder tags and picks the layout by viewType. From each Conversation it derives a thumbnail
 * (an avatar composed off the UI thread, or a leading emoji), a shortened decrypted preview, a
 * time or date label, an unread marker, a title and colors that depend on the theme. Rows are
 * recycled, so visibilities are reset on each bind.
 */
package chat.anti.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.anti.helpers.AppHelper;
import chat.anti.helpers.AvatarCache;
import chat.anti.helpers.ChatActions;
import chat.anti.lite.R;
import chat.anti.model.Conversation;
import chat.anti.views.RoundedImageView;

import com.parse.ParseUser;

import java.util.List;

public class ChatAdapter extends ArrayAdapter<Conversation> {
	boolean topChatMode=false;
	private ParseUser currentUser;
	protected Activity activity;
	/**
	 * conversations is the full list; filteredConversations starts as that same list object and is
	 * only handed to the filter, which keeps its own reference to the latest result.
	 */
	protected List<Conversation> conversations, filteredConversations;
	/**
	 * viewType 346 selects conversation_view and 345 top_chat_view; any other value leaves the
	 * layout id at 0.
	 */
	private int viewType, whiteColor;
	private ConversationFilter filter;
	/**
	 * The theme is read once at construction, so a later change to "theme_toggle" only shows in a
	 * newly built adapter.
	 */
	private String theme;
	private LayoutInflater inflater;


	public ChatAdapter(Activity activity, List<Conversation> conversations, int viewType) {
		super(activity, R.layout.conversation_view, conversations);
		this.activity = activity;
		this.conversations = conversations;
		this.viewType = viewType;
		this.currentUser = AppHelper.getCurrentUser(activity);
		inflater = LayoutInflater.from(activity);
		SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		theme = prefs.getString("theme_toggle", activity.getString(R.string.theme_toggle_dark));
		// Both fields point at one list here, so until a filter runs, the filter's result is the
		// caller's list itself.
		filteredConversations = conversations;
		filter = new ConversationFilter(conversations, filteredConversations, this, activity);
	}
	/**
	 * Sets the user whose object id decides which side of a conversation is "me"; getView fetches
	 * one again when this is null.
	 */
	public void setCurrentUser(ParseUser currentUser){
		this.currentUser = currentUser;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatAdapter.ViewHolder holder;
		int layoutResourceId = 0;
		if(viewType==346) {
			layoutResourceId = R.layout.conversation_view;
			topChatMode=false;
		}
		if(viewType==345) {
			layoutResourceId = R.layout.top_chat_view;
			topChatMode=true;
		}

		// Only a freshly inflated view looks up its children; a recycled one gets them back from
		// the tag set below.
		if (convertView == null) {
			// get layout from the layout xml file
			convertView = inflater.inflate(layoutResourceId, null);
			holder = new ViewHolder();
			holder.messagePreview = convertView.findViewById(R.id.lastMessagePreview);
			holder.messageTime = convertView.findViewById(R.id.lastMessageTime);
			holder.userName = convertView.findViewById(R.id.conversationUser);
			holder.thumbText = convertView.findViewById(R.id.thumb_text);
			holder.unreadIcon = convertView.findViewById(R.id.unreadMessagesIcon);
			holder.root = convertView.findViewById(R.id.conv_view_root);
			holder.thumbLayout = convertView.findViewById(R.id.thumb_layout);
			holder.thumb = convertView.findViewById(R.id.conversationThumb);
			holder.thumbBackground = convertView.findViewById(R.id.thumbBG);
			holder.secretIcon = convertView.findViewById(R.id.secret_icon);
			holder.favStar = convertView.findViewById(R.id.fav_star);
			holder.blessing = convertView.findViewById(R.id.blessing);
			// store the holder with the view.
			convertView.setTag(holder);
		} else {
			holder = (ChatAdapter.ViewHolder) convertView.getTag();
		}

		// Positions index the filtered list, as getCount does, not the full conversations list.
		Conversation conversation = filter.getFilteredConversations().get(position);

		String lastMessage = conversation.getLastMessage();
		if (lastMessage != null) {
			// Replace tabs, linebreaks, carriage return with a space
			lastMessage = lastMessage.replaceAll("[\\t\\n\\r]+", " ");
		}

		String theChatId = conversation.getChatId();
		// An empty string replaces a missing id so the contains checks below cannot throw.
		if(theChatId==null) theChatId="";

		boolean contact = false;
		// Rows whose chat id contains FIND_MORE_CHATS or START_A_CHAT are action rows: they get a
		// longer preview, no time and no unread icon.
		if(theChatId.contains(activity.getString(R.string.FIND_MORE_CHATS)) || theChatId.contains(activity.getString(R.string.START_A_CHAT)))
			contact = true;

		int privateFlag = conversation.getPrivateFlag();
		int publicFlag = conversation.getPublicFlag();
		String founderId = conversation.getFounderId();
		String guestId = conversation.getGuestId();
		String founderName = conversation.getFounderName();
		String guestname = conversation.getGuestName();
		if(currentUser==null)currentUser = AppHelper.getCurrentUser(activity);
		String myId = "";
		// myId stays empty when no user is available, so none of the id comparisons below match.
		if(currentUser!=null)myId=currentUser.getObjectId();
		int spGuest = conversation.getSpGuest();
		int spFounder = conversation.getSpFounder();
		// USERNAME & CONVROOM COLORS
		boolean active = false;
		// active is true when my own side has its sp flag set, or when both sides do; as founder
		// with spFounder 0 and spGuest 1 it stays false.
		if (guestId.equals(myId) && spGuest==1) {
			active = true;
		}
		if (founderId.equals(myId) && spFounder == 1) {
			active = true;
		}
		if (spGuest == 1 && spFounder == 1){
			active = true;
		}

		// blessing can be null, because findViewById returns null when the inflated layout lacks
		// that id.
		if(holder.blessing != null)
			holder.blessing.setVisibility(View.INVISIBLE);

		// EMOJIS & THUMBNAILS
		holder.messageTime.setVisibility(View.VISIBLE);
		// These resets undo what an earlier conversation may have left in this recycled row.
		holder.thumbLayout.setVisibility(View.VISIBLE);
		holder.thumbBackground.setVisibility(View.GONE);
		holder.thumbText.setVisibility(View.GONE);

		int resourceColor = AppHelper.getChatColor(conversation.getChatId(), activity);
		// The circle drawable is recolored in place with the chat's color from
		// AppHelper.getChatColor.
		GradientDrawable circleDrawable = (GradientDrawable)holder.thumbBackground.getDrawable();
		circleDrawable.setColor(resourceColor);

		if (privateFlag == 1) {
			holder.thumb.setVisibility(View.VISIBLE);
			int guestLooks = 0;
			int founderAvatar = conversation.getFounderAvatar();
			int guestAvatar = conversation.getGuestAvatar();
			if (guestId.equals(myId))
				guestLooks = founderAvatar;
			if (founderId.equals(myId))
				guestLooks = guestAvatar;

			// With no avatar, the leading emoji of the built title is shown over the colored
			// circle instead.
			if (guestLooks == 0) {
				try {
					holder.thumbBackground.setVisibility(View.VISIBLE);
					holder.thumbText.setVisibility(View.VISIBLE);
					holder.thumb.setVisibility(View.INVISIBLE);
					String title = AppHelper.buildConversationName(founderId, guestId, founderName, privateFlag, publicFlag, guestname, myId);
					String leadingEmoji = AppHelper.getLeadingEmoji(title);
					holder.thumbText.setText(leadingEmoji);
					holder.thumbText.setGravity(Gravity.CENTER);
				} catch (Exception e){
					e.printStackTrace();
				}

			} else {
				List<String> partnerAccessories = null;
				if (founderId.equals(myId))
					partnerAccessories = conversation.getGuestAccessories();
				else
					partnerAccessories = conversation.getFounderAccessories();
				// Clearing the image and tagging the view with this conversation lets the
				// background result below be dropped if the row was rebound in the meantime; the
				// check compares references, not equals.
				holder.thumb.setImageResource(android.R.color.transparent);
				holder.thumb.setTag(conversation);
				final ImageView thumbView = holder.thumb;
				final int avatarKey = guestLooks;
				final List<String> finalPartnerAccessories = partnerAccessories;
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Each bind starts a new thread for composition, so the UI thread is not
						// blocked while the bitmap is built.
						final Bitmap mergedAvatar = AvatarCache.composeAvatar(avatarKey, finalPartnerAccessories, activity, 0.3f, 1, null);
						// The bitmap is set on the UI thread, and only while the row still shows
						// this conversation.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (thumbView.getTag() == conversation) thumbView.setImageBitmap(mergedAvatar);
							}
						});
					}
				}).start();
			}
			if(active){
				if(holder.blessing != null){
					holder.blessing.setVisibility(View.VISIBLE);
				}
			}
		} else {
			try {
				holder.thumbBackground.setVisibility(View.VISIBLE);
				holder.thumbText.setVisibility(View.VISIBLE);
				holder.thumb.setVisibility(View.INVISIBLE);
				String leadingEmoji = AppHelper.getLeadingEmoji(guestname);
				holder.thumbText.setText(leadingEmoji);
				holder.thumbText.setGravity(Gravity.CENTER);
				// In non-private chats the emoji moves into the thumb, and when it is longer than
				// one char it is also cut from guestname, which the title built later uses; a name
				// that starts with a two-char emoji then loses it.
				if(guestname.contains(leadingEmoji)){
					if(leadingEmoji.length()!=1) {
						guestname = guestname.replace(leadingEmoji, "").trim();
					}
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}

		// Action rows only get their fixed emoji thumbs above Jelly Bean MR2; below that they keep
		// what the branch above set.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (theChatId.contains(activity.getString(R.string.FIND_MORE_CHATS))) {
				holder.thumbBackground.setVisibility(View.VISIBLE);
				holder.thumbText.setVisibility(View.VISIBLE);
				holder.thumb.setVisibility(View.INVISIBLE);
				holder.thumbText.setText("\uD83D\uDC65");
			} else if (theChatId.contains(activity.getString(R.string.START_A_CHAT))) {
				holder.thumbBackground.setVisibility(View.VISIBLE);
				holder.thumbText.setVisibility(View.VISIBLE);
				holder.thumb.setVisibility(View.INVISIBLE);
				holder.thumbText.setText("\uD83C\uDFB2");
			}
		}

		// CHAT PREVIEW
		int lengthRestriction;
		// Action rows allow 50 characters of preview, other rows 20.
		if(!contact)lengthRestriction=20;
		else lengthRestriction=50;

		// Decryption comes first so that the cut is made on the readable text.
		lastMessage = ChatActions.decryptIfEncrypted(lastMessage, theChatId);

		if(lastMessage != null) {
			// Text is only cut beyond limit + 1 characters: with limit 20 a 21-char message stays
			// whole, while a 25-char one becomes its first 20 chars plus "...".
			if (lastMessage.length() > lengthRestriction + 1) {
				lastMessage = lastMessage.substring(0, lengthRestriction) + "...";
			}
		}
		if(lastMessage == null)
			lastMessage = "";

		// The markers are checked after truncation; both are shorter than either limit, so they
		// survive it.
		if(lastMessage!=null){
			if(lastMessage.startsWith("[photo]"))
				lastMessage = "New Photo";
			if(lastMessage.startsWith("[video]"))
				lastMessage = "New Video";
		}

		SpannableString finalMessage = AppHelper.toSpannable(lastMessage, activity);
		holder.messagePreview.setText(finalMessage);

		// TIME & DATE
		int h = conversation.getLastActive().getHours();
		int min = conversation.getLastActive().getMinutes();
		String hours;
		if (h < 10)
			hours = "0" + String.valueOf(h);
		else
			hours = String.valueOf(h);
		String minutes;
		if (min < 10)
			minutes = "0" + String.valueOf(min);
		else
			minutes = String.valueOf(min);
		String date;
		int dateDif = AppHelper.getDayOffset(conversation.getLastActive());
		// An offset of 0 shows the time; any other shows day and month name, and getMonth is
		// zero-based, hence the +1, so 7 March yields day 7 and month 3.
		if (dateDif == 0)
			date = hours + ":" + minutes;
		else {
			int month = conversation.getLastActive().getMonth() + 1;
			int day = conversation.getLastActive().getDate();
			String monthString = AppHelper.getMonthName(month);
			date = day + " " + monthString;
		}
		holder.messageTime.setText(date);

		// UNREAD MESSAGES ICON
		int readFlag = conversation.getReadFlag();
		boolean allSeen = readFlag == 0;

		// getReadFlag holds the stored "isread" flag, which is 0 while a new message is unread, so
		// the icon is shown then; action rows never show it.
		if (allSeen) {
			if (!contact)
				holder.unreadIcon.setVisibility(View.VISIBLE);
		} else
			holder.unreadIcon.setVisibility(View.INVISIBLE);

		// CONV. USER TITLE
		String conversationName = AppHelper.buildConversationName(founderId, guestId, founderName, privateFlag, publicFlag, guestname, myId);
		conversationName = ChatActions.decryptIfEncrypted(conversationName, theChatId);
		SpannableString message = AppHelper.toSpannable(conversationName, activity);
		holder.userName.setText(message);

		whiteColor = activity.getResources().getColor(R.color.white);
		// Colors are only set outside viewType 345: active rows get an orange bold name and a red
		// unread icon, the rest a white name, or black on white in the light theme.
		if(viewType != 345) {
			if (active) {
				holder.userName.setTextColor(activity.getResources().getColor(R.color.orange));
				holder.userName.setTypeface(null, Typeface.BOLD);
				holder.messagePreview.setTextColor(activity.getResources().getColor(R.color.yellow));
				holder.unreadIcon.setBackgroundResource(R.drawable.unread_message_icon_red);
				if(theme.equals(activity.getString(R.string.theme_toggle_light))){
					holder.userName.setTypeface(null, Typeface.NORMAL);
					holder.root.setBackgroundColor(activity.getResources().getColor(R.color.white));
				}
			} else {
				holder.userName.setTextColor(activity.getResources().getColor(R.color.white));
				holder.userName.setTypeface(null, Typeface.NORMAL);
				holder.messagePreview.setTextColor(activity.getResources().getColor(R.color.gray));
				holder.unreadIcon.setBackgroundResource(R.drawable.unread_message_icon);
				if(theme.equals(activity.getString(R.string.theme_toggle_light))){
					holder.userName.setTextColor(activity.getResources().getColor(R.color.black));
					holder.userName.setTypeface(null, Typeface.NORMAL);
					holder.messagePreview.setTextColor(activity.getResources().getColor(R.color.dark_gray));
					holder.unreadIcon.setBackgroundResource(R.drawable.unread_message_icon);
					holder.root.setBackgroundColor(activity.getResources().getColor(R.color.white));
				}
			}
		}
		// The star and the secret icon are only touched for viewType 346, and both are set on each
		// bind so recycled rows do not keep them.
		if(viewType == 346) {
			holder.favStar.setVisibility(View.INVISIBLE);
			if(conversation.getFavourite()==1){
				holder.favStar.setVisibility(View.VISIBLE);
			}

		}

		if(contact) {
			holder.messageTime.setVisibility(View.INVISIBLE);
		} else {
			holder.messageTime.setVisibility(View.VISIBLE);
		}

		if(viewType == 346) {
			boolean secret = conversation.getSecret();
            if (secret) {
                holder.secretIcon.setVisibility(View.VISIBLE);
            } else {
                holder.secretIcon.setVisibility(View.GONE);
            }
        }
		return convertView;
	}
	@Override
	public int getCount(){
		// The count is 0 while the filter or its result is null.
		int size = 0;
		if(filter!=null) {
			List<Conversation> filtered = filter.getFilteredConversations();
			if(filtered != null)
				size = filtered.size();
		}
		return size;
	}
	public List<Conversation> getFilteredConversations(){
		// Returns the same list object the filter holds, so changes to it show in the adapter.
		return filter.getFilteredConversations();
	}
	@Override
	public Filter getFilter(){
		// The constructor already builds the filter, so this branch only runs if the field is
		// null.
		if(filter==null){
			filter = new ConversationFilter(conversations, filteredConversations, this, activity);
		}
		return filter;
	}


	/**
	 * Holds the child views looked up once per inflated row; which of them are null depends on the
	 * layout.
	 */
	public static class ViewHolder {
		TextView userName;
		TextView messagePreview;
		TextView messageTime;
		TextView unreadIcon;
		RelativeLayout root;
		RelativeLayout thumbLayout;
		ImageView thumb;
		ImageView secretIcon;
		ImageView thumbBackground;
		TextView thumbText;
		ImageView favStar;
		RoundedImageView blessing;
	}
}
