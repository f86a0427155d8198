package chat.anti.captcha;

import android.graphics.Bitmap;

/**
 * A challenge image and the text that answers it; width and height are the image size in pixels.
 */
public abstract class Captcha {
    public String answer;
    public Bitmap image;
    public int width;
    public int height;
}
