/*
 * Start screen that gets a photo either from the camera or from a gallery picker and then opens
 * CropImageActivity with that image's Uri. Both buttons first need write-external-storage
 * permission. CURRENT_REQUEST records which button was tapped, so that once the permission dialog
 * closes, onRequestPermissionsResult can resume the right action. mUri holds the camera's output
 * target between launching the camera and onActivityResult, so it is also kept in the saved
 * instance state. A cancelled or failed result shows an interstitial ad instead of opening the
 * cropper.
 */
package mobi.dorvemex.tattoo.photo.editor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.appbrain.AppBrain;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.util.ArrayList;
import java.util.List;

import mobi.dorvemex.tattoo.photo.editor.util.Common;

public class StartActivity extends Activity {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the same
     * values are stored in CURRENT_REQUEST to mark the pending action.
     */
    private final static int REQUEST_CAMERA = 100, REQUEST_IMAGE = 101;
    private Uri mUri;
    /**
     * Last button tapped, read after the permission dialog returns; it starts as the gallery path.
     */
    private int CURRENT_REQUEST = REQUEST_IMAGE;
    /**
     * Request code for the permission dialog, matched in onRequestPermissionsResult.
     */
    private int REQUEST_ID_MULTIPLE_PERMISSIONS = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);}catch (Exception e){}
        setContentView(R.layout.activity_start);
        // The camera may outlive this activity; the photo's Uri comes back with the saved state.
        if (savedInstanceState != null) {
            mUri = savedInstanceState.getParcelable("mUri");
        }
        // Zero resources for both arguments turn off the transition animation.
        overridePendingTransition(0, 0);
        AppBrain.init(this);
        findViewById(R.id.btn_take_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the permission check so that, if the dialog has to be shown, the
                // callback knows to open the camera.
                CURRENT_REQUEST = REQUEST_CAMERA;
                if (checkAndRequestPermissions()) {
                    onTakePicture();
                }

            }
        });
        findViewById(R.id.btn_pick_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CURRENT_REQUEST = REQUEST_IMAGE;


                if (checkAndRequestPermissions()) {
                    onPickImage();
                }


            }
        });
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mUri", mUri);
    }

    private void onTakePicture() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The target Uri is created first and kept in mUri because the camera writes to
            // EXTRA_OUTPUT rather than returning the image; if it is null the camera is not
            // launched.
            mUri = Common.getSnapMediaFileUri(getApplicationContext());
            if (mUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
                startActivityForResult(intent, REQUEST_CAMERA);
            }
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), "Error!! Can't open the camera", Toast.LENGTH_SHORT).show();
        }

    }

    private void onPickImage() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_IMAGE);
        }catch (Exception e){}
    }


    /**
     * Checks the permission without prompting; after the dialog closes it decides whether the
     * deferred action runs.
     */
    private boolean checkPremission() {
        int permissionWrite = ContextCompat.checkSelfPermission(StartActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionWrite != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Returns true when the permission is already held; otherwise it opens the system dialog and
     * returns false, so the caller's action waits for onRequestPermissionsResult.
     */
    private boolean checkAndRequestPermissions() {
        int permissionWrite = ContextCompat.checkSelfPermission(StartActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionWrite != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A camera result uses the stored mUri, while a gallery result takes the picked Uri from
        // the returned intent; a cancel or any other case falls through to the ad.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && mUri != null) {
            startActivity(new Intent(this, CropImageActivity.class).setData(mUri));
        } else if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK && data.getData() != null) {
            startActivity(new Intent(this, CropImageActivity.class).setData(data.getData()));
        }else{
            StartAppAd.showAd(this);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {
            // Re-checks the actual permission state rather than reading grantResults; if it is
            // still denied nothing runs, and the user must tap again.
            if (checkPremission()) {
                if (CURRENT_REQUEST == REQUEST_CAMERA) {
                    onTakePicture();
                } else {
                    onPickImage();
                }

            }
        }
    }

}
