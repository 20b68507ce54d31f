/*
 * Hosts a full-screen web page in an MPAWebView: it reads a URL and an optional JSON page setup
 * from the launching Intent, shapes a header bar or a floating back button from that setup, loads
 * the URL and then reacts to page callbacks and local broadcasts. initData must run before
 * initView, because initView and initTitle read the fields that initData fills. rightView and
 * title are found by initTitle or by the hidden-header branch, and are later changed by the
 * broadcast receiver, onDefineButton and onTitleChanged. The receiver is registered in create only
 * when a URL was passed, and unregistered in destroy. Header taps either run page JavaScript
 * stored in a view tag or close the screen.
 */
package com.cymelin.cymelin_plugin.webview.mpa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cymelin.cymelin_plugin.R;
import com.cymelin.cymelin_plugin.webview.utils.CalendarUtil;
import com.cymelin.cymelin_plugin.webview.utils.CheckNet;
import com.cymelin.cymelin_plugin.webview.utils.Util;
import com.cymelin.cymelin_plugin.webview.utils.UtilLog;
import com.cymelin.cymelin_plugin.webview.utils.UtilToast;
import com.taobao.LangUtils;
import com.taobao.SharedPrefsUtil;
import com.zhy.autolayout.AutoRelativeLayout;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 万能容器
 *
 */
public class HPWebViewController extends AbstractWebViewContainer implements View.OnClickListener, MPAWebViewDelegate {

    /**
     * Request code sent with the calendar permission request, made when the page turns the sync
     * switch on without the permission granted.
     */
    private static final int CALENDAR_PERMISSIONS_CODE = 1000;

    private MPAWebView mWebView;
    private String mUrl = null;
    private String mTitle;
    private AutoRelativeLayout slideTitleLayout = null;
    private AutoRelativeLayout netLayout;
    /**
     * Stays true unless initData finds setup data other than empty or "{}"; while true, initView
     * builds a default header with no WebTitleData.
     */
    private boolean isNormal = true;
    private TextView rightView, title;
    private WebTitleData titleData;
    /**
     * Read only when the header is hidden: any nonzero value shows the round back button, and 0
     * leaves it unshown.
     */
    private int backBtn = 1;
    /**
     * A value of 1 hides the header; any other value, including the default 0, shows it.
     */
    private int hidden = 0;
    private int slideHidden = 0;
    /**
     * Any nonzero value makes the WebView background transparent, hides the round back button and
     * closes the screen with no exit animation.
     */
    private double translucent = 0;
    private int pullToRefresh = 0;
    /**
     * Passed to initTitle as the line flag; 1 turns the header background white.
     */
    private int navlineHidden = 0;

    @Override
    protected WebView mWebView() {
        return mWebView;
    }

    @Override
    protected void create(Bundle savedInstanceState) {
        //获取上个页面传递过来的URL和containerData(界面数据)
        Intent intent = getIntent();
        // Without a URL the screen shows a toast and finishes before any layout is set, so no view
        // field is filled.
        mUrl = intent.getStringExtra("url");
        String containerData = intent.getStringExtra("containerData");

        if (mUrl != null) {
            // 初始话传过来的数据
            initData(containerData);
            // 初始化界面
            setContentView(R.layout.activity_hpwebviewcontroller);
            // 初始化页面控件
            initView();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(MPAModel.DATACHANGE_MSG);
            // Listens for MPAModel.notify broadcasts, which can rename the right button or change
            // the calendar sync switch while the page is open.
            LocalBroadcastManager.getInstance(this).registerReceiver(webViewCloseBR, intentFilter);
        } else {
            UtilLog.debugLog(getClass(), "mUrl == null");
            UtilToast.showToast(this, "页面打开失败!");
            finish();
        }
    }

    /**
     * 初始话传过来的数据
     *
     * @param containerData 数据
     */

