/*
 * A frame layout that inflates mybtn_layout into itself and exposes its image and text views, so
 * one control can show an icon or a text label.
 */
package com.cymelin.cymelin_plugin.webview.mpa;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymelin.cymelin_plugin.R;
import com.zhy.autolayout.AutoFrameLayout;

public class MyButton extends AutoFrameLayout {

    private ImageView imageView;
    private TextView textView;
    /**
     * The last drawable given to setImage; null until then.
     */
    private Drawable mDrawable;

    public ImageView getImageView() {
        return imageView;
    }

    public TextView getTextView() {
        return textView;
    }

    public Drawable getmDrawable() {
        return mDrawable;
    }

    /**
     * Inflates with attachToRoot true, so the layout's views become children of this button before
     * findViewById looks them up.
     */
    public MyButton(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.mybtn_layout, this, true);
        imageView = (ImageView) findViewById(R.id.id_mybtn_image);
        textView = (TextView) findViewById(R.id.id_mybtn_text);
    }

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.mybtn_layout, this, true);
        imageView = (ImageView) findViewById(R.id.id_mybtn_image);
        textView = (TextView) findViewById(R.id.id_mybtn_text);
    }

    /**
     * FIT_CENTER keeps the image's aspect ratio inside the view; this does not make the image
     * visible again after setText hid it.
     */
    public void setImage(Drawable drawable) {
        mDrawable = drawable;
        imageView.setImageDrawable(mDrawable);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Hides the image with GONE, so it takes no space and the button shows text only.
     */
    public void setText(String s) {
        textView.setText(s);
        imageView.setVisibility(GONE);
    }

    /**
     * TextView.setTextSize(float) reads the size as sp.
     */
    public void setTextSize(float s) {
        textView.setTextSize(s);
    }


    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

}
