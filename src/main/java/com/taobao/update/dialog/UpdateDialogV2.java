/*
 * Shows an update prompt as a translucent dialog with a header image, an optional title, a
 * message, optional cancel and accept buttons and a close icon. Callers add buttons and set the
 * header image, then call show; the first show runs onCreate, which inflates the layout and wires
 * listeners from the stored texts. The buttons, close icon and outside touches close the dialog
 * through the animated dismiss, which clears dialogTouchEnable so input is ignored until the exit
 * animation ends and the real dismiss runs. The cancel listener is shared by the cancel button,
 * the close icon, outside touches and the back key.
 */
package com.taobao.update.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taobao.tao.update.common.R;
import com.taobao.update.framework.UpdateRuntime;

public class UpdateDialogV2 extends android.app.Dialog {
    private final Context context;
    private View view;
    private View backView;
    private String title;

    /**
     * When false, touches outside the content view neither call the cancel listener nor dismiss.
     */
    boolean clickBackViewToExit = true;

    /**
     * 更新信息
     */
    private String message;
    private android.widget.Button buttonCancel;
    /** 接受分发按钮 */
    private android.widget.Button buttonAccept;
    /** 取消分发按钮文字 */
    private String buttonCancelText;
    /** 接受分发按钮文字 */
    private String buttonAcceptText;

    private TextView messageTextView;
    private TextView titleTextView;

    /** 取消分发点击事件 */
    private View.OnClickListener onCancelButtonClickListener;
    /** 接受分发点击事件 */
    private View.OnClickListener onAcceptButtonClickListener;
    /** 弹出框是否可点击返回 */
    private boolean dialogTouchEnable = true;
    private ImageView headerImageView;
    /**
     * Kept so that an image set by setHeaderImg before onCreate is applied when the header view is
     * created.
     */
    private int headerImageId = R.drawable.update_notify;
    private ImageView imageViewCancel;