    private void initData(String containerData) {
        try {
            UtilLog.debugLog("HPWebViewController", "mUrl--->" + mUrl + "\ncontainerData--->" + containerData);
            // Empty data and the literal "{}" both leave every default in place and keep the
            // default header.
            if (!TextUtils.isEmpty(containerData) && !containerData.equals("{}")) {
                isNormal = false;
                JSONObject jsonObject = new JSONObject(containerData);
                // optString turns a nested object into its JSON text, which is then parsed again;
                // e.g. {"navigation":{"hidden":1},"backBtn":0} gives hidden 1, backBtn 0 and
                // isNormal false.
                String navigationdata = jsonObject.optString("navigation");
                if (!TextUtils.isEmpty(navigationdata)) {
                    JSONObject navigationObject = new JSONObject(navigationdata);
                    hidden = navigationObject.optInt("hidden");
                    slideHidden = navigationObject.optInt("slideHidden");
                    navlineHidden = navigationObject.optInt("navlineHidden");
                    titleData = new WebTitleData(navigationdata);
                }
                String pageFunction = jsonObject.optString("pageFunction");
                if (!TextUtils.isEmpty(pageFunction)) {
                    JSONObject pageFunctionObject = new JSONObject(pageFunction);
                    // Missing translucent stays 0, which keeps the normal opaque page and exit
                    // animation.
                    translucent = pageFunctionObject.optDouble("translucent", 0);
                    pullToRefresh = pageFunctionObject.optInt("pullToRefresh");
                }
                // The default 1 keeps the round back button when the key is absent.
                backBtn = jsonObject.optInt("backBtn", 1);
            }
            UtilLog.debugLog("json", "containerData---->" + containerData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化页面控件
     */
    private void initView() {
        //通用头
        slideTitleLayout = (AutoRelativeLayout) findViewById(R.id.id_webview_title_layout);
        //绑定WebView
        final PtrClassicFrameLayout mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_web_view_frame);
        final PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(this);
        mPtrFrame.addPtrUIHandler(header);
        mPtrFrame.setHeaderView(header);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        // checkCanDoRefresh always answers false, so the pull gesture never starts a refresh
        // itself; a refresh that does begin reloads mUrl and ends in mpaPageFinished.
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return false;
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                mWebView.loadUrl(mUrl);
            }
        });

