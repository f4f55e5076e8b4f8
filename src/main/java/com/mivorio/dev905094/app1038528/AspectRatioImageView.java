/*
 * Measures an ImageView so its size follows the drawable's intrinsic aspect ratio, as the
 * aspectMode attribute selects: the height from the width, the width from the height, or both
 * fitted inside the available space. The constructor reads the mode, an optional ancestor id and
 * two ratios once from XML attributes into final fields. onMeasure first works out the content
 * space the parent offers and may shrink it to a fraction of the named ancestor's size. It then
 * hands exact specs to ImageView. Without a drawable that has a positive intrinsic size, ImageView
 * measures as usual.
 */
package com.mivorio.dev905094.app1038528;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Both flags may be set together, which selects the fit-inside mode in onMeasure.
     */
    private final boolean useWidthForHeight;
    private final boolean useHeightForWidth;
    /**
     * Holds -1 when no maxSizeAncestor attribute is given, which skips the ancestor walk in
     * onMeasure.
     */
    private final int parentViewId;
    /**
     * These are fractions of the ancestor's width and height and both default to 1.0; when both
     * are 1.0 the ancestor limit is not applied at all.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        final TypedArray a =
            context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The aspect mode flags: 1 derives the height from the width, 2 the width from the height
        useWidthForHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        useHeightForWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_maxSizeAncestor, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
        // The TypedArray may be recycled only after every value has been copied into the fields
        // above.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        
        // This is the space left for the image itself; it is negative when padding exceeds the
        // offered size.
        double iw = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double ih = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        
        // If it has an ancestor arrange for that max range is taken into account
        if (parentViewId != -1)
        {
            if (widthRatio != 1.0 || heightRatio != 1.0)
            {
                ViewParent parent = getParent();
                // The walk ends at the root view, whose parent is not a View.
                while (parent instanceof View)
                {
                    View parentView = (View)parent;
                    // The first ancestor with the id wins, and the break below ends the walk
                    // whether or not that ancestor has layout params.
                    if (parentView != null && parentView.getId() == parentViewId)
                    {
                        double maxHeight, maxWidth;

                        // Get the max size of the parent with padding ignored
                        ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                        if (lp != null)
                        {
                            // A positive layout width is a fixed pixel size, while MATCH_PARENT
                            // and WRAP_CONTENT are negative. Those fall back to the measured
                            // width, which may come from an earlier measure pass.
                            if (lp.width > 0)
                            {
                                maxWidth = lp.width;
                            }
                            else
                            {
                                maxWidth = parentView.getMeasuredWidth();
                            }

                            // For example, a measured ancestor width of 1000 with widthRatio 0.5
                            // and 20 px of own padding gives 1000 * 0.5 - 20 = 480, so an iw of
                            // 700 is cut to 480.
                            maxWidth *= widthRatio;
                            maxWidth -= paddingWidth; // Take out our padding

                            if (lp.height > 0)
                            {
                                maxHeight = lp.height;
                            }
                            else
                            {
                                maxHeight = parentView.getMeasuredHeight();
                            }

                            maxHeight *= heightRatio;
                            maxHeight -= paddingHeight; // Take out our padding

                            // A non-positive limit, such as from an ancestor not yet measured,
                            // leaves the space unchanged; the limit only ever shrinks it.
                            if (maxWidth > 0 && iw > maxWidth)
                            {
                                iw = maxWidth;
                            }
                            
                            if (maxHeight > 0 && ih > maxHeight)
                            {
                                ih = maxHeight;
                            }
                        }

                        break;
                    }

                    parent = parentView.getParent();
                }
            }
        }
        
        Drawable d = getDrawable();
        
        double w;
        double h;
        
        if (d != null)
        {
            if (useWidthForHeight && useHeightForWidth)
            {
                w = d.getIntrinsicWidth();
                h = d.getIntrinsicHeight();
                if (w > 0 && h > 0)
                {
                    // The smaller scale makes the image fit both ways: a 200x100 drawable in
                    // 480x300 gets min(2.4, 3.0) = 2.4, giving 480x240. abs keeps the scale
                    // non-negative if padding left negative space.
                    double scale = Math.min(Math.abs(iw / w), Math.abs(ih / h));
                    // Adding 0.5 before the int cast rounds to the nearest pixel, so 240.6 becomes
                    // 241 and 240.4 becomes 240.
                    h = h * scale + 0.5;
                    w = w * scale + 0.5;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)w + paddingWidth, MeasureSpec.EXACTLY),
                               MeasureSpec.makeMeasureSpec((int)h + paddingHeight, MeasureSpec.EXACTLY));
                    return;
                }
            }
            else if (useWidthForHeight)
            {
                w = d.getIntrinsicWidth();
                if (w > 0)
                {
                    // The height follows the width: iw 480 with a 200x100 drawable gives 480 * 100
                    // / 200 = 240. The width spec goes through unchanged.
                    h = iw * d.getIntrinsicHeight() / w;
                    super.onMeasure(widthMeasureSpec,
                               MeasureSpec.makeMeasureSpec((int)(h + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                    return;
                }
            }
            else if (useHeightForWidth)
            {
                h = d.getIntrinsicHeight();
                
                if (h > 0)
                {
                    // This mirrors the case above: ih 300 with a 200x100 drawable gives a width of
                    // 300 * 200 / 100 = 600.
                    w = ih * d.getIntrinsicWidth() / h;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                               heightMeasureSpec);
                    return;
                }
            }
        }
        // Reached with no drawable, with no aspect flag set, or when a needed intrinsic size is
        // not positive, as for drawables that report -1.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
