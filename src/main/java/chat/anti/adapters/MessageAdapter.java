/*
 * Binds conversation messages to rows that each hold two sets of views, one for the current user's
 * messages and one for everyone else's, and shows only the set that matches the sender. Each bind
 * copies the chosen set into adapter fields, then fills in the text, likes, bubble color, avatar
 * and blessing mark, and for the last row the time and delivery status. Photo and video messages
 * either draw stored bytes at once or start a background loadPhoto, which tries the local
 * database, then the server, and hands the result back on the UI thread. notifyDataSetChanged
 * redraws rows once a photo arrives or a sender's photos are allowed, and pendingDownloads keeps
 * to one load per message id.
 */
package chat.anti.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.anti.activities.ConversationActivity;
import chat.anti.callbacks.BaseCallback;
import chat.anti.helpers.AppHelper;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.helpers.AvatarCache;
import chat.anti.helpers.BitmapLoader;
import chat.anti.helpers.ChatActions;
import chat.anti.lite.R;
import chat.anti.model.Broadcast;
import chat.anti.model.Option;
import chat.anti.model.Profile2;

import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Array adapter for messages in conversation
 */
public class MessageAdapter extends ArrayAdapter<Broadcast> {

    private LayoutInflater inflater;
    protected List<Broadcast> messages;
    protected Context context;
    private ConversationActivity activity;
    private ParseUser currentUser;

    /**
     * These view fields hold whichever side, own or other, the latest getView bound.
     * showPhotoPreview and loadPhoto read them after that bind, so they point at the most recently
     * bound row.
     */
    private RelativeLayout photoLayout;
    private ImageView photoView;
    private ProgressBar photoProgress;
    private TextView messageText;
    private ImageView avatarView;
    private TextView timeView;
    private TextView statusView;
    private ImageView blessingView;

    private LinearLayout likeLayout;
    private TextView likeCount;

    private TextView openPhotoText;
    private ImageView openPhotoImage;

    /**
     * When true, avatars on other users' messages are not clickable.
     */
    private boolean readOnly;
    /**
     * Ids of senders whose photos still show while blurring is on. It may be null, which getView
     * checks, and it is replaced by a fresh database read after the Allow button is pressed.
     */
    private List<String> allowedUsers = new ArrayList<>();

    /**
     * Read once from the private "prefs" file. When blurOthers is also on, photos from senders not
     * in allowedUsers are hidden.
     */
    private final boolean onlyAllowedPhotos;
    /**
     * Palette indexed by a message's color number; index 0 means no palette color.
     */
    private List<Option> colors;
    /**
     * Message ids with a photo load in progress. It is only changed on the UI thread, in getView
     * and in posted runnables, so a row rebound during a load does not start a second thread.
     */
    private List<String> pendingDownloads;
    private String language;
    private AntiChatDatabase messageStore;
    private Handler handler;

    /**
     * Starts false. When true, other users' photos are decoded at low resolution, may be hidden,
     * and show the open-photo hint.
     */
    private boolean blurOthers;

    /**
     * The photo preference, palette, locale code and database instance are read once here.
     * messages is the same list the ArrayAdapter base holds.
     */
    public MessageAdapter(Context context, List<Broadcast> messages, final ConversationActivity activity, boolean readOnly, List<String> allowedUsers) {
        super(context, R.layout.message_layout, messages);
        this.context = context;
        this.messages = messages;
        this.activity = activity;
        this.currentUser = AppHelper.getCurrentUser(context);
        this.readOnly = readOnly;
        this.allowedUsers = allowedUsers;
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        this.onlyAllowedPhotos = prefs.getBoolean("only_allowed_photos", false);

        this.colors = AppHelper.loadColorOptions(context);
        this.pendingDownloads = new ArrayList<>();

        inflater = LayoutInflater.from(context);
        language = ChatActions.getLocaleCode();
        messageStore = AntiChatDatabase.getInstance(context);

        handler = new Handler();
        blurOthers = false;
    }