    public UpdateDialogV2(Context context, String title, String message, boolean clickBackViewToExit) {
        super(context, android.R.style.Theme_Translucent);
        this.context = context;
        this.message = message;
        this.title = title;
        this.clickBackViewToExit = clickBackViewToExit;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        super.setContentView(LayoutInflater.from(UpdateRuntime.getContext()).inflate(R.layout.update_dialog_v2, null));
        //主界面
        view = findViewById(R.id.update_contentDialog_v2);
        //背景界面
        backView = findViewById(R.id.update_dialog_rootView_v2);
        backView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The content view's edges are relative to its parent, while the event coordinates
                // are relative to backView. Because onTouch fires for down, move and up, dismiss
                // clearing dialogTouchEnable keeps later events of the same gesture from calling
                // the listener again.
                if ((event.getX() < view.getLeft() || event.getX() > view.getRight() || event.getY() > view.getBottom() || event.getY() < view.getTop()) && dialogTouchEnable && clickBackViewToExit) {
                    // Unlike the buttons, this calls the listener before dismiss and passes
                    // buttonCancel, which is null when no cancel text was added.
                    if (onCancelButtonClickListener != null) {
                        onCancelButtonClickListener.onClick(buttonCancel);
                    }
                    dismiss();
                }
                // Returning false leaves the touch unconsumed.
                return false;
            }
        });

        headerImageView = (ImageView)findViewById(R.id.update_header_img_v2);
        headerImageView.setImageResource(headerImageId);

        titleTextView = (TextView)findViewById(R.id.update_title_v2);
        setTitle(title);

        messageTextView = (TextView)findViewById(R.id.update_message_v2);
        setMessage(message);

        // The cancel button appears only if addCancelButton ran before onCreate; otherwise
        // buttonCancel stays null.
        if (buttonCancelText != null) {
            buttonCancel = (android.widget.Button)findViewById(R.id.update_button_cancel_v2);
            buttonCancel.setVisibility(View.VISIBLE);
            buttonCancel.setText(buttonCancelText);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores clicks while an exit animation is running.
                    if (!dialogTouchEnable) {
                        return;
                    }
                    dismiss();
                    if (onCancelButtonClickListener != null) {
                        onCancelButtonClickListener.onClick(v);
                    }
                }
            });
        }

        imageViewCancel = (ImageView)findViewById(R.id.update_imageview_cancel_v2);
        imageViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!dialogTouchEnable) {
                    return;
                }
                dismiss();
                if (onCancelButtonClickListener != null) {
                    onCancelButtonClickListener.onClick(v);
                }
            }
        });

        if (buttonAcceptText != null) {
            buttonAccept = (android.widget.Button)findViewById(R.id.update_button_accept_v2);
            buttonAccept.setVisibility(View.VISIBLE);
            buttonAccept.setText(buttonAcceptText);
            // With both buttons shown, accept gets a 5-pixel left margin to separate it from
            // cancel.
            if (buttonCancel != null) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)buttonAccept.getLayoutParams();
                layoutParams.setMargins(5, 0, 0, 0);
                buttonAccept.setLayoutParams(layoutParams);
            }
            buttonAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!dialogTouchEnable) {
                        return;
                    }
                    // For this one label the dialog stays open and only the accept listener runs;
                    // any other label dismisses first.
                    if (!buttonAcceptText.equals("立即安装")) {
                        dismiss();
                    }
                    if (onAcceptButtonClickListener != null) {
                        onAcceptButtonClickListener.onClick(v);
                    }
                }
            });
        }
    }

    public void show() {
        try {
            Log.e("UIConfirmImpl", "dialog show");
            // On the first call super.show runs onCreate, so view and backView exist before the
            // animations start.
            super.show();
            //进入动画
            view.startAnimation(AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.dialog_main_show_amination));
            backView.startAnimation(AnimationUtils.loadAnimation(context.getApplicationContext(),R.anim.dialog_root_show_amin));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public void dismiss() {
        try {
            // Blocks button clicks and outside touches until the exit animation finishes or setup
            // fails.
            dialogTouchEnable = false;
            //退出动画
            Animation alphaAnimation = AnimationUtils.loadAnimation(context.getApplicationContext(),R.anim.dialog_main_hide_amination);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Posted so the real dismiss runs on the view's message queue after the
                    // animation callback returns.
                    view.post(new Runnable() {
                        public void run() {
                            // Skips the real dismiss when the dialog is already hidden or the
                            // activity is finishing or destroyed.
                            if (isShowing() && ! isActivityFinish()) {
                                UpdateDialogV2.super.dismiss();
                            }
                            // Reset in every case so that a dialog shown again accepts input.
                            dialogTouchEnable = true;
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            Animation rootAlphaAnimation = AnimationUtils.loadAnimation(context.getApplicationContext(),R.anim.dialog_root_hide_amin);

            view.startAnimation(alphaAnimation);
            backView.startAnimation(rootAlphaAnimation);
        } catch (Throwable throwable) {
            // Restores input if the animations could not start; the real dismiss is not called, so
            // the dialog stays shown.
            dialogTouchEnable = true;
            throwable.printStackTrace();
        }
    }

    private boolean isActivityFinish() {
        // isDestroyed exists only from API 17, so older versions check isFinishing alone. Both
        // branches cast the constructor's context to Activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return ((Activity)context).isDestroyed() || ((Activity)context).isFinishing();
        }
        return ((Activity)context).isFinishing();
    }

    public void onBackPressed() {
        super.onBackPressed();
        if (onCancelButtonClickListener != null) {
            // Runs after super.onBackPressed and passes null as the clicked view.
            onCancelButtonClickListener.onClick(null);
        }
    }

    /**
     * Takes effect only if called before the first show, because onCreate reads the text when it
     * builds the button.
     */
    public void addCancelButton(String text, View.OnClickListener listener) {
        this.buttonCancelText = text;
        this.onCancelButtonClickListener = listener;
    }

    public void addAcceptButton(String text, View.OnClickListener listener) {
        this.buttonAcceptText = text;
        this.onAcceptButtonClickListener = listener;
    }

    /**
     * Writes to messageTextView, which onCreate assigns, so it works only after onCreate.
     */
    public void setMessage(String message) {
        this.message = message;
        messageTextView.setText(message);
    }

    public void setTitle(String title) {
        this.title = title;
        // A null title hides the title view, and a non-null one shows it again.
        if (title == null) {
            titleTextView.setVisibility(View.GONE);
        } else {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(title);
        }
    }

    public void setHeaderImg(int imageId) {
        // Before onCreate only the id is stored, and onCreate applies it.
        if (headerImageView != null) {
            headerImageView.setImageResource(imageId);
        }
        headerImageId = imageId;
    }

}
