/*
 * A Dialog themed with R.style.CustomDialog whose content is built by the nested Builder. The
 * setters only record the title, message, button texts and listeners, and create inflates the
 * layout, fills its views and wires both buttons. Each create call returns a new dialog, which the
 * caller must show.
 */
package com.velrario.jxsdk.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velrario.jxsdk.R;

/**
 * 自定义样式的提示框，由 Builder 在 dialog_normal_layout 上构建
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Setters can be called in any order and each returns the builder for chaining. No view is
     * touched until create.
     */
    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public CustomDialog create() {
            CustomDialog dialog = new CustomDialog(context, R.style.CustomDialog);
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_normal_layout, null);
            // A null title leaves the layout's own title text. The message is always set, so a
            // null message shows an empty view.
            if (title != null) ((TextView) layout.findViewById(R.id.title)).setText(title);
            ((TextView) layout.findViewById(R.id.message)).setText(message);
            bindButton(dialog, layout.findViewById(R.id.positiveTextView), positiveText,
                    positiveListener, DialogInterface.BUTTON_POSITIVE);
            bindButton(dialog, layout.findViewById(R.id.negativeTextView), negativeText,
                    negativeListener, DialogInterface.BUTTON_NEGATIVE);
            dialog.setContentView(layout);
            return dialog;
        }

        // 没有文字的按钮隐藏；没有监听的按钮只关闭对话框
        private void bindButton(final CustomDialog dialog, TextView btn, String text,
                                final DialogInterface.OnClickListener listener, final int which) {
            // GONE also frees the button's space in the layout.
            if (text == null) {
                btn.setVisibility(View.GONE);
                return;
            }
            btn.setText(text);
            // The listener receives the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE, like a
            // standard dialog button. It must dismiss the dialog itself, since a listener replaces
            // the default dismiss.
            btn.setOnClickListener(v -> {
                if (listener != null) listener.onClick(dialog, which);
                else dialog.dismiss();
            });
        }
    }
}
