/*
 * Base for popup bubbles. The constructor reads size resources and pads the content so it clears
 * the arrow and shadow for the chosen position. getLeftLayout picks the popup's horizontal offset
 * and, for the first two positions by ordinal, records where the arrow tip falls. dispatchDraw
 * rebuilds the bubble and shadow paths from those values on each draw (except for the list
 * flipper) and then draws the children on top. Taps from plain views and from adapter rows both
 * end in select with an index.
 */
package com.garvalio.views.popup;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvalio.R;
import com.garvalio.common.HelpButton;
import com.garvalio.common.PopupViewLayout;

public abstract class PopupView extends PopupPlacement implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * bubblePath is the closed outline that gets filled and outlined. borderPath traces mostly the
     * right and bottom sides and is stroked blurred as a drop shadow.
     */
    private Path bubblePath, borderPath;
    /**
     * One diameter-sized square shared by all four corner helpers. Each helper moves it before
     * use, so it keeps no position between calls.
     */
    private RectF cornerRect;
    private BlurMaskFilter blurFilter;
    private Paint paint;
    private float margin;       // this gives room for the curve
    private float arrowSize;    // used for alignment also
    private float strokeWidth;  // hairline around bubble
    private float cornerRadius;
    private float cornerDiameter;
    /**
     * Arrow tip position in pixels along the arrowed edge. It stays -1 until getLeftLayout's first
     * branch assigns it, and every path builder that draws an arrow reads it.
     */
    private int arrowOffset = -1;  // assigned at layout time

    public interface Shower {
        // tells the binding view how to display a popup view
        void show(Activity activity, PopupViewLayout view, Rect placement, PopupItemListener listener);
    }

    public interface Binder {
        // tells a popup view how to bind to a new placement
        void bind(Shower listener, View item);
    }

    /** What a tapped button of a popup or of a list's header row stands for. */
    public interface Item {
    }

    /**
     * Top, right and bottom padding are the resource arrow offset plus stroke or margin room; left
     * padding is startOffset plus stroke; the side facing the anchor also gets arrowSize. For
     * example, with strokeWidth 2 (so margin 6), offset 10 and arrowSize 12, TOP gives top padding
     * 10+2+12 = 24 and bottom padding 16. Any position not listed in the switch keeps the view's
     * existing padding.
     */
    public PopupView (Context c, String title, int styleId, PopupPosition pos, PopupItemListener l) {
        super(c, title, pos,l);

        bubblePath = new Path();  // the drawn path
        borderPath = new Path();  // also drawn, for the shadow
        Resources r = getContext().getResources();
        this.arrowSize = r.getDimension(R.dimen.p_arrow_size);
        this.cornerRadius = r.getDimension(R.dimen.p_corner_radius);
        // This local shadows the field, so padding uses the resource value while the field stays
        // -1.
        int arrowOffset = r.getDimensionPixelSize(R.dimen.p_arrow_offset);
        int smallOffset = r.getDimensionPixelSize(R.dimen.p_small_arrow_offset);
        // A positive styleId uses the regular arrow offset for the left inset; zero or negative
        // uses the small one.
        int startOffset = styleId > 0 ? arrowOffset : smallOffset;
        this.cornerDiameter = cornerRadius * 2;

        cornerRect = new RectF(0, 0, cornerDiameter, cornerDiameter );
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokeWidth = r.getDimension(R.dimen.p_stem_width);
        this.margin = 3 * strokeWidth;  // give room for the curve
        paint.setStrokeWidth(strokeWidth);
        // make the blur that fades into the whitespace
        blurFilter = new BlurMaskFilter(strokeWidth, BlurMaskFilter.Blur.NORMAL);


        // store initial padding
        int leftPad = (int)strokeWidth + startOffset;
        int rightPad = arrowOffset + (int)margin;
        int topPad = arrowOffset + (int)strokeWidth;
        int bottomPad = arrowOffset + (int)margin;

        switch(position) {
            case TOP:
                setPadding(startOffset + (int)strokeWidth, topPad + (int)arrowSize, rightPad, bottomPad);
                break;
            case BOTTOM:
                setPadding(startOffset + (int)strokeWidth, topPad , rightPad, bottomPad + (int)arrowSize);
                break;
            case RIGHT:
                setPadding(startOffset + (int)strokeWidth, topPad, rightPad + (int)arrowSize, bottomPad);
                break;
            case LEFT:
                setPadding(startOffset + (int)strokeWidth + (int)arrowSize, topPad, rightPad, bottomPad);
                break;
            case STRETCH_FIT:
            case ALIGN_LEFT:
            case ALIGN_RIGHT:
            case ALIGN_RIGHT_FULL:
            case ALIGN_FULL:
                setPadding(leftPad , topPad, rightPad, bottomPad);
                break;
            case LIST_FLIPPER:
                setPadding(0,0,0,0);  // no padding
                break;

        }



    }

    /**
     * Each corner helper moves cornerRect's top-left to (x, y) and appends a 90-degree arc. arcTo
     * first draws a straight line from the current point, which supplies the flat edges between
     * corners. Angles run clockwise from +x with y pointing down, so 180 starts at the square's
     * left middle.
     */
    private void cornerTopLeft (Path p, float x, float y) {
        cornerRect.offsetTo(x, y);
        p.arcTo(cornerRect, 180, (float)90);
    }

    private void cornerTopRight (Path p, float x, float y) {
        cornerRect.offsetTo(x, y);
        p.arcTo(cornerRect, 270, (float)90);
    }

    private void cornerBottomLeft (Path p, float x, float y) {
        cornerRect.offsetTo(x, y);
        p.arcTo(cornerRect, 90, (float)90);
    }

    private void cornerBottomRight (Path p, float x, float y) {
        cornerRect.offsetTo(x, y);
        p.arcTo(cornerRect, 0, (float)90);
    }

    /**
     * A plain rounded rectangle with no arrow, inset by strokeWidth at the top-left and by margin
     * at the bottom-right so the offset shadow still fits. The border starts just before the
     * top-right corner and runs down and along the bottom.
     */
    private void buildAlignPath(float w, float h) {
        float arrowTop = strokeWidth;
        float xRight = w - margin;
        float yBottom = h - margin;

        bubblePath.rewind();
        borderPath.rewind();
        bubblePath.moveTo(strokeWidth + cornerRadius, arrowTop);
        borderPath.moveTo(xRight - cornerRadius, arrowTop);
        cornerTopRight(bubblePath, xRight - cornerDiameter, arrowTop);
        cornerTopRight(borderPath, xRight - cornerDiameter, arrowTop);
        cornerBottomRight(bubblePath, xRight - cornerDiameter, yBottom - cornerDiameter);
        cornerBottomRight(borderPath, xRight - cornerDiameter, yBottom - cornerDiameter);
        cornerBottomLeft(bubblePath, strokeWidth, yBottom - cornerDiameter);
        cornerBottomLeft(borderPath, strokeWidth, yBottom - cornerDiameter);
        cornerTopLeft(bubblePath, strokeWidth, arrowTop);

        bubblePath.close();
    }

    /**
     * The arrow points up. The body starts arrowSize below the top, and drawBottomArrow with a
     * negative size goes on the top edge, traced rightward, at x = arrowOffset. The border covers
     * only the right side and the bottom.
     */
    private void buildTopPath(float w, float h) {
        float arrowTop = arrowSize + strokeWidth;
        float xRight = w - margin;
        float yBottom = h - margin;

        bubblePath.rewind();
        borderPath.rewind();
        bubblePath.moveTo(strokeWidth + cornerRadius, arrowTop);
        drawBottomArrow(bubblePath, arrowOffset, arrowTop, -arrowSize);
        cornerTopRight(bubblePath, xRight - cornerDiameter, arrowTop);
        borderPath.moveTo(xRight, arrowTop + cornerRadius);
        cornerBottomRight(bubblePath, xRight - cornerDiameter, yBottom - cornerDiameter);
        cornerBottomRight(borderPath, xRight - cornerDiameter, yBottom - cornerDiameter);
        cornerBottomLeft(bubblePath, strokeWidth, yBottom - cornerDiameter);
        borderPath.lineTo(strokeWidth + cornerRadius, yBottom);
        cornerTopLeft(bubblePath, strokeWidth, arrowTop);

        bubblePath.close();
    }

    /**
     * The arrow points down from a body bottom that sits arrowSize above the view's bottom. Unlike
     * the top case, the arrow is also added to borderPath, so the shadow follows it. It must come
     * between the bottom-right and bottom-left corners, because arcTo joins each piece with a line
     * from the previous point.
     */
    private void buildBottomPath(float w, float h) {
        float arrowTop = strokeWidth;
        float xRight = w - margin;
        float bubbleBottom = h - (arrowSize + margin);

        bubblePath.rewind();
        borderPath.rewind();
        bubblePath.moveTo(strokeWidth + cornerRadius, arrowTop);
        cornerTopRight(bubblePath, xRight - cornerDiameter, arrowTop);
        borderPath.moveTo(xRight, arrowTop + cornerRadius);
        cornerBottomRight(bubblePath, xRight - cornerDiameter, bubbleBottom - cornerDiameter);
        cornerBottomRight(borderPath, xRight - cornerDiameter, bubbleBottom - cornerDiameter);
        // draw the arrow in the bottom path
        drawBottomArrow(bubblePath, arrowOffset, bubbleBottom, arrowSize);
        drawBottomArrow(borderPath, arrowOffset, bubbleBottom, arrowSize);
        cornerBottomLeft(bubblePath, strokeWidth, bubbleBottom - cornerDiameter);
        borderPath.lineTo(strokeWidth + cornerRadius, bubbleBottom);
        cornerTopLeft(bubblePath, strokeWidth, arrowTop);

        bubblePath.close();
    }

    /**
     * The arrow points left. Here xRight is the body's left x and xLeft its right x. The arrow is
     * traced upward on the left edge, with its tip arrowSize left of xRight at y = beforeTop.
     */
    private void buildLeftPath(float xRight, float yTop, float xLeft, float yBottom, float beforeTop) {
        // create the bubble path.

        bubblePath.rewind();
        borderPath.rewind();
        // start at the top
        bubblePath.moveTo(cornerRadius + xRight, yTop );
        cornerTopRight(bubblePath, xLeft - cornerDiameter, yTop );
        borderPath.moveTo(xLeft, yTop + cornerRadius);
        cornerBottomRight(bubblePath, xLeft - cornerDiameter, yBottom - cornerDiameter);
        cornerBottomRight(borderPath, xLeft - cornerDiameter, yBottom - cornerDiameter);
        cornerBottomLeft(bubblePath, xRight, yBottom - cornerDiameter);
        borderPath.lineTo(xRight + cornerRadius, yBottom);
        drawRightArrow(bubblePath, xRight, beforeTop, -arrowSize);
        cornerTopLeft(bubblePath, xRight, yTop );

        bubblePath.close();
    }

    /**
     * The arrow points right, traced downward on the right edge between the top-right and
     * bottom-right corners, with its tip at xLeft + arrowSize. borderPath includes it too.
     */
    private void buildRightPath(float xRight, float yTop, float xLeft, float yBottom, float beforeTop) {
        bubblePath.rewind();
        borderPath.rewind();
        bubblePath.moveTo(cornerRadius + xRight, yTop );
        cornerTopRight(bubblePath, xLeft - cornerDiameter, yTop );
        borderPath.moveTo(xLeft, yTop + cornerRadius);
        drawRightArrow(bubblePath, xLeft, beforeTop, arrowSize);
        drawRightArrow(borderPath, xLeft, beforeTop, arrowSize);
        cornerBottomRight(bubblePath, xLeft - cornerDiameter, yBottom - cornerDiameter);
        cornerBottomRight(borderPath, xLeft - cornerDiameter, yBottom - cornerDiameter);
        cornerBottomLeft(bubblePath, xRight, yBottom - cornerDiameter);
        borderPath.lineTo(xRight + cornerRadius, yBottom );
        cornerTopLeft(bubblePath, xRight, yTop );

        bubblePath.close();
    }


    /**
     * Appends an arrow on a horizontal edge: a line to 0.8*yOffset short of the tip's x, then two
     * quadratic curves out to the tip at yTop + yOffset and back. The sign of yOffset sets both
     * the travel direction and the pointing side. For example, xLeft 100, yTop 50, yOffset 20
     * gives a line to (116,50), a curve via (104,55) to (100,70), and a curve via (96,55) to
     * (84,50).
     */
    private void drawBottomArrow(Path p, float xLeft, float yTop, float yOffset) {
        float fromLeft = xLeft + (yOffset * (float)0.8);
        float batwing = (yOffset / 5);
        float middle = yTop + (yOffset / 4);
        p.lineTo(fromLeft, yTop);
        p.quadTo(xLeft + batwing, middle,xLeft, yTop + yOffset);
        p.quadTo(xLeft - batwing, middle, xLeft - (yOffset * (float)0.8), yTop );
    }

    /**
     * The vertical counterpart: the edge runs from yTop - 0.8*xOffset to yTop + 0.8*xOffset, with
     * the tip at (xRight + xOffset, yTop). A negative xOffset points left and traces upward.
     */
    private void drawRightArrow(Path p, float xRight, float yTop, float xOffset) {
        float upTop = yTop - (xOffset * (float)0.8);
        float batwing = (xOffset / 5);
        float middle = xRight + (xOffset / 4);
        p.lineTo(xRight, upTop);
        p.quadTo(middle, yTop - batwing, xRight + xOffset, yTop);
        p.quadTo(middle, yTop + batwing,xRight, yTop + (xOffset * (float)0.8));
    }

    /**
     * The width the bubble is built to; being protected, a subclass can supply something other
     * than the full view width.
     */
    protected int getDrawWidth () {
        return getWidth();
    }

    /**
     * Drawing order: the filled body, then two blurred, offset strokes of borderPath as a shadow,
     * then a sharp outline of the body in color, then the children. color starts as the pale
     * yellow used for arrowed positions. Aligned positions switch it to blue and use a white fill
     * instead of translucent black.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        float windowWidth = getDrawWidth()   ;
        float windowHeight =  getHeight();
        int color;

        color = Color.rgb(243, 244, 198);
        // render based on position:
        switch(position) {
            case STRETCH_FIT:
            case ALIGN_LEFT:
            case ALIGN_RIGHT:
            case ALIGN_RIGHT_FULL:
            case ALIGN_FULL:
                buildAlignPath(windowWidth, getHeight());
                paint.setColor(Color.WHITE);
                paint.setAlpha(255);
                color = Color.rgb(82, 147, 236);
                break;
            case TOP:
                buildTopPath(windowWidth, getHeight());
                paint.setColor(Color.BLACK);
                paint.setAlpha(200);
                break;
            case BOTTOM:
                buildBottomPath(windowWidth, getHeight());
                paint.setColor(Color.BLACK);
                paint.setAlpha(200);
                break;
            case RIGHT:
                buildRightPath(strokeWidth, strokeWidth, windowWidth - (margin + arrowSize), windowHeight - margin, arrowOffset);
                paint.setColor(Color.BLACK);
                paint.setAlpha(200);
                break;
            case LEFT:
                buildLeftPath(arrowSize + strokeWidth, strokeWidth, windowWidth - margin, windowHeight - margin, arrowOffset);
                paint.setColor(Color.BLACK);
                paint.setAlpha(200);
                break;
            case LIST_FLIPPER:
                // bubblePath is not used by the list flipper
                super.dispatchDraw(canvas);
                return;
        }

        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(bubblePath, paint);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        // use the blur mask: create a void around the rectangle for the border
        paint.setMaskFilter(blurFilter);
        paint.setAlpha(150);
        // a subtle drop-shadow
        borderPath.offset(strokeWidth, strokeWidth);
        canvas.drawPath(borderPath, paint);
        borderPath.offset(strokeWidth, strokeWidth); // try another
        paint.setAlpha(120);
        canvas.drawPath(borderPath, paint);
        borderPath.offset(-(strokeWidth * 2), -(strokeWidth * 2)); // restore
        // The mask is cleared so the final outline is crisp. paint is reused across draws and
        // would otherwise keep the blur.
        paint.setMaskFilter(null);
        paint.setColor(color);
        paint.setAlpha(210);  // need a little opacity for the popup behind
        canvas.drawPath(bubblePath, paint);

        super.dispatchDraw(canvas);
    }

    /**
     * Returns the popup's left x for an anchor at placeIt. The local arrowOffset here is a gap
     * (corner radius plus four strokes) kept from the edges and the anchor; it is not the field.
     * Branches go by ordinal, so reordering PopupPosition changes which branch applies, and
     * unlisted ordinals throw.
     */
    @Override
    public int getLeftLayout(int placeIt, int windowWidth) {
        int arrowOffset = (int)cornerRadius+(int)(strokeWidth * 4);
        int left = 0;
        int contentWidth = getMeasuredWidth();

        int blankSpace = windowWidth - contentWidth;
        switch(position.ordinal()){
            case 0:
            case 1:
                int minLeft = (int)(cornerRadius + arrowSize) ;
                int maxLeft = contentWidth - ((int)(strokeWidth * 4) + minLeft);
                // The popup is centred first, then shifted so the anchor lies between minLeft and
                // maxLeft from its left. For example, with window 1000, content 400, radius 10,
                // arrowSize 20 and stroke 2: minLeft is 30, maxLeft 362, and the start is 300.
                // Anchor 100 gives left 70 and arrow 30; anchor 900 gives left 538 and arrow 362.
                left = (blankSpace / 2);
                if(left + minLeft > placeIt) {
                    // too close to the left edge - trim it
                    left = placeIt - minLeft;
                    if(left < 0) left = 0;
                }
                if(left + maxLeft < placeIt) {
                    left = placeIt - maxLeft;
                    if(left + contentWidth > windowWidth) {
                        // it doesn't fit - align to the right edge
                        left = blankSpace;
                    }
                }
                // The clamp keeps the tip off the rounded corners even when the popup could not
                // move far enough.
                this.arrowOffset = Math.min(Math.max(placeIt - left, minLeft), maxLeft);
                break;
            case 4:
                // The popup starts at the anchor. If it would overrun the right edge plus the gap,
                // it is pulled left, but never nearer than the gap to the left edge, so content
                // wider than the window still overflows to the right.
                left = placeIt;
                if(contentWidth + arrowOffset + placeIt > windowWidth) {
                    // move left to fit
                    left = windowWidth - (contentWidth + arrowOffset);
                    if(left < arrowOffset) {
                            left = arrowOffset;
                    }
                }
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                left = placeIt - (contentWidth +  arrowOffset);
                if(left < arrowOffset) {
                    left = arrowOffset;  // keep clear of the left edge
                }
                break;
            default:
                throw new IllegalArgumentException("PopupView: getLeftLayout");

        }
        return left;
    }

    /**
     * Clicked views must carry their item index as an Integer tag; a null or non-Integer tag
     * throws at the cast or the unboxing.
     */
    @Override
    public void onClick(View view) {
        select(this, (Integer) view.getTag(), true);
    }

    /**
     * Rows tagged with a Token select by the token's own index, and only when the token is
     * enabled; the cast requires this view to be a PopupMenu. Other rows select by adapter
     * position.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View clickedView, int item, long arg3) {
        if(clickedView.getTag() instanceof Token) {
            Token tok = (Token)clickedView.getTag();
            if(tok.enabled)
                select((PopupMenu)this, tok.index, true);
        } else {
            select(this, item, true);
        }
    }


    /**
     * Estimates the content's natural width by one of three recipes: a token frame, a single
     * selectable checked text, or icon-plus-text rows. Icons and the help button are measured
     * unconstrained; text is measured at most the remaining space, so it may wrap.
     */
    static int measureContentWidth(View content, int windowWidth) {
        // measure the width of the layout if the text is full-width, without wrapping
        // the content width is used to limit the width of the popup
        int unspec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int atMostSpec = View.MeasureSpec.makeMeasureSpec(windowWidth, View.MeasureSpec.AT_MOST);

        // For token frames, the fixed widths of the visible help button and icons are added to the
        // wider of the token text and the info line, plus three left paddings, capped at
        // windowWidth. token_text must be present.
        if (content.getId() == R.id.token_template_frame) {
            int textWidth = 0;
            ImageButton help = (HelpButton) content.findViewById(R.id.token_icon);
            if (help != null && help.getVisibility() == View.VISIBLE) {
                help.measure(unspec, unspec);
                textWidth = help.getMeasuredWidth();
            }
            ImageView icon;
            icon = (ImageView)content.findViewById(R.id.field_icon);
            // INVISIBLE icons still count because they keep their space; the help button counts
            // only when VISIBLE.
            if (icon != null && icon.getVisibility() != View.GONE) {
                icon.measure(unspec, unspec);
                textWidth += icon.getMeasuredWidth() +icon.getPaddingLeft() + icon.getPaddingRight();
            }
            icon = (ImageView)content.findViewById(R.id.token_type);
            if (icon != null && icon.getVisibility() != View.GONE) {
                icon.measure(unspec, unspec);
                textWidth += icon.getMeasuredWidth() +icon.getPaddingLeft() + icon.getPaddingRight();
            }
            CheckedTextView text = (CheckedTextView) content.findViewById(R.id.token_text);
            text.measure(atMostSpec, unspec);
            int itemWidth = text.getMeasuredWidth();

            // check for the info layout
            TextView info = (TextView) content.findViewById(R.id.field_info);
            if (info != null && info.getVisibility() != View.GONE) {
                info.measure(atMostSpec, unspec);
                itemWidth = Math.max(itemWidth, info.getMeasuredWidth());
            }

            return Math.min(windowWidth, textWidth + itemWidth + content.getPaddingLeft() * 3);  // multi-justify the sides

        }
        // Measured on one line with the view's own paint, plus horizontal padding.
        View selected = content.findViewById(R.id.field_single_selectable);
        if (selected != null && selected instanceof CheckedTextView) {
            CheckedTextView chosen = (CheckedTextView) selected;
            int contentWidth = (int)chosen.getPaint().measureText(chosen.getText().toString());
            contentWidth += selected.getPaddingLeft() + selected.getPaddingRight();
            return Math.min(windowWidth,contentWidth);
        }

        // base measurement is the space available
        windowWidth -= content.getPaddingLeft() * 3;  // multi-justify the sides

        // From here, windowWidth is the space left after padding, and each text is limited to what
        // the icon and short text leave.
        int textWidth = 0;
        ImageView icon;
        icon = (ImageView)content.findViewById(R.id.field_icon);
        if (icon != null && icon.getVisibility() != View.GONE) {
            icon.measure(unspec, unspec);
            textWidth += icon.getMeasuredWidth() ;
        }

        TextView shortText;
        shortText = (TextView)content.findViewById(R.id.field_property_text);
        // Falls back to the second property text when the first exists but is not VISIBLE; the
        // second is then used whatever its visibility.
        if(shortText != null && shortText.getVisibility() != View.VISIBLE) {
            shortText = (TextView)content.findViewById(R.id.field_property_text_2);
        }
        if(shortText != null) {
            shortText.measure(View.MeasureSpec.makeMeasureSpec(windowWidth - textWidth, View.MeasureSpec.AT_MOST), unspec);
            textWidth += shortText.getMeasuredWidth();
        }

        // Only the widest of the long and extra texts counts. For example, window 500 with padding
        // 10 leaves 470; a 40 icon and a 100 short text make 140; a long text limited to 330 that
        // measures 200 gives 140 + 200 + 30 = 370.
        int itemWidth = 0;

        TextView longText = (TextView)content.findViewById(R.id.popup_long_text);
        if(longText != null && longText.getVisibility() == View.VISIBLE) {
            // measure width requirements
            longText.measure(View.MeasureSpec.makeMeasureSpec(windowWidth - textWidth, View.MeasureSpec.AT_MOST), unspec);
            itemWidth = longText.getMeasuredWidth();
        }
        // The result in this branch is not capped at windowWidth, unlike the other two branches.
        TextView extraText = (TextView)content.findViewById(R.id.popup_extra_text);
        if(extraText != null && extraText.getVisibility() == View.VISIBLE) {
            extraText.measure(View.MeasureSpec.makeMeasureSpec(windowWidth - textWidth, View.MeasureSpec.AT_MOST), unspec);
            itemWidth = Math.max(itemWidth, extraText.getMeasuredWidth());
        }
        TextView extraText2 = (TextView)content.findViewById(R.id.popup_extra_text_2);
        if(extraText2 != null && extraText2.getVisibility() == View.VISIBLE) {
            extraText2.measure(View.MeasureSpec.makeMeasureSpec(windowWidth - textWidth, View.MeasureSpec.AT_MOST), unspec);
            itemWidth = Math.max(itemWidth, extraText2.getMeasuredWidth());
        }

        // the measurement is the available space + pad
        return textWidth + itemWidth + content.getPaddingLeft() * 3;
    }
}
