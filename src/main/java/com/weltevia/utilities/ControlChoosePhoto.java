package com.weltevia.utilities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.Toast;

import com.weltevia.R;
import com.weltevia.preferences.TempPathStorage;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;

/**
 * Lets the user pick a photo for an ImageView from the camera or the gallery, then crop it. The
 * host activity forwards its activity and permission results here; when the cropped image is
 * shown, the listener is told and getURI() returns its file.
 */
public class ControlChoosePhoto {
    private static final int REQUEST_CAMERA = 7101;
    private static final int REQUEST_GALLERY = 7102;

    private final Activity activity;
    private final ImageView imageView;
    private final TempPathStorage pathStorage;
    private SelectImageListener listener;
    private Uri uri;

    public interface SelectImageListener {
        void onSelectImageDone();
    }

    public ControlChoosePhoto(Activity activity, ImageView imageView) {
        this.activity = activity;
        this.imageView = imageView;
        this.pathStorage = new TempPathStorage(activity);
    }

    public void setImageListener(SelectImageListener listener) {
        this.listener = listener;
    }

    /**
     * The cropped image's file URI, once onSelectImageDone has been called.
     */
    public Uri getURI() {
        return uri;
    }

    public void showChooseImageDialog() {
        String[] options = {activity.getString(R.string.choose_photo_camera), activity.getString(R.string.choose_photo_gallery)};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.choose_photo_title)
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        withPermissions(REQUEST_CAMERA, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } else {
                        withPermissions(REQUEST_GALLERY, Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                })
                .show();
    }

    /**
     * Runs the request now if every permission is held, otherwise asks for them; the request
     * then runs from onRequestPermissionsResult.
     */
    private void withPermissions(int requestCode, String... permissions) {
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
        }
        start(requestCode);
    }

    private void start(int requestCode) {
        if (requestCode == REQUEST_GALLERY) {
            Intent pick = new Intent(Intent.ACTION_PICK);
            pick.setType("image/*");
            activity.startActivityForResult(pick, REQUEST_GALLERY);
            return;
        }
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (capture.resolveActivity(activity.getPackageManager()) == null) {
            Toast.makeText(activity, "No Camera App", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File image = File.createTempFile("JPEG_" + System.currentTimeMillis() + "_", ".jpg", dir);
            // Kept in preferences, so the path survives the activity being recreated behind the
            // camera.
            pathStorage.set(image.getAbsolutePath());
            Uri output = Build.VERSION.SDK_INT >= 21
                    ? FileProvider.getUriForFile(activity, "com.weltevia.kenko.fileprovider", image)
                    : Uri.fromFile(image);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, output);
            capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(capture, REQUEST_CAMERA);
        } catch (IOException e) {
            Toast.makeText(activity, "Failed to create image file", Toast.LENGTH_SHORT).show();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        start(requestCode);
    }

    /**
     * A taken or picked photo goes to the cropper; the crop result is shown and reported.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CAMERA) {
            CropImage.activity(Uri.fromFile(new File(pathStorage.get()))).start(activity);
        } else if (requestCode == REQUEST_GALLERY) {
            CropImage.activity(data.getData()).start(activity);
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            uri = CropImage.getActivityResult(data).getUri();
            // Picasso decodes off the main thread, scaled to the view, as the other pickers do
            Picasso.with(activity).load(uri).fit().centerCrop().into(imageView);
            listener.onSelectImageDone();
        }
    }
}
