/*
 * An ImageView that sizes itself during measurement so that its drawable keeps its proportions.
 * The constructor reads, from XML attributes into final fields, which axis is kept, an optional
 * ancestor id and two ratios. onMeasure first shrinks the available content size to a fraction of
 * that ancestor, then derives one or both dimensions from the drawable's intrinsic size. It hands
 * EXACTLY specs to ImageView's own measuring, or the original specs when it cannot compute a size.
 */
package com.melvirix.shylat.net;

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
    private final boolean widthAspect;
    private final boolean heightAspect;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
        { this(context, attrs, 0); }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        // defStyle is passed as the default style attribute; the TypedArray must be recycled once
        // all attributes are read, which happens after the last getter below.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The aspect attribute is a flag set. The width bit keeps the width and derives the height, the
        // height bit does the reverse, and both bits fit the drawable inside both bounds.
        widthAspect = (a.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 1) == 1;	//the 'width' bit
        heightAspect = (a.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 2) == 2;	//the 'height' bit
        
        // -1 marks "no ancestor limit"; onMeasure compares against the same value.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        // Both ratios default to 1, and the ancestor limit is applied only when at least one of
        // them differs from 1, so parentId alone has no effect.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        
        a.recycle();
    }
    
    @Override
    protected void onMeasure(int widthSpec, int heightSpec)
    {

        final int paddingHoriz = (getPaddingLeft() + getPaddingRight());
        final int paddingV = (getPaddingTop() + getPaddingBottom());
        // The mode of each spec is ignored and only its size is used; the result is the content
        // size without padding, kept as a double until the final rounding.
        double widthSpecAdjusted = MeasureSpec.getSize(widthSpec) - paddingHoriz;
        double heightSpecAdjusted = MeasureSpec.getSize(heightSpec) - paddingV;
            
        // Limit the available size to the given ratio of the ancestor whose id is parentId.
        if(parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
                ViewParent p = getParent();
                // Walks up the hierarchy until the first View with the matching id, then stops at
                // the break; the loop also ends when a parent is not a View.
                while(p instanceof View) {
			if(((View)p).getId() == parentId) {
                        ViewGroup.LayoutParams lp = ((View)p).getLayoutParams();
                        if(lp != null) {
                            double pws;
                            
                            // A positive layout width is a fixed size in pixels; MATCH_PARENT and
                            // WRAP_CONTENT are negative constants, so for those the measured width
                            // is used instead.
                            if(lp.width > 0)
                                pws = lp.width;
                            else
                                pws = ((View)p).getMeasuredWidth();
                            			
                            // Example: an ancestor 400 wide with widthRatio 0.5 and 20 of
                            // horizontal padding gives a limit of 400*0.5-20 = 180.
                            pws = (pws * widthRatio) - paddingHoriz;
                            			
                            double phs;
                            if(lp.height > 0)
                                phs = lp.height;
                            else
                                phs = ((View)p).getMeasuredHeight();
                            			
                            phs = (phs * heightRatio) - paddingV; 
                            // The limit can only shrink the available size, never grow it, and a
                            // limit of zero or below is ignored.
                            if(pws > 0 && widthSpecAdjusted > pws)
                                widthSpecAdjusted = pws;
                            if(phs > 0 && heightSpecAdjusted > phs)
                                heightSpecAdjusted = phs;
                        }										
                        break;
                    }		
                p = ((View)p).getParent();
            }
        }

        // Works only if the image is specified with the 'src' attribute;
        // a background drawable is not taken into account.
        Drawable d = getDrawable();
        if(d != null) {
            int w, h;

            if(widthAspect && heightAspect) {
                w = d.getIntrinsicWidth();
                h = d.getIntrinsicHeight();

                if(w > 0 && h > 0) {
                    // Both axes are scaled by the smaller factor so the drawable fits inside both
                    // bounds. Example: content 300x200 and a 100x50 drawable give factors 3 and 4,
                    // so 3 is used and the content becomes 300x150.
                    final double scaleToFillX = Math.abs(widthSpecAdjusted / w);
                    final double scaleToFillY = Math.abs(heightSpecAdjusted / h);
                    final double scaleToFill = Math.min(scaleToFillX, scaleToFillY);
                    double newWidth = (double) w * scaleToFill;
                    double newHeight = (double) h * scaleToFill;
                    // Adding 0.5 before the int cast rounds a non-negative size to the nearest
                    // pixel; padding is added back because the specs cover the whole view.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (newWidth + 0.5) + paddingHoriz, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (newHeight + 0.5) + paddingV, MeasureSpec.EXACTLY));
                }
                else {
                    // Not much we can do about this case!
                    super.onMeasure(widthSpec, heightSpec);
                }
            }
            else if(widthAspect) {				
                w = d.getIntrinsicWidth();

                if(w > 0) {
                    h = d.getIntrinsicHeight();
                    // Height follows the width at the drawable's ratio: content width 300 and a
                    // 100x50 drawable give 50*300/100 = 150. The width spec itself is passed on
                    // unchanged.
                    double newHeight = (double) h * widthSpecAdjusted / (double) w;
                    super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec((int) (newHeight + 0.5) + paddingV, MeasureSpec.EXACTLY));
                }
                else {
                    // Not much we can do about this case!
                    super.onMeasure(widthSpec, heightSpec);
                }
            }
            else if(heightAspect) {
                h = d.getIntrinsicHeight();

                if(h > 0) {
                    w = d.getIntrinsicWidth();
                    // Mirror of the width case: content height 200 and a 100x50 drawable give a
                    // width of 100*200/50 = 400, with the height spec passed on unchanged.
                    double newWidth = (double) w * heightSpecAdjusted / (double) h;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (newWidth + 0.5) + paddingHoriz, MeasureSpec.EXACTLY), heightSpec);
                }
                else {
                    // Not much we can do about this case!
                    super.onMeasure(widthSpec, heightSpec);
                }
            }
            else
                super.onMeasure(widthSpec, heightSpec);				
        }
        else {
            // Without a src drawable there is no ratio to keep, so ImageView measures normally.
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
