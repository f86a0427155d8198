/*
 * Pairs an image with a level number; only the level can be read back, and toString prints just
 * the level, e.g. "3".
 */
package chat.anti.model;

import android.graphics.Bitmap;

public final class Badge {
    private Bitmap image;
    private int level;

    public Badge(Bitmap image, int level) {
        super();
        this.image = image;
        this.level = level;
    }

    public final int getLevel() {
        return this.level;
    }

    @Override
    public String toString() {
        return String.valueOf(level);
    }
}
