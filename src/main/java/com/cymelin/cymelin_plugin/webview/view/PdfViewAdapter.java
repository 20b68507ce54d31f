/*
 * Feeds PDF pages to a ViewPager. instantiateItem renders a page into a bitmap as wide as the
 * screen, puts it in an ImageView that zooms with a pinch, and records view and bitmap by
 * position; destroyItem recycles them once the pager drops the page. The two SparseArrays are the
 * state that resetScale, allResetScale and onDestroy walk. The renderer is shared and is locked
 * while a page is open, and closing it is left to the owner.
 */
package com.cymelin.cymelin_plugin.webview.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Pages of a PDF for a ViewPager: each page is rendered into a bitmap shown in an ImageView that
 * can be pinched to zoom; resetScale/allResetScale put pages back to their plain size.
 */
public class PdfViewAdapter extends PagerAdapter {

    private static final String TAG = "PdfViewAdapter";
    /**
     * Upper bound for pinch zoom; the lower bound is 1, the unzoomed page.
     */
    private static final float MAX_SCALE = 4f;
    // Rendered width cap, so a large screen does not ask for a huge bitmap per page.
    private static final int MAX_WIDTH = 2048;

    private final Context context;
    private final int pageCount;
    private final PdfRenderer renderer;
    /**
     * Keyed by page position and holding only the pages the pager has instantiated and not yet
     * destroyed.
     */
    private final SparseArray<ImageView> pageViews = new SparseArray<>();
    private final SparseArray<Bitmap> pageBitmaps = new SparseArray<>();

    public PdfViewAdapter(Context context, int pageCount, PdfRenderer renderer) {
        this.context = context;
        this.pageCount = pageCount;
        this.renderer = renderer;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object handed to the pager is its ImageView itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Rendering runs on the calling thread; on null the view stays empty and no bitmap is
        // recorded, so destroyItem has nothing to recycle.
        Bitmap bitmap = renderPage(position);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            pageBitmaps.put(position, bitmap);
        }
        final ScaleGestureDetector detector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector d) {
                        // The detector's factor is relative to the last event, so it multiplies
                        // the current scale: at 2x a factor of 3 gives 6, clamped to 4.
                        float scale = imageView.getScaleX() * d.getScaleFactor();
                        scale = Math.max(1f, Math.min(MAX_SCALE, scale));
                        // Pivot at the fingers' focus, so the spot under them stays in place while
                        // the page grows.
                        imageView.setPivotX(d.getFocusX());
                        imageView.setPivotY(d.getFocusY());
                        imageView.setScaleX(scale);
                        imageView.setScaleY(scale);
                        return true;
                    }
                });
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pageViews.put(position, imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        // The drawable is cleared before the bitmap is recycled, so the view never draws a
        // recycled bitmap.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        pageViews.remove(position);
        Bitmap bitmap = pageBitmaps.get(position);
        if (bitmap != null) {
            bitmap.recycle();
            pageBitmaps.remove(position);
        }
    }

    /**
     * Renders one page at the screen's width; null when the page cannot be rendered, which leaves
     * it blank.
     */
    private Bitmap renderPage(int position) {
        if (renderer == null) {
            return null;
        }
        try {
            // PdfRenderer allows one open page at a time.
            synchronized (renderer) {
                PdfRenderer.Page page = renderer.openPage(position);
                try {
                    // Floors of 1 keep the height division below from dividing by zero.
                    int pageWidth = Math.max(1, page.getWidth());
                    int pageHeight = Math.max(1, page.getHeight());
                    // Example: a 1080-pixel-wide screen and a 612 by 792 page give a height of
                    // round(1080 * 792 / 612) = 1398; a 2560-pixel screen is capped at 2048.
                    int width = Math.min(MAX_WIDTH, context.getResources().getDisplayMetrics().widthPixels);
                    if (width <= 0) {
                        // With no usable screen width the page renders at its own size.
                        width = pageWidth;
                    }
                    int height = Math.max(1, Math.round((float) width * pageHeight / pageWidth));
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // Pages render onto transparency, so paper white goes under them.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    return bitmap;
                } finally {
                    // Closed even when createBitmap or render throws, so the next openPage is not
                    // refused because a page is still open.
                    page.close();
                }
            }
        } catch (RuntimeException | LinkageError | OutOfMemoryError e) {
            Log.w(TAG, "page " + position + " could not be rendered", e);
            return null;
        }
    }

    public void resetScale(int position) {
        ImageView view = pageViews.get(position);
        if (view != null) {
            view.setScaleX(1f);
            view.setScaleY(1f);
        }
    }

    public void allResetScale() {
        for (int i = 0; i < pageViews.size(); i++) {
            // Walks by keyAt, because the positions held are sparse and not 0..size-1.
            resetScale(pageViews.keyAt(i));
        }
    }

    /**
     * Frees the page views and their bitmaps; the renderer itself is closed by its owner.
     */
    public void onDestroy() {
        // Drawables are cleared before the recycling loop below, for the same reason as in
        // destroyItem.
        for (int i = 0; i < pageViews.size(); i++) {
            pageViews.valueAt(i).setImageDrawable(null);
        }
        pageViews.clear();
        for (int i = 0; i < pageBitmaps.size(); i++) {
            pageBitmaps.valueAt(i).recycle();
        }
        pageBitmaps.clear();
    }
}
