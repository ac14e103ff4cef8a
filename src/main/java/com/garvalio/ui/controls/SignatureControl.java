package com.garvalio.ui.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Base64;
import android.view.View;

import com.garvalio.activities.SignatureAct;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.data.FormContext;
import com.garvalio.form.EntryData;
import com.garvalio.forms.views.SignatureView;
import com.garvalio.runtime.CommandSource;
import com.garvalio.runtime.NativeData;
import com.garvalio.views.FormRunControlView;
import com.garvalio.views.PickerView;

import java.nio.charset.StandardCharsets;

/**
 * A signature field of a running form. It draws the stored signature; a tap opens the signature
 * screen, whose signature comes back by the field's name. The field stores the signature's text
 * (see SignatureView) as its bytes.
 */
public class SignatureControl extends FieldViewControl {

    public SignatureControl(FormContext formContext, EntryData entryData, FormDefinition definition,
                            CommandSource commandSource) {
        super(formContext, entryData, definition, commandSource);
    }

    /** The stored signature's text, or null when the field is empty. */
    public String getSignature() {
        NativeData value = getDataValue();
        if (value.isEmpty()) {
            return null;
        }
        try {
            return new String(Base64.decode(value.getStringValue(), Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Stores the signature's text; null or empty clears the field. */
    public void setSignature(String signature) {
        setValue(signature == null || signature.isEmpty() ? null
                : Base64.encodeToString(signature.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    private void drawSignature(Canvas canvas, Rect box) {
        Path path = SignatureView.toPath(getSignature(), new RectF(box.left + padding, box.top + padding,
                box.right - padding, box.bottom - padding));
        if (path != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            paint.setColor(getColor());
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void drawContent(Canvas canvas) {
        drawBackground(canvas);
        drawSignature(canvas, getViewRect());
    }

    @Override
    protected View createView(Activity activity, FormRunControlView runView, boolean editable) {
        SignatureBox box = new SignatureBox(activity);
        box.setOnClickListener(v -> {
            if (v.isEnabled()) {
                SignatureAct.start(activity, getName(), getSignature());
            }
        });
        box.setContentDescription(getDisplayName());
        box.setEnabled(editable);
        return box;
    }

    @Override
    protected void showValue(View view, NativeData value) {
        view.invalidate();
    }

    @Override
    protected void setViewEditable(View view, boolean editable) {
        view.setEnabled(editable);
    }

    /** Draws the field's signature in its bounds. */
    private class SignatureBox extends View implements PickerView {
        SignatureBox(Context context) {
            super(context);
            setClickable(true);
            setFocusable(true);
        }

        /** Opens the signature screen. */
        @Override
        public void showPicker() {
            performClick();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawSignature(canvas, new Rect(0, 0, getWidth(), getHeight()));
        }
    }
}