        mWebView = (MPAWebView) findViewById(R.id.id_webview);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalFadingEdgeEnabled(false);
        mWebView.setVerticalFadingEdgeEnabled(false);
        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mWebView.setMpaWebViewChromeClient(new MPAWebViewChromeClient(this, null));
        //判断传递过来的数据，并初始话通用头
        if (!isNormal) {
            // Any value other than 1 shows the header, built from titleData.
            if (hidden != 1) {
                initTitle(slideTitleLayout, titleData, navlineHidden);
            } else {
                slideTitleLayout.setVisibility(View.GONE);
                // the page may still define or change the right button, inside the hidden header
                rightView = (TextView) slideTitleLayout.findViewById(R.id.id_right_mybutton);
                ImageView backView = (ImageView) findViewById(R.id.id_circular_back);
                // This check comes before the translucent check, so a translucent page hides the
                // button even when backBtn asks for it.
                if (backBtn != 0) {
                    backView.setVisibility(View.VISIBLE);
                    backView.setOnClickListener(this);
                }
                if (translucent != 0) {
                    backView.setVisibility(View.GONE);
                    mWebView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        } else {
            // No setup data: the header gets its default look, with a blank right button and a
            // left button that closes the screen.
            initTitle(slideTitleLayout, null, navlineHidden);
        }
        //加载地址
        mWebView.loadUrl(mUrl);
        // The delegate receives the page's title, button, close and jump callbacks handled below.
        mWebView.setDelegate(this);
        mWebView.getMpaWebViewClient().setMpaWebViewClientInterface(new MPAWebViewClient.MPAWebViewClientInterface() {
            @Override
            public void mpaPageFinished() {
                // Ends the refresh spinner of the pull frame once the page finishes loading.
                mPtrFrame.refreshComplete();
            }
        });
        //绑定没有网络界面
        netLayout = (AutoRelativeLayout) findViewById(R.id.network_mask);
        // The no-network mask retries mUrl on a tap, but only once a network is available again;
        // otherwise it stays up and shows a toast.
        netLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CheckNet.netAvailable(HPWebViewController.this)) {
                    mWebView.loadUrl(mUrl);
                    netLayout.setVisibility(View.GONE);
                } else {
                    UtilToast.showToast(HPWebViewController.this, "当前网络不可用,请检查网络后重试!");
                }
            }
        });
    }

    /**
     * 初始话通用头
     *
     * @param view 通用头控件
     * @param data 数据
     * @param line 下划线隐藏
     */
    private void initTitle(View view, WebTitleData data, int line) {
        if (data != null) {
            String navigaition_bg_image = data.getNavigaition_bg_image();//背景图
            String navigaition_bg_color = data.getNavigaition_bg_color();//背景色
            // A background image wins over a background colour; the colour is used only when the
            // image name is null or empty.
            if (navigaition_bg_image != null && !navigaition_bg_image.equals("")) {
                InputStream inputStream = Util.getDrawableInputStream(this, navigaition_bg_image);
                if (inputStream != null) {
                    view.setBackground(Util.InputStream2Drawable(inputStream));
                }
            } else if (navigaition_bg_color != null && !navigaition_bg_color.equals("")) {
                view.setBackgroundColor(Color.parseColor(navigaition_bg_color));
            }

            String navigation_title_text = data.getNavigation_title_text();//标题
            title = (TextView) view.findViewById(R.id.id_title);
            if (navigation_title_text != null && !navigation_title_text.equals("")) {
                title.setText(navigation_title_text);
            }
            final String navigation_title_textColor = data.getNavigation_title_textColor();//标题颜色
            if (navigation_title_textColor != null && !navigation_title_textColor.equals("")) {
                title.setTextColor(Color.parseColor(navigation_title_textColor));
            }
            // A title already reported by the page replaces the configured title text.
            if (mTitle != null) {
                title.setText(mTitle);
            }
            String navigation_btn_right_image = data.getNavigation_btn_right_image();
            UtilLog.debugLog("navigation_btn_right_image", "navigation_btn_right_image--->" + navigation_btn_right_image);
            String navigation_btn_right_text = data.getNavigation_btn_right_text();
            rightView = (TextView) view.findViewById(R.id.id_right_mybutton);
            if (navigation_btn_right_text != null && !navigation_btn_right_text.equals("")) {
                rightView.setText(navigation_btn_right_text);
                String navigation_btn_right_textColor = data.getNavigation_btn_right_textColor();
                if (navigation_btn_right_textColor != null && !navigation_btn_right_textColor.equals("")) {
                    rightView.setTextColor(Color.parseColor(navigation_btn_right_textColor));
                }
            }
            // The stored action is JavaScript; onClick runs it in the page when the right button
            // is tapped.
            if (data.getNavigation_btn_right_action() != null) {
                rightView.setTag(data.getNavigation_btn_right_action());
            }
            rightView.setOnClickListener(this);

            ImageView imgView = (ImageView) view.findViewById(R.id.id_left_mybutton);
            // With no left action the tag stays null, and a tap on the left button closes the
            // screen instead.
            if (data.getNavigation_btn_left_action() != null) {
                imgView.setTag(data.getNavigation_btn_left_action());
            }
            imgView.setOnClickListener(this);
        } else {
            ImageView imgView = (ImageView) view.findViewById(R.id.id_left_mybutton);
            imgView.setOnClickListener(this);
            rightView = (TextView) view.findViewById(R.id.id_right_mybutton);
            rightView.setOnClickListener(this);
            // The default right button has no text and no tag, so tapping it does nothing.
            rightView.setText("");
            title = (TextView) view.findViewById(R.id.id_title);
            if (mTitle != null) {
                title.setText(mTitle);
            }
        }
        // Runs after the background was chosen, so a flag of 1 replaces any image or colour with
        // white.
        if (line == 1) {
            view.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * 关闭当前页面
     */

    private void onFinish() {
        // Translucent pages pass 0 to overridePendingTransition so that no exit animation plays.
        if (translucent != 0) {
            finish();
            overridePendingTransition(0, 0);
        } else {
            finish();
        }
    }

    /**
     * 通过广播接收回传数据
     */
    private BroadcastReceiver webViewCloseBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The data extra has the shape built by MPAModel.notify, e.g.
            // {"value":"on","key":"switchChange"}; a missing key or value throws JSONException,
            // which is caught and logged.
            if (MPAModel.DATACHANGE_MSG.equals(action)) {
                String data = intent.getStringExtra("data");
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String key = jsonObject.getString("key");
                    if (key.equals("rightBtnChange")) {
                        String value = jsonObject.getString("value");
                        UtilLog.debugLog(MPAModel.DATACHANGE_MSG, "key--->" + key + " value--->" + value);
                        // rightBtnChange only replaces the text; the tag, and so the tap action,
                        // stays as it was.
                        rightView.setText(value);
                    }else if (key.equals("switchChange")){
                        String value = jsonObject.getString("value");
                        UtilLog.debugLog("king  DATACHANGE", "key--->" + key + " value--->" + value);
                        // Turning the switch on is saved only when calendar permission is already
                        // granted; otherwise only the request is made and nothing is saved.
                        if (value.equals("on")){
                            //开启权限
                            if (CalendarUtil.hasPermission(context)) {
                                SharedPrefsUtil.putValue(context,"calendar_sync_switch","switch",value);
                                MPAModel.getInstance().setVariable("calendar_sync_switch",value);
                            } else {
                                ActivityCompat.requestPermissions(HPWebViewController.this, CalendarUtil.PERMISSIONS, CALENDAR_PERMISSIONS_CODE);
                            }
                        }else {
                            // Any value other than "on" is saved to preferences and to the model
                            // at once, without a permission check.
                            SharedPrefsUtil.putValue(context,"calendar_sync_switch","switch",value);
                            MPAModel.getInstance().setVariable("calendar_sync_switch",value);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key never closes the screen directly: it closes only when confirmExit runs
            // the Runnable, which sets RESULT_OK with an empty Intent. Once mWebView is null, the
            // back key does nothing.
            if (mWebView != null) {
                mWebView.confirmExit(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK, new Intent());
                        onFinish();
                    }
                });
            }
            // Returning false without calling super skips the default back handling.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void resume() {
        // Checked again on each resume, so the mask appears or goes away to match the current
        // network state.
        if (CheckNet.netAvailable(HPWebViewController.this)) {
            netLayout.setVisibility(View.GONE);
        } else {
            netLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Clearing the field makes later back-key presses skip confirmExit.
        mWebView = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(webViewCloseBR);
    }

    @Override
    protected void stop() {
    }

    @Override
    protected void pause() {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The round back button always closes the screen; the header buttons run their tag as
        // JavaScript when one is set.
        if (id == R.id.id_circular_back) {
            onFinish();
        } else if (id == R.id.id_right_mybutton) {
            if (v.getTag() != null) {
                mWebView.evaluateJavascript(v.getTag().toString(), null);
            }
        } else if (id == R.id.id_left_mybutton) {
            if (v.getTag() != null) {
                mWebView.evaluateJavascript(v.getTag().toString(), null);
            } else {
                onFinish();
            }
        }
    }

    @Override
    public void willClose() {
        if (mWebView != null) {
            // Every child of the WebView's parent is removed, not only the WebView, before the
            // WebView is destroyed.
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
            mWebView.destroy();
            // Nulling the field makes onKeyDown skip confirmExit for the rest of the screen's
            // life.
            mWebView = null;
        }
        onFinish();
    }

    @Override
    public void onTitleChanged(final String newTitle) {
        UtilLog.debugLog("onTitleChanged", "newTitle---->" + newTitle);
        // Kept so that a later initTitle call shows this title too; when the header was hidden,
        // title is null and only the field is set.
        mTitle = newTitle;
        if (title != null) {
            title.setText(newTitle);
        }
    }

    @Override
    public void onDefineButton(String position, final String label, final String script) {
        // Posting to the WebView's queue makes the view changes run on the UI thread.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                rightView.setVisibility(View.VISIBLE);

                String title = "";
                String color = "#000000";
                try {
                    // Label is JSON such as {"title":"Save","color":"#FF0000"}; if color is
                    // missing, the title read so far is kept and the colour stays black, and if
                    // title is missing, both keep their defaults.
                    final JSONObject jo = new JSONObject(label);
                    title = jo.getString("title");
                    color = jo.getString("color");
                } catch (JSONException e) {
                    LangUtils.reportError("bad label: " + label, e);
                }
                // The script becomes the tag that onClick runs in the page when the right button
                // is tapped.
                rightView.setTag(script);
                rightView.setText(title);
                try {
                    rightView.setTextColor(Color.parseColor(color));
                } catch (IllegalArgumentException e) {
                    // a colour that can't be read leaves the text colour as it was
                    LangUtils.reportError("bad color: " + color, e);
                }
            }
        });
    }

    @Override
    public void onPageJump() {
        // Unlike onFinish, this skips the translucent check, so the exit animation always plays.
        finish();
    }
}
