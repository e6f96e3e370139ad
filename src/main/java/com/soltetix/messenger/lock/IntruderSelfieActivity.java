/*
 * Shows, in a zoomable image view, the picture whose Uri arrives as the launching intent's data,
 * loading it with Glide. A load listener reacts to the outcome: on success it posts an
 * ImageZoomRunnable to the view, on failure it shows a fallback drawable at zoom 1. The toolbar
 * becomes the action bar with up navigation, and back presses go through exitLock.
 */
package com.soltetix.messenger.lock;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import base.BaseActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.soltetix.messaging.R;
import com.ortiz.touch.TouchImageView;

import ui.ImageZoomRunnable;

public final class IntruderSelfieActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intruder_selfie);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        Uri data = getIntent().getData();
        // Without a data Uri no load is started.
        if (data != null) {
            // Sets the model to load directly
            RequestBuilder<Drawable> request = Glide.with(this).load(data);
            request.listener(new RequestListener<Drawable>() {
                // Returning false lets Glide still set the drawable on the view after this call,
                // so the posted runnable runs once the image is in place.
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    ((TouchImageView) IntruderSelfieActivity.this.findViewById(R.id.image_detail)).post(new ImageZoomRunnable(IntruderSelfieActivity.this));
                    return false;
                }

                // Zoom is reset to 1 so the fallback drawable is not shown at an earlier zoom
                // level.
                @Override
                public boolean onLoadFailed(GlideException glideException, Object model, Target<Drawable> target, boolean isFirstResource) {
                    ((TouchImageView) IntruderSelfieActivity.this.findViewById(R.id.image_detail)).setImageResource(R.drawable.ic_image_circle);
                    ((TouchImageView) IntruderSelfieActivity.this.findViewById(R.id.image_detail)).setZoom(1.0f);
                    // Handled: otherwise Glide clears the placeholder with its (missing) error image
                    return true;
                }
            });
            // The listener must be attached before into(), which starts the load.
            request.into((TouchImageView) findViewById(R.id.image_detail));
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation calls exitLock from BaseActivity in place of the default handling.
        exitLock();
    }
}
