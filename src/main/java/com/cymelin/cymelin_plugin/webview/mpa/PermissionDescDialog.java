/*
 * A centred dialog explaining a permission request, built and shown as soon as it is constructed.
 * Its cancel and confirm buttons each notify the optional OnPermissionClickListener and then
 * dismiss. Construction also records in preferences, under CalendarPermission and isShowed, that
 * it has been shown.
 */
package com.cymelin.cymelin_plugin.webview.mpa;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.cymelin.cymelin_plugin.R;
import com.taobao.SharedPrefsUtil;

public class PermissionDescDialog extends Dialog {

    private ViewGroup mViewGroup;

    public PermissionDescDialog(Context context) {
        super(context, R.style.RenameDialog);
        // 初始化视图
        initDialog(context);
    }

    /**
     * 初始化视图
     *
     * @param context context
     */
    private void initDialog(Context context) {
        // 触摸它周围区域时这个对话框不取消
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        // The dialog sits in the middle of the screen rather than at the style's default position.
        window.setGravity(Gravity.CENTER);
        mViewGroup = (ViewGroup) View.inflate(context, R.layout.dialog_permission_desc, null);
        setContentView(mViewGroup);
        mViewGroup.findViewById(R.id.bnt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permissionClickListener != null) {
                    permissionClickListener.clickCancel();
                }
                dismiss();
            }
        });
        mViewGroup.findViewById(R.id.bnt_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permissionClickListener != null) {
                    permissionClickListener.clickSure();
                }
                dismiss();
            }
        });

        // Written at construction, before the user answers, so a dialog closed either way still
        // counts as shown.
        SharedPrefsUtil.putValue(context, "CalendarPermission", "isShowed", true);
        show();
    }

    /**
     * Usually set after the constructor has already shown the dialog; a click with no listener set
     * only dismisses.
     */
    public OnPermissionClickListener permissionClickListener;

    public void setPermissionClickListener(OnPermissionClickListener permissionClickListener) {
        this.permissionClickListener = permissionClickListener;
    }

    public interface OnPermissionClickListener {

        void clickCancel();

        void clickSure();
    }
}
