/*
 * Loads one stored message through SingleMessageLoadTask and shows its media full screen, as a
 * photo or, with the video extra set, as a video. showMedia first takes the stored bytes and
 * passes them through ChatActions.decryptFile with the dialogue id when the message text contains
 * the secret marker. A photo without stored bytes but with a URL longer than ten characters is
 * downloaded, stored on the message and shown by calling showMedia again on the UI thread. A video
 * plays from a cache file written from the bytes, or streams from its URL when none are stored.
 */
package chat.anti.activities;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import chat.anti.callbacks.BaseCallback;
import chat.anti.helpers.AppHelper;
import chat.anti.helpers.ChatActions;
import chat.anti.lite.R;
import chat.anti.model.Broadcast;
import chat.anti.tasks.SingleMessageLoadTask;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Full-screen photo or video of one stored message (extras messageId, dialogueId, video). Media
 * of secret chats ("[sEcr3T]" in the text) is decrypted with the dialogue's key first. A video
 * plays from its stored bytes, or else from the message's media URL.
 */
public class MediaView extends ActionBarActivity {

    private ImageView imageView;
    private VideoView videoView;
    /**
     * Kept from the intent because decryption is keyed by this id.
     */
    private String dialogueId;
    /**
     * False shows the media as a photo.
     */
    private boolean video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_view);

        imageView = (ImageView) findViewById(R.id.media_image);
        videoView = (VideoView) findViewById(R.id.media_video);

        String messageId = getIntent().getStringExtra("messageId");
        dialogueId = getIntent().getStringExtra("dialogueId");
        video = getIntent().getBooleanExtra("video", false);

        new SingleMessageLoadTask(this, dialogueId, messageId, new BaseCallback() {
            @Override
            public void onStart(Object object) {
                // Anything that isn't a Broadcast counts as a failure and only shows an error.
                if (object instanceof Broadcast) {
                    showMedia((Broadcast) object);
                } else {
                    AppHelper.showMessage(MediaView.this, getString(R.string.ERROR_TRY_LATER), 2);
                }
            }
        }).execute();
    }

    private void showMedia(final Broadcast message) {
        byte[] data = message.getPhotoData();
        // Downloaded photo bytes also pass here on the second showMedia call, so they are
        // decrypted the same way as stored ones.
        if (data != null && message.getTextOrEmpty().contains("[sEcr3T]")) {
            data = ChatActions.decryptFile(dialogueId, data);
        }

        if (!video) {
            if (data != null) {
                imageView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
            } else if (message.getPhotoUrl() != null && message.getPhotoUrl().length() > 10) {
                // a received photo not stored yet: its file is downloaded
                AppHelper.loadBroadcastPhoto(message, this, new BaseCallback() {
                    @Override
                    public void onStart(Object object) {
                        // Runs on the download thread; storing the bytes on the message makes the
                        // repeated showMedia take the stored-bytes branch.
                        message.setPhotoData((byte[]) object);
                        // Views may only be touched on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMedia(message);
                            }
                        });
                    }
                });
            }
            // The photo path ends here, so the video view stays hidden.
            return;
        }

        imageView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        String url = message.getPhotoUrl();
        if (data != null) {
            try {
                // One fixed cache file name, so each video shown overwrites the last; VideoView
                // plays from a path, not from bytes.
                File file = new File(getCacheDir(), "media_view.mp4");
                FileOutputStream out = new FileOutputStream(file);
                out.write(data);
                out.close();
                videoView.setVideoPath(file.getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (url != null && url.length() > 10) {
            // As in the photo branch, a URL of ten characters or fewer counts as none.
            videoView.setVideoURI(Uri.parse(url));
        }
        videoView.setMediaController(new MediaController(this));
        videoView.start();
    }
}
