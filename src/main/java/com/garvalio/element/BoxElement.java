/*
 * Draws a rectangular outline element for a form in three ways. drawElement paints it onto a
 * canvas with a cached outline drawable. attachView adds a live ImageView to a parent view.
 * paintContent fills the element's bounds during a rendering pass. drawElement and attachView both
 * take the stroke width from a dimension resource and the color from getColor. The ImageView kept
 * by attachView is the one setVisible toggles, so a visibility change made before attachView
 * reaches only the base class.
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

public class BoxElement extends BaseElement {

    /**
     * Creates a new BoxElement
     *
     * @param context        the current form context
     * @param entryData      the parent item that this element is associated with
     * @param formDefinition the definition of the form
     */
    public BoxElement(FormContext context, EntryData entryData, FormDefinition formDefinition, CommandSource commandSource) {
        super(context, entryData, formDefinition, commandSource);
    }

    /**
     * Created on the first draw and then reused; mutate() gives this element its own drawable
     * state, so changing stroke and bounds does not alter other drawables loaded from the same
     * resource.
     */
    private GradientDrawable strokeDrawable;

    @Override
    public void drawElement(Canvas canvas) {
        if (strokeDrawable == null) {
            strokeDrawable = (GradientDrawable) getResources().getDrawable(DrawableIds.boxOutline).mutate();
        }

        // Stroke and bounds are set again on every draw, so a color or rectangle that changed
        // since the last draw takes effect.
        strokeDrawable.setStroke(getResources().getDimensionPixelSize(DimenIds.elementStrokeWidth), getColor());
        strokeDrawable.setBounds(getViewRect());
        strokeDrawable.draw(canvas);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (imageView != null) {
            // INVISIBLE hides the view but keeps its space in the parent's layout, unlike GONE.
            imageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void paintContent(final ParseMode parseMode, final ProgressController progressPoster, final EquationModel equationModel) {
        // The fill uses the equation model's color rather than getColor, so the rendered box
        // follows the values stored in the model.
        parseMode.fillRect(ElementBounds.boundsOf(equationModel), 1, equationModel.getColor());
    }

    /**
     * @see com.garvalio.form.FormControl#applyStyle(com.garvalio.common.AppSettings)
     */
    @Override
    public void applyStyle(AppSettings settings) {
        super.applyStyle(settings);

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
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStretchable() {
        return true;
    }

    private ImageView imageView;

    /**
     * {@inheritDoc}
     */
    @Override
    public void attachView(FormContext context, ViewGroup parent, FormRunControlView runControlView,
                           int position, ArrayList<String> keysToRemove) {
        // Each call builds a new view and overwrites the field, and each call adds one more view
        // to the parent.
        imageView = new ImageView(context.getContext());

        GradientDrawable drawable = (GradientDrawable) context.getContext().getResources().getDrawable(DrawableIds.boxOutline).mutate();
        drawable.setStroke(context.getContext().getResources().getDimensionPixelSize(DimenIds.elementStrokeWidth), getColor());

        imageView.setImageDrawable(drawable);
        Rect bounds = getScreenRect();
        // Measuring with EXACTLY specs and then laying out at the rect's left and top places the
        // view exactly over the element's screen rectangle; for example, a rect of (10,20,110,70)
        // measures 100x50 and is laid out from 10 to 110 across and from 20 to 70 down.
        imageView.measure(View.MeasureSpec.makeMeasureSpec(bounds.width(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(bounds.height(), View.MeasureSpec.EXACTLY));
        imageView.layout(bounds.left, bounds.top, bounds.left + imageView.getMeasuredWidth(), bounds.top + imageView.getMeasuredHeight());
        parent.addView(imageView);
    }

    @Override
    public int measureWidth(int pWidthMeasureSpec, int parentHeight) {
        // The spec's own size is offered to ViewUtils.resolveSize as the desired width.
        int size = View.MeasureSpec.getSize(pWidthMeasureSpec);
        return ViewUtils.resolveSize(pWidthMeasureSpec, size);
    }

    @Override
    public int measureHeight(int parentHeight) {
        // The argument is read as a measure spec here, and its size is offered as the desired
        // height.
        int size = View.MeasureSpec.getSize(parentHeight);
        return ViewUtils.resolveSize(parentHeight, size);
    }

    @Override
    public int getItemMinHeight() {
        return ElementSizes.defaultMinHeight();
    }

    @Override
    public int getItemMaxHeight() {
        // A box has no height cap and can grow with its content area.
        return Integer.MAX_VALUE;
    }

    /**
     * @see com.garvalio.form.FormControl#isFocusable()
     */
    @Override
    public boolean isFocusable() {
        return true;
    }
}
