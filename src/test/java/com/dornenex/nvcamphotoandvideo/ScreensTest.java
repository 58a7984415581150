/*
 * Robolectric tests that follow two user paths through the app's screens, with
 * MainActivityTest.addCameras run before each test and its folder, save and waitFor helpers used
 * for media. The first drives MainActivity without the camera permission to PermissionsActivity,
 * then answers its requests until the grant makes it finish and start MainActivity again. The
 * second scans an empty media folder and then one holding a photo and a video, and checks what the
 * gallery button starts, how the grid orders the items and what each opened item shows.
 */
package com.dornenex.nvcamphotoandvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.dornenex.nvcamphotoandvideo.utils.FileManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() {
        MainActivityTest.addCameras();
    }

    @Test
    public void withoutCameraPermissionsActivityAsksUntilAllowedThenOpensMain() {
        // With CAMERA not granted, setup alone makes MainActivity finish and queue the permissions
        // screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());

        // Building from the intent MainActivity queued starts the permissions screen as the app
        // would.
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, next).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(permissions).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // A denial must leave the screen open so the user can be asked again.
        permissions.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(permissions.isFinishing());
        // A new request object proves that btnAllow made a second request rather than reusing the
        // first.
        permissions.findViewById(R.id.btnAllow).performClick();
        assertNotSame(asked, shadowOf(permissions).getLastRequestedPermission());

        // The permission is granted in the application shadow before the granted result is
        // delivered, so both agree.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        permissions.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(permissions.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(permissions).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void galleryListsNewestFirstAndOpensTheTappedItem() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FileManager.getInstance().initPhotosPaths();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the folder still empty, the gallery button starts GalleryActivity and nothing else,
        // as the null next intent shows.
        main.findViewById(R.id.imgGallery).performClick();
        assertEquals(GalleryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());

        MainActivityTest.folder().mkdirs();
        // video.mp4 is created after photo.jpg, and the test expects it at position 0 as the
        // newest.
        MainActivityTest.save(new File(MainActivityTest.folder(), "photo.jpg"), 0xffffffff, 1000);
        File video = new File(MainActivityTest.folder(), "video.mp4");
        video.createNewFile();
        // The paths are scanned again after the files are written.
        FileManager.getInstance().initPhotosPaths();
        main.findViewById(R.id.imgGallery).performClick();
        // With media present, one click queues two intents: a viewer for position 0, then the
        // gallery.
        Intent newestItem = shadowOf(main).getNextStartedActivity();
        assertEquals(0, newestItem.getIntExtra("pos", -1));
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        PhotoViewActivity newest = Robolectric.buildActivity(PhotoViewActivity.class, newestItem).setup().get();
        VideoView videoView = newest.findViewById(R.id.videoView);
        assertEquals(View.VISIBLE, videoView.getVisibility());
        assertEquals(video.getPath(), shadowOf(videoView).getVideoPath());
        // The newest item is a video, so the viewer shows it in the VideoView and starts it
        // playing.
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());

        GalleryActivity grid = Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
        GridView gridView = grid.findViewById(R.id.gridGallery);
        assertEquals(2, gridView.getCount());
        // Position 1 is the older item, the photo.
        gridView.performItemClick(null, 1, 1);
        Intent tapped = shadowOf(grid).getNextStartedActivity();
        assertEquals(1, tapped.getIntExtra("pos", -1));
        PhotoViewActivity photo = Robolectric.buildActivity(PhotoViewActivity.class, tapped).setup().get();
        ImageView imgPhoto = photo.findViewById(R.id.imgPhoto);
        // The test polls until the drawable is set and its first pixel is the white the photo was
        // saved with.
        MainActivityTest.waitFor(() -> imgPhoto.getDrawable() != null
                && ((BitmapDrawable) imgPhoto.getDrawable()).getBitmap().getPixel(0, 0) == 0xffffffff);
    }
}
