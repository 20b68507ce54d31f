/*
 * Shows a PDF, fetched from the URL given in the launch intent, as swipeable pages with a "page of
 * total" indicator. create maps the URL to a file in the app's files directory. If a cached copy's
 * MD5 matches the hash stored in preferences, it opens that copy at once. Otherwise it starts a
 * download, whose outcome reaches MyHandler as message 1 (done) or 4 (failed). Opening builds a
 * PdfRenderer over a read-only descriptor and hands it to a PdfViewAdapter for the ViewPager.
 * Rotations and page swipes post delayed messages 3 and 2 so the adapter resets zoom, and destroy
 * releases adapter, renderer and descriptor in that order.
 */
package com.cymelin.cymelin_plugin.webview.mpa;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cymelin.cymelin_plugin.R;
import com.cymelin.cymelin_plugin.webview.utils.Util;
import com.cymelin.cymelin_plugin.webview.utils.UtilToast;
import com.cymelin.cymelin_plugin.webview.view.PdfViewAdapter;
import com.taobao.Env;
import com.taobao.SharedPrefsUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

// pdf打开的容器
public class PdfActivity extends BaseActivity {

    private ViewPager viewPager;
    /**
     * Read-only descriptor of the cached PDF; mPdfRenderer reads from it, so it stays open until
     * closeRenderer closes it last.
     */
    private ParcelFileDescriptor mFileDescriptor;

    private PdfRenderer mPdfRenderer;
    private PdfViewAdapter pdfViewAdapter;
    private String url;

    private TextView indicator;

    private MyHandler myHandler;

    private OrientationEventListener mOrientationListener;
    /**
     * Last orientation requested by the listener; comparing against it makes
     * setRequestedOrientation and the zoom-reset message fire once per band change, not on every
     * sensor event.
     */
    private int current_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    /**
     * Index of the page shown before the latest swipe, sent as arg1 of message 2 so that page's
     * zoom is reset.
     */
    private int current_position = 0;

    @Override
    protected void create(Bundle savedInstanceState) {
        setContentView(R.layout.activity_pdf);

        // 获取启动页面的Intent
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("url");
            // Without a url there is nothing to fetch, so the screen closes straight away with a
            // toast.
            if (url == null) {
                UtilToast.showToast(this, "该课件无法打开!");
                finish();
                return;
            }
        }

        // 初始化异步处理类
        myHandler = new MyHandler(this);