    /**
     * Takes effect on the next bind, so visible rows need notifyDataSetChanged to change.
     */
    public void setBlurOthers(boolean blurOthers) {
        this.blurOthers = blurOthers;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Broadcast nextMessage = messages.get(position);
        final String token = nextMessage.getMessageId();
        String userId = nextMessage.getSenderId();

        final ViewHolder holder;
        // A new row looks up both view sets once and keeps them in a ViewHolder tag; recycled rows
        // reuse that holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.message_layout, null);
            holder = new ViewHolder();
            holder.photoLayout = convertView.findViewById(R.id.photoLayout);
            holder.progress = holder.photoLayout.findViewById(R.id.progress);
            holder.photo = holder.photoLayout.findViewById(R.id.photo);
            holder.userMessage = convertView.findViewById(R.id.userMessage);
            holder.avatar = convertView.findViewById(R.id.avatarImageView);
            holder.blessing = convertView.findViewById(R.id.blessingImage);
            holder.lastMessageTime = convertView.findViewById(R.id.lastMessageTime);

            holder.photoLayoutOwn = convertView.findViewById(R.id.photoLayoutOWN);
            holder.progressOwn = holder.photoLayoutOwn.findViewById(R.id.progressOWN);
            holder.photoOwn = holder.photoLayoutOwn.findViewById(R.id.photoOWN);
            holder.userMessageOwn = convertView.findViewById(R.id.userMessageOWN);
            holder.avatarOwn = convertView.findViewById(R.id.avatarImageViewOWN);
            holder.lastMessageTimeOwn = convertView.findViewById(R.id.lastMessageTimeOWN);
            holder.blessingOwn = convertView.findViewById(R.id.blessingImageOwn);
            holder.deliveryStatus = convertView.findViewById(R.id.deliverystatus);
            holder.giftImage = convertView.findViewById(R.id.giftImage);
            holder.openPhotoImage = convertView.findViewById(R.id.open_photo_image);
            holder.openPhotoText = convertView.findViewById(R.id.open_photo_text);
            holder.photoAllowedLayout = convertView.findViewById(R.id.photo_allowed_layout);
            holder.allowButton = convertView.findViewById(R.id.allow_button);
            holder.photoBlocked = convertView.findViewById(R.id.photo_blocked);
            holder.likeLayout = convertView.findViewById(R.id.likeLayout);
            holder.likeLayoutOwn = convertView.findViewById(R.id.likeLayoutOwn);
            holder.likeCount = convertView.findViewById(R.id.likeCount);
            holder.likeCountOwn = convertView.findViewById(R.id.likeCountOwn);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both blessing marks are cleared first because a recycled row may still show the mark
        // from its last message.
        holder.blessingOwn.setVisibility(View.GONE);
        holder.blessing.setVisibility(View.GONE);

        // A null sender becomes an empty string, so it never matches the current user and the
        // message is drawn as another user's.
        userId = userId != null ? userId : "";

        // With no signed-in user the row is returned as inflated or recycled, without any content
        // filled in.
        if (currentUser != null) {
            // Own messages use the OWN views and the other set is hidden, so a recycled row never
            // shows both sides.
            if (userId.equals(currentUser.getObjectId())) {
                photoLayout = holder.photoLayoutOwn;
                photoProgress = holder.progressOwn;
                photoView = holder.photoOwn;
                messageText = holder.userMessageOwn;
                avatarView = holder.avatarOwn;
                timeView = holder.lastMessageTimeOwn;
                statusView = holder.deliveryStatus;
                blessingView = holder.blessingOwn;
                likeLayout = holder.likeLayoutOwn;
                likeCount = holder.likeCountOwn;

                holder.photoLayout.setVisibility(View.GONE);
                holder.progress.setVisibility(View.GONE);
                holder.photo.setVisibility(View.GONE);
                holder.userMessage.setVisibility(View.GONE);
                holder.avatar.setVisibility(View.GONE);
                holder.lastMessageTime.setVisibility(View.GONE);
                holder.deliveryStatus.setVisibility(View.GONE);
                holder.blessing.setVisibility(View.GONE);

                holder.userMessageOwn.setVisibility(View.VISIBLE);
                holder.avatarOwn.setVisibility(View.VISIBLE);
            } else {
                photoLayout = holder.photoLayout;
                photoProgress = holder.progress;
                photoView = holder.photo;
                messageText = holder.userMessage;
                avatarView = holder.avatar;
                timeView = holder.lastMessageTime;
                blessingView = holder.blessing;
                statusView = holder.deliveryStatus;
                likeLayout = holder.likeLayout;
                likeCount = holder.likeCount;

                holder.photoLayoutOwn.setVisibility(View.GONE);
                holder.progressOwn.setVisibility(View.GONE);
                holder.photoOwn.setVisibility(View.GONE);
                holder.userMessageOwn.setVisibility(View.GONE);
                holder.avatarOwn.setVisibility(View.GONE);
                holder.lastMessageTimeOwn.setVisibility(View.GONE);
                holder.deliveryStatus.setVisibility(View.GONE);
                holder.blessingOwn.setVisibility(View.GONE);

                holder.userMessage.setVisibility(View.VISIBLE);
                holder.avatar.setVisibility(View.VISIBLE);
            }

            // The like badges are hidden on both sides, then shown on the chosen side only when
            // the count is above zero; for example, 3 likes shows "3" on a white background.
            likeLayout.setVisibility(View.INVISIBLE);

            holder.likeLayout.setVisibility(View.INVISIBLE);
            holder.likeLayoutOwn.setVisibility(View.INVISIBLE);

            int likes = nextMessage.getLikeCount();

            if (likes > 0) {
                likeLayout.setVisibility(View.VISIBLE);
                likeCount.setText(String.valueOf(likes));

                GradientDrawable likeBackground = (GradientDrawable) likeLayout.getBackground();
                int likeColor = context.getResources().getColor(R.color.white);
                likeBackground.setColor(likeColor);
            }

            // Photo permission section

            holder.photoAllowedLayout.setVisibility(View.GONE);
            // Permission, open-photo hint, time, status, spinner and gift views are reset here
            // because a recycled row may have shown any of them.
            holder.allowButton.setVisibility(View.GONE);

            openPhotoImage = holder.openPhotoImage;
            openPhotoText = holder.openPhotoText;
            openPhotoImage.setVisibility(View.GONE);
            openPhotoText.setVisibility(View.GONE);

            timeView.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);
            photoProgress.setVisibility(View.GONE);
            holder.giftImage.setVisibility(View.GONE);

            convertView.setTag(holder);

            // The text is decrypted with the dialogue id if it is encrypted, then formatted. The
            // decrypted text decides below whether the row shows a photo, a video or plain text.
            String message = ChatActions.decryptIfEncrypted(nextMessage.getTextOrEmpty(), nextMessage.getDialogueId());
            SpannableString formattedMessage = AppHelper.formatMessageText(message, context, true);
            messageText.setText(formattedMessage);

            final int densityDpi = context.getResources().getDisplayMetrics().densityDpi;


            // giftUser is true only for messages from this one fixed sender id. Such messages show
            // their bytes as a gift image, use a fixed avatar and have no avatar click.
            boolean giftUser = userId.equals("sDQnEsu6TC");

            final String photoToken = nextMessage.getMessageId();
            final String dialogueId = nextMessage.getDialogueId();
            final String sender = nextMessage.getSenderId();
            boolean hasPhoto = false;
            if (nextMessage.getPhotoData() != null) hasPhoto = true;

            String photoUrl = nextMessage.getPhotoUrl();
            boolean noPhotoUrl = photoUrl == null || photoUrl.isEmpty() ||
                    photoUrl.equals("none") || photoUrl.length() <= 10;

            // Start time for the two timing log lines below.
            final long time = new Date().getTime();
            final String senderId = sender != null ? sender : "";

            // Clears the image left from the message this row showed before.
            photoView.setImageResource(android.R.color.transparent);

            // The media layout is used when the text starts with [photo] or [video], there is
            // either a usable URL or stored bytes from a non-gift sender (&& binds tighter than
            // ||), and the text is not the "*****" value.
            if ((message.startsWith("[photo]") || message.startsWith("[video]"))
                    && (!noPhotoUrl || hasPhoto && !giftUser) && !message.equals("*****")) {

                photoLayout.setVisibility(View.VISIBLE);
                messageText.setVisibility(View.GONE);

                // When the activity marks media as not clickable, other users' media is replaced
                // by the blocked notice. The user's own media is still drawn.
                if (!this.activity.mediaClickable && !senderId.equals(currentUser.getObjectId())) {
                    if (holder.photoBlocked != null) holder.photoBlocked.setVisibility(View.VISIBLE);
                } else {
                    if (holder.photoBlocked != null) holder.photoBlocked.setVisibility(View.GONE);

                    // Photos are hidden only when blurring and the only-allowed preference are
                    // both on and the sender is not in allowedUsers. The sender's own photos
                    // always show.
                    boolean showPhoto = true;
                    if (blurOthers && onlyAllowedPhotos) {
                        showPhoto = false;
                        if (allowedUsers != null && !allowedUsers.isEmpty() && allowedUsers.contains(senderId))
                            showPhoto = true;
                    }

                    if (senderId != null && senderId.equals(currentUser.getObjectId())) {
                        showPhoto = true;
                    }

                    if (!showPhoto) {
                        holder.photoAllowedLayout.setVisibility(View.VISIBLE);
                        holder.allowButton.setVisibility(View.VISIBLE);
                        // The listener is set again on every bind so it refers to this row's
                        // sender.
                        holder.allowButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The database write and reload run off the UI thread, and only
                                // the refresh is posted back. The refresh then redraws the row
                                // with the sender allowed.
                                Thread allowThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        messageStore.allowPhoto(senderId, currentUser.getObjectId());
                                        allowedUsers = messageStore.loadAllowedPhotoUsers(currentUser.getObjectId());

                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                notifyDataSetChanged();
                                            }
                                        });
                                    }
                                });
                                allowThread.start();
                            }
                        });
                    } else {
                        byte[] photo = nextMessage.getPhotoData();
                        if (photo != null) {
                            showPhotoPreview(densityDpi, photo, photoView, currentUser, nextMessage);
                        } else {
                            // load from db or server
                            photoProgress.setVisibility(View.VISIBLE);
                            photoView.setVisibility(View.GONE);
                            if (!pendingDownloads.contains(photoToken)) {
                                pendingDownloads.add(photoToken);
                                Thread photoThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadPhoto(dialogueId, photoToken, nextMessage, densityDpi);
                                    }
                                });
                                photoThread.start();
                            }
                        }
                    }
                }
            } else {
                // Gift bytes go to a separate image view, never to the photo layout.
                if (giftUser) {
                    byte[] giftImage = nextMessage.getPhotoData();
                    if (giftImage != null)
                        showGiftImage(giftImage, holder, densityDpi, holder.giftImage, token);
                }

                // Media text that failed the check above (no usable URL, and either no bytes or a
                // gift sender) still shows the photo area with a spinner instead of the raw tag
                // text.
                if (message.startsWith("[photo]") || message.startsWith("[video]")) {
                    messageText.setVisibility(View.GONE);
                    photoProgress.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.VISIBLE);
                    photoLayout.setVisibility(View.VISIBLE);
                } else {
                    messageText.setVisibility(View.VISIBLE);
                    photoLayout.setVisibility(View.GONE);
                    photoProgress.setVisibility(View.GONE);
                    photoView.setVisibility(View.GONE);
                }
            }

            ChatActions.log("photo block: " + (new Date().getTime() - time), "listperf");

            int avatarId = nextMessage.getAvatarId();
            // Any error from building the avatar is caught and shown, so a bad avatar does not
            // stop the rest of the row from binding.
            try {
                List<String> profileTags = nextMessage.getAccessories();
                // A verified sender, or the gift channel, with no avatar gets avatar 2002.
                if (avatarId == 0 && (nextMessage.isFromAdmin() || giftUser))
                    avatarId = 2002;
                loadAvatar(avatarView, avatarId, profileTags, avatarView);
            } catch (Throwable e) {
                AppHelper.showError(e.getMessage(), activity);
            }

            // The palette index is the message's own color; for own messages with 0, the user's
            // stored "color" value is used instead.
            int bgColorIndex = nextMessage.getColor();
            if (bgColorIndex == 0 && senderId.equals(currentUser.getObjectId()))
                bgColorIndex = currentUser.getInt("color");
            // getUserColor gives the default. A palette color replaces it only for an index from 1
            // to colors.size() - 1, and not on own messages when shouldUseOwnColor is true. With
            // 10 colors, index 3 uses colors[3], while 0 or 12 keep the default.
            int bgColor = AppHelper.getUserColor(context, nextMessage, currentUser.getObjectId());
            boolean selfColor = AppHelper.shouldUseOwnColor(currentUser, context);
            if (bgColorIndex != 0 && bgColorIndex < colors.size()
                    && !(senderId.equals(currentUser.getObjectId()) && selfColor))
                bgColor = Color.parseColor(colors.get(bgColorIndex).getColor());

            // mutate keeps the color and filter on this row's bubble instead of on a shared
            // drawable.
            GradientDrawable messageBackground = (GradientDrawable) messageText.getBackground().mutate();
            messageBackground.setColor(bgColor);

            // A message with no id is one shown as sending or not sent below. Multiplying by mid
            // grey darkens its bubble, and the filter is cleared for other messages because rows
            // are recycled.
            if (nextMessage.getMessageId() == null)
                messageBackground.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
            else
                messageBackground.setColorFilter(null);

            // Set on every bind and cleared again at the end for gift and read-only cases.
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.openProfile(nextMessage);
                }
            });

            final int blessing = nextMessage.getBlessed();
            if (blessing == 1)
                blessingView.setVisibility(View.VISIBLE);
            else
                blessingView.setVisibility(View.GONE);

            // Draws the avatar above sibling views that overlap it in the row.
            avatarView.bringToFront();


            // show time and status
            timeView.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);

            // Time and status appear only on the last message in the list; every other row keeps
            // them hidden.
            if (position == this.messages.size() - 1) {

                timeView.setVisibility(View.VISIBLE);

                final Date messageDate = nextMessage.getDate();

                // Only own messages show a delivery status. A message with an id reads as sent, in
                // whatever text color the view last had.
                if (userId.equals(currentUser.getObjectId())) {
                    // own message status

                    String status = context.getString(R.string.MESSAGE_SENT);

                    if (nextMessage.getMessageId() == null) {
                        // An unsent message whose dummy id starts with "flood" shows as not sent in
                        // red; other unsent messages show as sending.
                        boolean flooded = nextMessage.getDummyId() != null && nextMessage.getDummyId().startsWith("flood");
                        if (flooded) {
                            status = context.getString(R.string.MESSAGE_NOT_SENT);
                            statusView.setTextColor(context.getResources().getColor(R.color.red));
                        } else {
                            status = context.getString(R.string.SENDING_MESSAGE);
                            statusView.setTextColor(context.getResources().getColor(R.color.dark_gray));
                        }
                    }

                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(status);
                }

                // Time shows as hours:minutes, such as "14:07", with the month and day put in
                // front when dayOffset is not 0.
                int dayOffset = AppHelper.getDayOffset(messageDate);

                Profile2 parts = AppHelper.getDateParts(messageDate);
                String hours = parts.getHours();
                String mins = parts.getMinutes();

                String month = parts.getMonth();
                String day = parts.getDay();

                String displayTime = hours + ":" + mins;

                if (dayOffset != 0)
                    displayTime = month + " " + day + " " + displayTime;

                timeView.setText(displayTime);
            } else {
                timeView.setVisibility(View.GONE);
                statusView.setVisibility(View.GONE);
            }

            // Gift messages, and other users' messages in read-only mode, drop the listener set
            // above, so tapping the avatar does nothing.
            if (giftUser || (readOnly && !userId.equals(currentUser.getObjectId()))) {
                avatarView.setOnClickListener(null);
                avatarView.setClickable(false);
            }

            ChatActions.log("message getView done in: " + (new Date().getTime() - time), "listperf");
        }
        return convertView;
    }

    /**
     * Decodes the gift bytes scaled from the default 160 dpi to the screen density, so a 100-pixel
     * image becomes 300 pixels at 480 dpi. The bitmap is cached in AvatarCache under "gift" plus
     * the message id, so later binds skip decoding. The view is then sized to three fifths of the
     * bitmap, rounded down in fifths: 480 pixels gives 288, and 101 gives 60.
     */
    private void showGiftImage(byte[] data, ViewHolder holder, int densityDpi, ImageView giftView, String token) {
        long time = new Date().getTime();

        giftView.setVisibility(View.VISIBLE);

        Bitmap photoBitmap;
        BitmapFactory.Options imageOptions = new BitmapFactory.Options();
        imageOptions.inDensity = DisplayMetrics.DENSITY_DEFAULT;
        imageOptions.inTargetDensity = densityDpi;
        imageOptions.inScaled = true;

        String imageName = "gift" + token;
        if (AvatarCache.containsAvatar(imageName))
            photoBitmap = AvatarCache.getAvatar(imageName);
        else {
            photoBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, imageOptions);
            AvatarCache.putAvatar(imageName, photoBitmap);
        }

        if (photoBitmap != null) {
            int height = photoBitmap.getHeight();
            int width = photoBitmap.getWidth();

            giftView.setVisibility(View.VISIBLE);
            giftView.setImageBitmap(photoBitmap);

            giftView.getLayoutParams().height = (height / 5) * 3;
            giftView.getLayoutParams().width = (width / 5) * 3;
        }
        ChatActions.log("giftimage done: " + (new Date().getTime() - time), "giftimgpefr");
    }

    /**
     * Builds the avatar from its id and accessory tags with AvatarCache.composeAvatar, and sets it
     * only when both the bitmap and the target view are non-null.
     */
    private void loadAvatar(final ImageView imageView, final int avatarId, final List<String> profileTags, final ImageView avatarView) {

        Bitmap avatar = AvatarCache.composeAvatar(avatarId, profileTags, activity, 0.3f, 0, null);

        if (avatar != null && avatarView != null) {
            avatarView.setImageBitmap(avatar);
        }

    }

    /**
     * The database copy is tried first. If the message is not stored yet, the method returns and
     * the token leaves pendingDownloads, so a later bind tries again.
     */
    private synchronized void loadPhoto(final String dialogueId, final String token, final Broadcast nextMessage, final int densityDpi) {

        byte[] mediaData = null;
        String photoUrl;
        if (token == null) return;
        if (token != null && (dialogueId != null && token != null)) {

            // load from db
            Broadcast message = messageStore.loadMessage(dialogueId, token);
            // Bytes and URL come from the stored copy. The URL is also copied onto the list's
            // message so the server branch below can use it.
            if (message != null) {
                mediaData = message.getPhotoData();
                photoUrl = message.getPhotoUrl();
                if (photoUrl != null) nextMessage.setPhotoUrl(photoUrl);
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pendingDownloads.remove(token);
                    }
                });
                return;
            }
        }

        // Stored bytes are kept on the message so later binds draw them directly. Drawing, the
        // refresh and removing the id from pendingDownloads all run on the UI thread.
        if (mediaData != null) {
            // got from db
            nextMessage.setPhotoData(mediaData);

            final byte[] finalPhoto = mediaData;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showPhotoPreview(densityDpi, finalPhoto, photoView, currentUser, nextMessage);
                    notifyDataSetChanged();
                    pendingDownloads.remove(token);
                }
            });

        } else {
            photoUrl = nextMessage.getPhotoUrl();
            // With no URL, the method tries again after a second through a Handler made on the UI
            // thread, as long as the activity is not finishing, so the retry itself runs on the UI
            // thread. The id stays pending meanwhile, so other binds start no new thread.
            if (photoUrl == null || photoUrl.equals("none")) {
                // nothing to download yet, retry in a second

                Log.d("PHOTO_DEBUG", "no data and no url " + token);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (activity == null || !activity.isFinishing())
                                    loadPhoto(dialogueId, token, nextMessage, densityDpi);
                            }
                        }, 1000);

                    }
                });
                return;
            }

            // The server load reports its result through onStart. A result that is not a byte
            // array is ignored and leaves the id in pendingDownloads.
            AppHelper.loadBroadcastPhoto(nextMessage, activity, new BaseCallback() {
                @Override
                public void onStart(final Object data) {
                    if (data instanceof byte[]) {
                        final byte[] finalPhoto = (byte[]) data;
                        nextMessage.setPhotoData(finalPhoto); // kept, as the database branch above keeps its copy
                        if (finalPhoto != null) {

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pendingDownloads.remove(token);

                                    showPhotoPreview(densityDpi, finalPhoto, photoView, currentUser, nextMessage);

                                    notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            });
        }
    }


    /**
     * Decodes a photo, or loads the fixed video thumbnail for [video] text, fits it to a box sized
     * from the screen density, and shows the open-photo hint over blurred photos. It is
     * synchronized with loadPhoto, and any exception is caught and shown through
     * AppHelper.showError.
     */
    private synchronized void showPhotoPreview(int densityDpi, byte[] photo, final ImageView photoView, ParseUser currentUser, Broadcast nextMessage){
        photoView.setVisibility(View.VISIBLE);
        if (photoProgress != null) photoProgress.setVisibility(View.GONE);

        Bitmap photoBitmap;

        int width = 0;
        int height = 0;

        String message = nextMessage.getTextOrEmpty();
        String dialogueId = nextMessage.getDialogueId();

        try {

            String photoName = "photo" + nextMessage.getMessageId();

            photoBitmap = null;

            if (message.startsWith("[photo]")) {

                BitmapFactory.Options options = new BitmapFactory.Options();

                // A sample size of 2 halves each side. For other users' photos while blurring, 40
                // decodes at a far lower resolution, so the photo looks blurred once stretched to
                // the box.
                options.inSampleSize = 2;

                // blur other users' photos
                if (blurOthers) {
                    if (!nextMessage.getSenderId().equals(currentUser.getObjectId())) {
                        options.inSampleSize = 40;
                    }
                }

                // Secret photos are passed through decryptFile keyed by the message URL before
                // decoding.
                if (nextMessage.getTextOrEmpty().equals("[photo][sEcr3T]") && dialogueId != null) {
                    // decryptFile takes the dialogue id with the bytes. Only the exact text
                    // [photo][sEcr3T] goes through this step, and a null result leaves no bitmap
                    // to draw.
                    photo = ChatActions.decryptFile(dialogueId, photo);
                }

                if (photo != null)
                    photoBitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length, options);
            } else if (message.startsWith("[video]")) {
                photoBitmap = BitmapLoader.loadRawBitmap("video_thumb", context, 1f);
            }

            if (photoBitmap != null) {

                // A message with no id also has its preview passed through adjustBitmap.
                if (nextMessage.getMessageId() == null)
                    photoBitmap = AppHelper.adjustBitmap(photoBitmap, 1f, -100f);
                width = photoBitmap.getWidth();
                height = photoBitmap.getHeight();
                // The box is densityDpi tall, with its width scaled to match; if that width
                // exceeds densityDpi, the width is capped instead. At 480 dpi, a 1000x500 bitmap
                // first gives 960, which is over 480, so the box becomes 480x240; a 500x1000
                // bitmap gives 240x480.
                int newWidth = densityDpi * width / height;
                int newHeight = densityDpi;

                if (newWidth > densityDpi) {
                    newHeight = densityDpi * height / width;
                    newWidth = densityDpi;
                }

                // width still holds the decoded width here, so the shrink argument is a tenth of
                // it. The box size goes to the view's layout params below, not to the bitmap.
                photoBitmap = AppHelper.shrinkBitmap(photoBitmap, width / 10);

                width = newWidth;
                height = newHeight;
            }

            if (photoBitmap != null) {
                openPhotoImage.setVisibility(View.GONE);
                openPhotoText.setVisibility(View.GONE);

                // The hint shows only over other users' photos while blurring. The "ru" and "en"
                // locales get the text hint; all others get the image.
                if (message.startsWith("[photo]") && blurOthers) {
                    if (!nextMessage.getSenderId().equals(currentUser.getObjectId())) {
                        if (this.language != null && (this.language.equals("ru") || this.language.equals("en"))) {
                            openPhotoText.setVisibility(View.VISIBLE);
                        } else {
                            openPhotoImage.setVisibility(View.VISIBLE);
                        }
                    }
                }

                photoView.setImageBitmap(photoBitmap);
                photoView.getLayoutParams().width = width;
                photoView.getLayoutParams().height = height;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            AppHelper.showError(t.getMessage(), activity);
        }
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    public List<Broadcast> getMessages() {
        return this.messages;
    }

    /**
     * Changes the shared list in place; the caller needs notifyDataSetChanged for the row to
     * redraw.
     */
    public void replaceMessage(int position, Broadcast message) {
        this.messages.set(position, message);
    }

    /**
     * Holds both sides' views for one row, looked up once when the row is inflated and reused
     * while the row is recycled.
     */
    public static class ViewHolder {
        RelativeLayout photoLayout;
        TextView userMessage;
        ImageView avatar;
        ImageView photo;
        ImageView blessing;
        TextView lastMessageTime;

        ProgressBar progress;


        RelativeLayout photoLayoutOwn;
        TextView userMessageOwn;
        ImageView avatarOwn;
        ImageView photoOwn;
        ImageView blessingOwn;
        TextView lastMessageTimeOwn;

        LinearLayout likeLayout;
        LinearLayout likeLayoutOwn;
        TextView likeCount;
        TextView likeCountOwn;

        ProgressBar progressOwn;
        TextView deliveryStatus;
        ImageView giftImage;

        TextView openPhotoText;
        ImageView openPhotoImage;

        RelativeLayout photoAllowedLayout;
        Button allowButton;
        TextView photoBlocked;
    }

}
