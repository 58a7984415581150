/*
 * Keeps one process-wide, newest-first list of the app's saved files. The list is built from the
 * folder when the singleton is first asked for and rebuilt on demand by initPhotosPaths. Between
 * scans, addPhoto and addVideo keep it current by putting each new file at the front. getFiles
 * hands out the list object itself, so readers see every later change.
 */
package com.dornenex.nvcamphotoandvideo.utils;

import android.os.Environment;

import com.dornenex.nvcamphotoandvideo.NVApplication;
import com.dornenex.nvcamphotoandvideo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The photos (.jpg) and videos (.mp4) the app saved in Pictures/folder_name, newest first.
 */
public class FileManager {
    private static FileManager instance;
    private final List<File> files = new ArrayList<>();

    private FileManager() {
        // Needs NVApplication to exist already, since the folder name comes from its resources.
        initPhotosPaths();
    }

    public static synchronized FileManager getInstance() {
        if (instance == null)
            instance = new FileManager();
        return instance;
    }

    /**
     * Reads the folder again, newest file first.
     */
    public void initPhotosPaths() {
        files.clear();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                NVApplication.getContext().getString(R.string.folder_name));
        File[] saved = folder.listFiles();
        // listFiles gives null when the folder is missing or unreadable; the list then stays
        // empty.
        if (saved == null)
            return;

        for (File file : saved) {
            // The suffix test is case-sensitive, so a name like photo.JPG is left out.
            if (file.getName().endsWith(".jpg") || file.getName().endsWith(".mp4"))
                files.add(file);
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Larger times sort first: a file modified at 2000 against one at 1000 gives
                // Long.compare(1000, 2000) = −1, so it comes before.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
    }

    public void addPhoto(File file) {
        // A photo taken in the same second as the last one has its name, so it replaces it.
        files.remove(file);
        files.add(0, file);
    }

    public void addVideo(File file) {
        addPhoto(file);
    }

    public int getFilesCount() {
        return files.size();
    }

    public List<File> getFiles() {
        return files;
    }

    /**
     * The newest file as a "file://" uri for ImageLoader, or null when there is none.
     */
    public String getNewPhotoUri() {
        if (files.isEmpty())
            return null;
        return "file://" + files.get(0).getAbsolutePath();
    }
}
