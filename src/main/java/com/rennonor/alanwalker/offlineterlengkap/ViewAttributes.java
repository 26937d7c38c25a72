package com.rennonor.alanwalker.offlineterlengkap;

/**
 * Attribute arrays of the custom views.
 */
public final class ViewAttributes {

    public static final class Styleable {

        /** aspectFit, heightRatio, referenceView, widthRatio at indices 0..3. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
