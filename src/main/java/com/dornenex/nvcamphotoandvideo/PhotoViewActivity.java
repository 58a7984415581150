/*
 * Looks up the tapped item by index in the shared FileManager list and shows it with the view that
 * suits it: a VideoView for .mp4 files, the ImageLoader image view for the rest.
 */
package com.dornenex.nvcamphotoandvideo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.dornenex.nvcamphotoandvideo.utils.FileManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * Shows the saved item at the "pos" extra: a photo, or a video that plays.
 */
public class PhotoViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);

        // The index must come from the same list order the gallery used.
        File file = FileManager.getInstance().getFiles().get(getIntent().getIntExtra("pos", 0));
        if (file.getName().endsWith(".mp4")) {
            VideoView videoView = (VideoView) findViewById(R.id.videoView);
            // The video view is made visible only for videos; photos go to imgPhoto.
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoPath(file.getAbsolutePath());
            videoView.start();
        } else {
            ImageLoader.getInstance().displayImage("file://" + file.getAbsolutePath(), (ImageView) findViewById(R.id.imgPhoto));
        }
    }
}
