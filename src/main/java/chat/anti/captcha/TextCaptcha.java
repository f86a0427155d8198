/*
 * Builds the answer and its picture in the constructor: a random string from the allowed
 * characters, a white bitmap crossed by five random lines, then each character drawn in its own
 * column with a random colour and tilt. The type argument is not read.
 */
package chat.anti.captcha;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * Draws a random answer of the given length, one character at a time with a random tilt and
 * colour, over a few noise lines.
 */
public class TextCaptcha extends Captcha {

    public enum CaptchaType {
        NUMBERS_AND_LETTERS
    }

    /**
     * Answer alphabet: lowercase letters without l and o, and the digits 2-9.
     */
    private static final String CHARACTERS = "abcdefghijkmnpqrstuvwxyz23456789";

    public TextCaptcha(int width, int height, int length, CaptchaType type) {
        this.width = width;
        this.height = height;
        Random random = new Random();

        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        answer = text.toString();

        image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(2);
        for (int i = 0; i < 5; i++) {
            // Channels below 200 keep the lines off the white background; the text below uses
            // channels below 150.
            paint.setColor(Color.rgb(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
            canvas.drawLine(random.nextInt(width), random.nextInt(height), random.nextInt(width), random.nextInt(height), paint);
        }

        paint.setTextSize(height * 0.6f);
        paint.setFakeBoldText(true);
        // The width is split into length+1 steps and character i sits at step*(i+0.6), e.g. width
        // 200 and length 4 give step 40 and x at 24, 64, 104, 144.
        float step = width / (float) (length + 1);
        for (int i = 0; i < length; i++) {
            paint.setColor(Color.rgb(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
            float x = step * (i + 0.6f);
            float y = height * 0.7f;
            canvas.save();
            // Tilts by -20 to 20 degrees around the character's baseline point; save and restore
            // keep the tilts from adding up.
            canvas.rotate(random.nextInt(41) - 20, x, y);
            canvas.drawText(String.valueOf(answer.charAt(i)), x, y, paint);
            canvas.restore();
        }
    }
}