        // 初始化顶部的返回按钮，点击返回按钮
        findViewById(R.id.id_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Angles run 0 to 359 degrees and fall into three bands that choose an orientation. The
        // gaps 31-79 and 310-329 change nothing, so small wobbles near a boundary do not flip the
        // screen. For example, 270 lies in 230-309 and requests landscape, while -1 (device lying
        // flat) matches no band.
        mOrientationListener = new OrientationEventListener(this) {

            @Override
            public void onOrientationChanged(int rotation) {
                if ((rotation >= 0 && rotation <= 30) || (rotation >= 330)) {
                    if (current_orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 切换到竖屏
                        current_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        // Message 3 makes MyHandler reset the zoom of every page after 300 ms.
                        myHandler.sendEmptyMessageDelayed(3, 300);
                    }
                } else if (rotation >= 230 && rotation < 310) { // 判断逆时针翻转
                    if (current_orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 切换到横屏
                        current_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        myHandler.sendEmptyMessageDelayed(3, 300);
                    }
                } else if (rotation >= 80 && rotation < 230) {
                    if (current_orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                        // The band 80-229 hands orientation back to the sensor instead of forcing
                        // one.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); // 切换到跟随传感器方向
                        current_orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                        myHandler.sendEmptyMessageDelayed(3, 300);
                    }
                }
            }
        };

        // 获得组件
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        indicator = (TextView) findViewById(R.id.indicator);

        // The cache file is named after the last segment of the URL path, e.g. path
        // /docs/unit1.pdf gives filesDir/unit1.pdf, so two URLs ending in the same name share one
        // file.
        String pdf = Uri.parse(url).getPath();
        String savePath = Env.I().getApplication().getFilesDir().getAbsolutePath() + "/"
                + pdf.substring(pdf.lastIndexOf("/") + 1);
        final File pdfFile = new File(savePath);
        if (!pdfFile.exists()) {
            // The download's result comes back through myHandler, whose handler reads the save
            // path from msg.obj.
            Util.downloadPdf(this, url, savePath, myHandler);
        } else {
            // A cached file is used only when its MD5 equals the hash saved under its path in the
            // PDF_MD5 preferences; any other stored value deletes the file and downloads it again.
            String md5 = Util.getFileMD5(pdfFile);
            String storeMd5 = SharedPrefsUtil.getValue(this, "PDF_MD5", savePath, "");
            if (!storeMd5.equals(md5)) {
                pdfFile.delete();
                Util.downloadPdf(this, url, savePath, myHandler);
            } else {
                try {
                    mFileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    // 这是关键PdfRenderer负责将PDF装载到内存中
                    if (mFileDescriptor != null) {
                        // The renderer reads pages straight from the descriptor, which is why both
                        // stay open for the screen's lifetime.
                        mPdfRenderer = new PdfRenderer(mFileDescriptor);
                    }
                    pdfViewAdapter = new PdfViewAdapter(this, mPdfRenderer.getPageCount(), mPdfRenderer);
                    // 设置viewpage的适配器adapter
                    viewPager.setAdapter(pdfViewAdapter);
                    // The indicator starts at page 1 of getPageCount().
                    indicator.setText(getString(R.string.viewpager_indicator, 1, mPdfRenderer.getPageCount()));
                    indicator.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    e.printStackTrace();
                    pdfFile.delete();
                    UtilToast.showToast(this, "该课件无法打开!");
                    finish();
                }
            }
        }

        // Registered on every path, but page events only arrive once an adapter has been set.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                // The message is built before current_position is overwritten, so arg1 holds the
                // page being left. Moving from index 0 to 1 queues arg1 = 0 for a reset 500 ms
                // later and shows page 2 of the total.
                Message message = new Message();
                message.what = 2;
                message.arg1 = current_position;
                myHandler.sendMessageDelayed(message, 500);
                current_position = position;
                indicator.setText(getString(R.string.viewpager_indicator, position + 1, mPdfRenderer.getPageCount()));
            }
        });
    }

    /**
     * 释放PdfRenderer和ParcelFileDescriptor的关联资源
     *
     * @throws IOException just IO
     */
    private void closeRenderer() throws IOException {
        // Releases in reverse order of creation: the adapter built on the renderer, then the
        // renderer, then the descriptor it reads. A step is skipped when its object was never
        // made, e.g. after a failed download.
        if (pdfViewAdapter != null) {
            pdfViewAdapter.onDestroy();
        }
        if (mPdfRenderer != null) {
            mPdfRenderer.close();
        }
        if (mFileDescriptor != null) {
            mFileDescriptor.close();
        }
    }

    @Override
    protected void resume() {
        // Sensor events are only taken while the screen is in front; pause turns them off again.
        if (mOrientationListener != null) {
            mOrientationListener.enable();
        }
    }

    @Override
    protected void pause() {
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
    }

    @Override
    protected void stop() {

    }

    @Override
    public void destroy() {
        try {
            // A close failure is only logged, so destroy always goes on to drop the listener.
            closeRenderer();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (mOrientationListener != null) {
            mOrientationListener = null;
        }
    }

    /**
     * Handles download results (1, 4) and zoom resets (2, 3). The weak-reference check drops any
     * message that arrives once the activity is gone or finishing, such as a delayed reset after
     * the user pressed back.
     */
    private class MyHandler extends Handler {

        private WeakReference<PdfActivity> mActivity;

        public MyHandler(PdfActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PdfActivity activity = mActivity != null ? mActivity.get() : null;
            if (activity != null && !activity.isFinishing()) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        String savePath = msg.obj.toString();
                        final File pdfFile = new File(savePath);
                        if (pdfFile.exists()) {
                            final String md5 = Util.getFileMD5(pdfFile);
                            String storeMd5 = SharedPrefsUtil.getValue(PdfActivity.this, "PDF_MD5", savePath, "");
                            // After a download, the stored hash is accepted either bare or wrapped
                            // in double quotes, so both forms of the same value match.
                            if (storeMd5.equals(md5) || storeMd5.equals("\"" + md5 + "\"")) {
                                try {
                                    mFileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                                    // 这是关键PdfRenderer负责将PDF装载到内存中
                                    if (mFileDescriptor != null) {
                                        mPdfRenderer = new PdfRenderer(mFileDescriptor);
                                    }
                                    // Same opening steps as the cached path in create.
                                    pdfViewAdapter = new PdfViewAdapter(PdfActivity.this, mPdfRenderer.getPageCount(), mPdfRenderer);
                                    // 设置viewpage的适配器adapter
                                    viewPager.setAdapter(pdfViewAdapter);
                                    indicator.setText(getString(R.string.viewpager_indicator, 1, mPdfRenderer.getPageCount()));
                                    indicator.setVisibility(View.VISIBLE);

                                } catch (IOException e) {
                                    // Unreadable download: the file is removed and the screen
                                    // closes.
                                    Util.reportError(e);
                                    pdfFile.delete();
                                    UtilToast.showToast(PdfActivity.this, "该课件无法打开!");
                                    finish();
                                }
                            } else {
                                // Hash mismatch: the file is discarded so the next open downloads
                                // it again.
                                UtilToast.showToast(PdfActivity.this, "该课件无法打开!");
                                pdfFile.delete();
                                finish();
                            }
                        } else {
                            UtilToast.showToast(PdfActivity.this, "该课件无法打开!");
                            finish();
                        }
                        break;
                    case 4:
                        UtilToast.showToast(PdfActivity.this, "课件下载失败，请重试!");
                        // Any file left at the failed download's path is removed so a later open
                        // does not take it for a cached copy.
                        String filePath = msg.obj.toString();
                        final File file = new File(filePath);
                        if (file.exists()) {
                            file.delete();
                        }
                        finish();
                        break;
                    case 3:
                        // The adapter is still null if the screen turns before the PDF has loaded.
                        if (pdfViewAdapter != null) {
                            pdfViewAdapter.allResetScale();
                        }
                        break;
                    case 2:
                        // arg1 is the page the user swiped away from.
                        int position = msg.arg1;
                        if (pdfViewAdapter != null) {
                            pdfViewAdapter.resetScale(position);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
