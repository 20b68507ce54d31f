/*
 * Reuses CustomDialog's builder with another layout and dialog class; that layout has to carry the
 * message, positive and negative ids that create() looks up.
 */
package com.cymelin.cymelin_plugin.webview.view;

import android.content.Context;

import com.cymelin.cymelin_plugin.R;

/**
 * Confirm dialog for reminders: CustomDialog's message and buttons under a bell icon.
 */
public class SmallBellDialog extends CustomDialog {

    protected SmallBellDialog(Context context) {
        super(context);
    }

    public static class Builder extends CustomDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        protected int layoutId() {
            return R.layout.dialog_small_bell;
        }

        @Override
        protected CustomDialog newDialog(Context context) {
            return new SmallBellDialog(context);
        }

        @Override
        public SmallBellDialog create() {
            // The cast holds because newDialog above always returns a SmallBellDialog.
            return (SmallBellDialog) super.create();
        }
    }
}
