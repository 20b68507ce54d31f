/*
 * Builds a centred dialog from a message and two optional buttons. Builder collects texts and
 * listeners, then create() inflates the layout, wires each button to call its listener and then
 * dismiss, and routes a back-press cancel to the negative listener. A subclass swaps the layout
 * and dialog class by overriding layoutId() and newDialog(), which create() calls before it looks
 * up the message, positive and negative views by id.
 */
package com.cymelin.cymelin_plugin.webview.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cymelin.cymelin_plugin.R;

/**
 * Centred confirm dialog: a message with a positive and a negative button, built by Builder.
 */
public class CustomDialog extends Dialog {

    /**
     * Protected, so a dialog comes only from a Builder or a subclass; a plain constructor call
     * would give a dialog with no content.
     */
    protected CustomDialog(Context context) {
        super(context, R.style.RenameDialog);
    }

    public static class Builder {
        private final Context context;
        private String message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * A later call replaces the earlier text and listener; null text keeps the label from the
         * layout, and a null listener leaves a button that only dismisses.
         */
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

        /** The layout inflated by create(); it holds the message, positive and negative views. */
        protected int layoutId() {
            return R.layout.dialog_custom;
        }

        /**
         * Hook for subclasses: SmallBellDialog returns its own class here, which is what lets its
         * create() cast the result.
         */
        protected CustomDialog newDialog(Context context) {
            return new CustomDialog(context);
        }

        /**
         * Only builds the dialog; the caller still has to show() it, and each call builds a new
         * dialog sharing the same listeners.
         */
        public CustomDialog create() {
            final CustomDialog dialog = newDialog(context);
            View layout = View.inflate(context, layoutId(), null);

            TextView messageView = (TextView) layout.findViewById(R.id.message);
            messageView.setText(message);
            bindButton(dialog, (Button) layout.findViewById(R.id.positive), positiveText,
                    positiveListener, DialogInterface.BUTTON_POSITIVE);
            bindButton(dialog, (Button) layout.findViewById(R.id.negative), negativeText,
                    negativeListener, DialogInterface.BUTTON_NEGATIVE);

            dialog.setContentView(layout);
            // Touching outside does nothing, so only the two buttons or back can end the dialog.
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setGravity(Gravity.CENTER);
            // Back counts as the negative button, so a waiting caller always gets an answer.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    // The field is read when the cancel happens, so a setNegativeButton on the
                    // builder after create() changes what back does.
                    if (negativeListener != null) {
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });
            return dialog;
        }

        /**
         * The listener runs before dismiss(), so it sees the dialog still showing; dismiss() does
         * not fire the cancel listener, so a button press never reaches the negative listener
         * twice.
         */
        private static void bindButton(final Dialog dialog, Button button, String text,
                                       final DialogInterface.OnClickListener listener, final int which) {
            if (text != null) {
                button.setText(text);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                    dialog.dismiss();
                }
            });
        }
    }
}
