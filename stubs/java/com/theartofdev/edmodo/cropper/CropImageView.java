// Stand-in for the image cropper library's CropImageView (not served by any registry): only the option values
// the code passes to CropImage's builder.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum Guidelines {
        ON
    }

    public enum CropShape {
        RECTANGLE
    }
}
