/*
 * Draws a horizontal line element with the line outline drawable, either onto a canvas or as an
 * ImageView added to a parent. Its height is pinned to strokeWidth, which applyStyle reads from a
 * dimension resource. Because of this, the minimum, maximum and measured heights are all zero
 * until applyStyle has run. ElementType.createElement calls applyStyle right after it constructs
 * the element. paintContent strokes the element's bounds in getColor rather than the model's
 * color.
 */
package com.garvalio.element;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.common.AppSettings;
import com.garvalio.common.ViewUtils;
import com.garvalio.data.FormContext;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.progress.ProgressController;
import com.garvalio.runtime.CommandSource;
import com.garvalio.form.EntryData;
import com.garvalio.views.FormRunControlView;
import com.garvalio.render.ElementBounds;
import com.garvalio.render.engine.EquationModel;
import com.garvalio.render.engine.ParseMode;

import java.util.ArrayList;

public class LineElement extends BaseElement {
    /**
     * Creates a new LineElement
     *
     * @param context        the current form context
     * @param entryData      the parent item that this element is associated with
     * @param formDefinition the definition of the form
     */
    public LineElement(FormContext context, EntryData entryData, FormDefinition formDefinition, CommandSource commandSource) {
        super(context, entryData, formDefinition, commandSource);
    }

    /**
     * Created on the first draw and then reused; mutate() gives this element its own drawable
     * state for the stroke and bounds changes made below.
     */
    private GradientDrawable strokeDrawable;

    @Override
    public void drawElement(Canvas canvas) {
        if (strokeDrawable == null) {
            strokeDrawable = (GradientDrawable) getResources().getDrawable(DrawableIds.lineOutline).mutate();
        }

        // Stroke and bounds are set again on every draw, so a color or rectangle change since the
        // last draw takes effect.
        strokeDrawable.setStroke(getResources().getDimensionPixelSize(DimenIds.elementStrokeWidth), getColor());
        strokeDrawable.setBounds(getViewRect());
        strokeDrawable.draw(canvas);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (imageView != null) {
            // INVISIBLE keeps the line's space in the parent's layout.
            imageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void paintContent(final ParseMode parseMode, final ProgressController progressPoster, final EquationModel equationModel) {
        parseMode.strokeRect(ElementBounds.boundsOf(equationModel), 2, getColor());
    }


    /**
     * @see com.garvalio.form.FormControl#applyStyle(com.garvalio.common.AppSettings)
     */
    @Override
    public void applyStyle(AppSettings settings) {
        super.applyStyle(settings);
        // The line's thickness comes from the lineHeight dimension. The stroke painted by
        // drawElement and attachView uses elementStrokeWidth instead.
        strokeWidth = (getResources().getDimensionPixelSize(DimenIds.lineHeight));
    }

    /**
     * Zero until applyStyle runs; it drives all three height queries.
     */
    private int strokeWidth;

    @Override
    public int getItemMaxHeight() {
        return strokeWidth;
    }

    @Override
    public int getItemMinHeight() {
        return strokeWidth;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemMinWidth() {
        return 100;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWrapContent() {
        // A line keeps its set size rather than wrapping its content.
        return  false;
    }

    private ImageView imageView;

    /**
     * {@inheritDoc}
     */
    @Override
    public void attachView(FormContext context, ViewGroup parent, FormRunControlView runControlView,
                           int position, ArrayList<String> keysToRemove) {
        // Each call builds a new view and overwrites the field, so setVisible affects only the
        // most recently attached view.
        imageView = new ImageView(context.getContext());
        GradientDrawable drawable = (GradientDrawable) context.getContext().getResources().getDrawable(DrawableIds.lineOutline).mutate();
        drawable.setStroke(context.getContext().getResources().getDimensionPixelSize(DimenIds.elementStrokeWidth), getColor());

        imageView.setImageDrawable(drawable);
        Rect bounds = getScreenRect();
        // EXACTLY specs followed by layout at the rect's corner make the view cover exactly the
        // element's screen rectangle, whose height is normally the pinned strokeWidth.
        imageView.measure(View.MeasureSpec.makeMeasureSpec(bounds.width(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(bounds.height(), View.MeasureSpec.EXACTLY));
        imageView.layout(bounds.left, bounds.top, bounds.left + imageView.getMeasuredWidth(), bounds.top + imageView.getMeasuredHeight());
        parent.addView(imageView);
    }

    @Override
    public int measureWidth(int pWidthMeasureSpec, int parentHeight) {
        int size = View.MeasureSpec.getSize(pWidthMeasureSpec);
        // The spec's own size is offered to ViewUtils.resolveSize as the desired width.
        return ViewUtils.resolveSize(pWidthMeasureSpec, size);
    }

    @Override
    public int measureHeight(int parentHeight) {
        // The height is pinned to strokeWidth, as getItemMinHeight and getItemMaxHeight are.
        return strokeWidth;
    }

    @Override
    public boolean isFocusable() {
        return true;
    }
}
