package com.cymelin.cymelin_plugin.webview.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.cymelin.cymelin_plugin.R;

/**
 * Input sheet at the bottom of the screen: a text field with confirm and cancel. Subclasses get
 * the text through confirmBtn(..) or a cancelBtn() call; either way the dialog closes.
 */
public abstract class BottomDialogView extends Dialog {

    private final EditText editText;

    /**
     * @param cancelable whether back or a touch outside may close the sheet (counted as cancel)
     */
    public BottomDialogView(Activity activity, boolean cancelable) {
        super(activity, R.style.RenameDialog);
        View layout = View.inflate(activity, R.layout.dialog_bottom, null);
        setContentView(layout);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);

        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The keyboard opens with the sheet, and the window resizes so the field stays above it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        editText = (EditText) layout.findViewById(R.id.input);
        layout.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at click time, so confirm gets what was typed then.
                confirmBtn(editText.getText().toString());
                // dismiss() does not fire the cancel listener, so confirm never also reaches
                // cancelBtn.
                dismiss();
            }
        });
        layout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelBtn();
                // cancelBtn runs once here, because dismiss() does not go through onCancel.
                dismiss();
            }
        });
        // Back, or an outside touch when cancelable, cancels and lands here. So every close other
        // than confirm reports cancel.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelBtn();
            }
        });
    }

    public abstract void cancelBtn();

    public abstract void confirmBtn(String data);
}
