/*
 * Shows every saved photo and video in a grid of square cells and hands a tapped cell's position
 * to PhotoViewActivity. The adapter keeps no copy of its own: each call reads the shared
 * FileManager list again, so that list's size and order decide what every cell shows. The position
 * travels in the intent's "pos" extra, and PhotoViewActivity looks it up in the same list, so the
 * list must keep its order between the tap and the lookup.
 */
package com.dornenex.nvcamphotoandvideo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dornenex.nvcamphotoandvideo.utils.FileManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * The saved photos and videos, newest first. A tap opens the item in PhotoViewActivity.
 */
public class GalleryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        GridView gridGallery = (GridView) findViewById(R.id.gridGallery);
        gridGallery.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return FileManager.getInstance().getFilesCount();
            }

            @Override
            public File getItem(int position) {
                return FileManager.getInstance().getFiles().get(position);
            }

            @Override
            public long getItemId(int position) {
                // Positions double as ids, since the items carry no other key.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell already has its size; only a new one is sized, to a third of the
                // display width, e.g. 360 px on a 1080 px screen.
                ImageView imageView = (ImageView) convertView;
                if (imageView == null) {
                    imageView = new ImageView(GalleryActivity.this);
                    int size = getResources().getDisplayMetrics().widthPixels / 3;
                    imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
                }
                // A video shows the video sign in place of a thumbnail.
                File file = getItem(position);
                ImageLoader.getInstance().displayImage(file.getName().endsWith(".mp4")
                        ? "drawable://" + R.drawable.btn_video : "file://" + file.getAbsolutePath(), imageView);
                return imageView;
            }
        });
        gridGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(GalleryActivity.this, PhotoViewActivity.class);
                intent.putExtra("pos", position);
                startActivity(intent);
            }
        });
    }
}
