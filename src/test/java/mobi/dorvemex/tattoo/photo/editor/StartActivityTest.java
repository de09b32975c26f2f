package mobi.dorvemex.tattoo.photo.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * The one permission the screen must ask for; it is both checked against the request and
     * granted with it.
     */
    private static final String[] WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private ActivityController<StartActivity> controller;
    private StartActivity activity;
    private ShadowActivity screen;

    @Before
    public void setUp() {
        // Set before the activity is built, so the screen is created with external storage already
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(StartActivity.class).setup();
        activity = controller.get();
        screen = shadowOf(activity);
    }

    /** Answers the permission prompt that the tap raised, as the user would. */
    private void answerPrompt(boolean grant) {
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertArrayEquals(WRITE, request.requestedPermissions);
        // Discards the intent recorded for the permission dialog, so the next started activity a
        // test reads is the one the screen launches after the answer.
        screen.getNextStartedActivity();
        if (grant) {
            // Granted in the application first, so any later permission check by the activity
            // agrees with the result passed below.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        }
        // Passes the request's own code, which the activity needs in order to match this answer to
        // its prompt.
        activity.onRequestPermissionsResult(request.requestCode, WRITE,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void takenPhotoGoesToCropAfterThePermissionIsGranted() throws Exception {
        activity.findViewById(R.id.btn_take_pic).performClick();
        answerPrompt(true);

        Intent camera = screen.getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File snap = new File(activity.getExternalCacheDir(), "taken_snap.jpg");
        assertEquals(Uri.fromFile(snap), output);

        Host.photo(snap, 64, 48);
        // No data comes back, as with a camera given EXTRA_OUTPUT, so the activity has to use the
        // Uri it chose itself.
        screen.receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = screen.getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(output, crop.getData());
    }

    @Test
    public void takenPhotoGoesToCropWhenTheScreenWasRecreatedMeanwhile() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        activity.findViewById(R.id.btn_take_pic).performClick();
        Intent camera = screen.getNextStartedActivity();
        Host.photo(new File(activity.getExternalCacheDir(), "taken_snap.jpg"), 64, 48);

        // The result reaches a new instance that never saw the click, yet the crop must still get
        // the first instance's output Uri.
        StartActivity recreated = controller.recreate().get();
        shadowOf(recreated).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(recreated).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
    }

    @Test
    public void deniedPermissionStopsTheFlow() {
        activity.findViewById(R.id.btn_take_pic).performClick();
        answerPrompt(false);
        assertNull(screen.getNextStartedActivity());
    }

    @Test
    public void pickedPhotoGoesToCropAndACancelOpensNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        activity.findViewById(R.id.btn_pick_image).performClick();
        Intent gallery = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());

        // A cancel with null data must start nothing; the same gallery request is then answered
        // with OK.
        screen.receiveResult(gallery, Activity.RESULT_CANCELED, null);
        assertNull(screen.getNextStartedActivity());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        screen.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = screen.getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(picked, crop.getData());
    }
}
