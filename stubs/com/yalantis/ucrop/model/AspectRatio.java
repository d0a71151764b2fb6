// Stand-in for uCrop (com.yalantis.ucrop), which no registry serves: only the members the app
// calls, written from its callers. One aspect ratio option: a title and the x:y sides.
package com.yalantis.ucrop.model;

/**
 * Not Parcelable, unlike uCrop's AspectRatio.
 */
public class AspectRatio {
    private final String title;
    private final float x;
    private final float y;

    public AspectRatio(String title, float x, float y) {
        this.title = title;
        this.x = x;
        this.y = y;
    }

    public String getAspectRatioTitle() { return title; }

    public float getAspectRatioX() { return x; }

    public float getAspectRatioY() { return y; }
}
