/*
 * Lists the styles a CommandSpan can take, each as a text color resource, a background drawable
 * and a text size dimension. A value of -1 means none: with no background the span pads with
 * span_padding, and with no size it keeps the host text size.
 */
package com.garvalio.common;

import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;

public enum SpanType {
        COMMAND(ResourceIds.command_text, DrawableIds.command_background, DimenIds.command_text_size),
        OPERATOR(ResourceIds.operator_text, -1, DimenIds.operator_text_size),
        HINT(ResourceIds.hint_text, -1, -1),
        FIELD(ResourceIds.field_text, DrawableIds.field_background, -1),
        BUBBLE(ResourceIds.command_text, DrawableIds.bubble_background, -1),
        VARIABLE(ResourceIds.variable_text, DrawableIds.variable_background, -1),
        STRING_VAR(ResourceIds.variable_text, DrawableIds.variable_background, -1);
        /**
         * Resource ids that CommandSpan resolves once, in its constructor.
         */
        private final int colorRes;
        private final int iconRes;
        private final int sizeRes;

        private SpanType(int colorRes, int iconResource, int sizeRes) {
            this.colorRes = colorRes;
            this.iconRes = iconResource;
            this.sizeRes = sizeRes;
        }

        public final int getIconRes() {
            return this.iconRes;
        }

        public final int getColorRes() {
            return this.colorRes;
        }

        public final int getSizeRes() {
            return this.sizeRes;
        }
    }
