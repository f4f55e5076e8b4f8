package com.mivorio.dev905094.app1038528;

/**
 * Attribute sets read by this package's custom views.
 */
final class ViewAttributes {
    static final class Styleables {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
