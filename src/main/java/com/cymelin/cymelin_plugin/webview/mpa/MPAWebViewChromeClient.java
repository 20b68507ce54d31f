/*
 * Handles an MPAWebView's script dialogs and page events on the native side. Alert text becomes a
 * toast, confirm becomes one of two dialog styles, one tagged prompt opens a bottom input view,
 * console messages go to logcat, and page titles go to the view's delegate. Each dialog handler
 * returns true and settles its result itself, at once or from a button, so page script waiting on
 * the dialog is released. Dialogs need an Activity, taken from the inherited mActivity or, when
 * that is null, from the one passed to the constructor.
 */
package com.cymelin.cymelin_plugin.webview.mpa;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymelin.cymelin_plugin.R;
import com.cymelin.cymelin_plugin.webview.utils.UtilToast;
import com.cymelin.cymelin_plugin.webview.view.BottomDialogView;
import com.cymelin.cymelin_plugin.webview.view.CustomDialog;
import com.cymelin.cymelin_plugin.webview.view.SmallBellDialog;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MPAWebViewChromeClient extends AbstractWebViewContainer.AbstractWebChromeClient {

    /**
     * Fallback Activity for dialogs when the inherited mActivity is null.
     */
    private Activity mPatchActivity;

    public MPAWebViewChromeClient(AbstractWebViewContainer container, Activity activity) {
        super(container);
        mPatchActivity = activity;

    }

    @Override
    public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
        try {
            // The alert text is expected as JSON with message and duration and an optional center,
            // such as {"message":"Saved","duration":0,"center":true}; duration goes to the toast
            // as-is. Text that is not such JSON, or lacks message or duration, is shown raw
            // through UtilToast.
            JSONObject jsonObject = new JSONObject(message);
            String msg = jsonObject.getString("message");
            int duration = (int)jsonObject.getLong("duration");
            Boolean showInCenter = false;
            if (jsonObject.has("center")) {
                showInCenter = jsonObject.getBoolean("center");
            }

            // A center of true uses the custom toast layout; otherwise a standard toast is shown,
            // also centred.
            if (showInCenter) {
                showToast(webView.getContext(), msg, duration);
            } else {
                Toast toast = Toast.makeText(webView.getContext(), msg, duration);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            UtilToast.showToast(webView.getContext(), message);
        }
        Log.d("MPAWebViewChromeClient", "message--->" + message);
        // Confirming releases the page's alert call whichever toast path ran.
        result.confirm();
        return true;
    }

    /**
     * context is cast to Activity to find the layout root, so it must be an Activity context. The
     * view is inflated from R.layout.custom_toast with the message placed in its text view.
     */
    public static void showToast(Context context, String message, int duration) {
        View toastRoot = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_toast, (ViewGroup) ((Activity) context).findViewById(R.id.custom_toast_layout));
        TextView tv = (TextView) toastRoot.findViewById(R.id.text);
        tv.setText(message);
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(duration);
        toast.setView(toastRoot);
        toast.show();
    }

    private static Object getValue(Object target, String key) {
        if(target instanceof Map) {
            return ((Map)target).get(key);
        }

        // try getter
        try {
            Method m = target.getClass().getMethod("get" + StringUtils.capitalize(key));
            return m.invoke(target);
        } catch (NoSuchMethodException e) {
        } catch (Exception e) {
            return null;
        }

        // try boolean getter
        try {
            Method m = target.getClass().getMethod("is" + StringUtils.capitalize(key));
            return m.invoke(target);
        } catch (NoSuchMethodException e) {
        } catch (Exception e) {
        }
        return null;
    }

    private static Object removeValue(Object target, String key) {
        if(target instanceof Map) {
            return ((Map)target).remove(key);
        }
        try {
            Method m = target.getClass().getMethod("set" + StringUtils.capitalize(key));
            return m.invoke(target, new Object[]{null});
        } catch (Exception e) {
        }
        return null;
    }

    private static Object setValue(Object target, String key, Object value) {
        if(target instanceof Map) {
            return ((Map)target).put(key, value);
        } else {
            try {
                Method m = target.getClass().getMethod("set" + StringUtils.capitalize(key));
                return m.invoke(target, value);
            } catch (Exception e) {
            }
        }
        return null;
    }

    private static String toJs(Object value) {
        if(value instanceof JSONObject) {
            return value.toString();
        }
        return "\"" + value + "\"";
    }
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Warnings go to warn and plain log messages to info; all other levels go to debug.
        // Returning true marks the message as handled.
        switch (consoleMessage.messageLevel()) {
            case DEBUG:
                Log.d(this.getClass().getSimpleName(), consoleMessage.message());
                break;
            case ERROR:
                Log.d(this.getClass().getSimpleName(), consoleMessage.message());
                break;
            case WARNING:
                Log.w(this.getClass().getSimpleName(), consoleMessage.message());
                break;
            case LOG:
                Log.i(this.getClass().getSimpleName(), consoleMessage.message());
                break;
            default:
                Log.d(this.getClass().getSimpleName(), consoleMessage.message());
                break;
        }

        return true;
    }

    @Override
    public boolean onJsConfirm(WebView webView, String url, String message, final JsResult result) {
        // The button labels start with built-in defaults and are overridden by the JSON fields
        // cancel and ok. If the text is not JSON, it is shown as-is with the default labels and a
        // null icon. If message is missing, the labels already read are kept and the raw text is
        // shown. When icon is absent, optString gives an empty string, which selects CustomDialog.
        String icon = null;
        String cancel = "取消";
        String ok = "确定";

        try {
            JSONObject jsonObject = new JSONObject(message);
            cancel = jsonObject.optString("cancel", cancel);
            ok = jsonObject.optString("ok", ok);
            message = jsonObject.getString("message");
            icon = jsonObject.optString("icon");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // fix NPE of mActivity
        if (null == mActivity && null == mPatchActivity) {
            result.cancel();
            return  true;
        }

        // An icon of ring picks SmallBellDialog and any other value picks CustomDialog. In both,
        // OK confirms the result and cancel cancels it, each then dismissing the dialog.
        if (null != icon && icon.equals("ring")) {
            SmallBellDialog.Builder builder;
            if (null != mActivity) {
                builder = new SmallBellDialog.Builder(mActivity);
            } else {
                builder = new SmallBellDialog.Builder(mPatchActivity);
            }
            builder.setMessage(message);
            builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else {
            CustomDialog.Builder builder;
            if (null != mActivity) {
                builder = new CustomDialog.Builder(mActivity);
            } else {
                builder = new CustomDialog.Builder(mPatchActivity);
            }
            builder.setMessage(message);
            builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
        // Only the prompt text $smg$ opens the bottom input view; any other prompt is cancelled,
        // so window.prompt returns null.
        if ("$smg$".equals(message)){
            new BottomDialogView(mActivity != null ? mActivity : mPatchActivity,false) {
                @Override
                public void cancelBtn() {
                    // The cancel button confirms with an empty string rather than cancelling, so
                    // page script gets an empty string, not null.
                    result.confirm("");
                }

                @Override
                public void confirmBtn(String data) {
                    // The entered text is padded with one space on each side and quoted as a JSON
                    // string, so hi gives {"c":" hi "}.
                    result.confirm("{\"c\":" + JSONObject.quote(" " + data + " ") + "}");
                }
            }.show();
        } else {
            result.cancel();
        }
        return true;
    }

    @Override
    public void onReceivedTitle(WebView webView, final String title) {
        super.onReceivedTitle(webView, title);
        // Casts to MPAWebView, so this client works only on MPAWebView instances.
        MPAWebView mpaWebView = (MPAWebView)webView;
        if(null != mpaWebView.delegate) {
            final MPAWebViewDelegate delegate = mpaWebView.delegate;

            if (null != title && null != delegate && !title.startsWith("http") && !webView.getUrl().contains(title)) {
                delegate.onTitleChanged(title);
            }
        }
    }

}
