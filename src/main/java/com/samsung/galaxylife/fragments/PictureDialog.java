/*
 * Offers two actions in a list and starts the camera or an image picker for a result.
 * onActivityResult then decodes what came back, crops it and calls the host. The camera path
 * shares one piece of state with the result: the cache file picture.jpg, which the camera writes
 * through a FileProvider URI and which is read back once the result is OK. The host must be
 * attached and implement Listener when the result arrives. It is called on every result, with null
 * on cancel or on a read failure.
 */
package com.samsung.galaxylife.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.samsung.galaxylife.R;
import com.samsung.galaxylife.config.GLConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the user take a photo or pick an image, crops it to a centred square of the given size and
 * hands it to the host activity, which implements Listener and dismisses this dialog.
 */
public class PictureDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "PictureDialog";
    /**
     * Kept in the arguments so the size survives the fragment being recreated.
     */
    private static final String ARG_CROP_DIMENSION = "crop_dimension";
    /**
     * Must match the authority of the FileProvider declared for the app, or getUriForFile throws.
     */
    private static final String FILE_PROVIDER = "com.samsung.galaxylife.fileprovider";

    private static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Any request code other than REQUEST_TAKE_PHOTO is read as a picked image.
     */
    private static final int REQUEST_PICK_IMAGE = 2;

    public interface Listener {
        /**
         * @param bitmap the cropped picture, or null when nothing was taken or picked
         */
        void onPictureChanged(PictureDialog dialog, Bitmap bitmap);
    }

    public static PictureDialog createInstance(GLConfiguration config, int cropDimension) {
        PictureDialog dialog = new PictureDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_CROP_DIMENSION, cropDimension);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A list of its own rather than the builder's items, whose click would dismiss the dialog
        // before the picture comes back.
        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                new String[]{getString(R.string.picture_take), getString(R.string.picture_choose)}));
        list.setOnItemClickListener(this);
        return new AlertDialog.Builder(getActivity()).setView(list).create();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the picture_take row and 1 the picture_choose row, in the adapter's order.
        if (position == 0) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(getActivity(), FILE_PROVIDER, getPhotoFile()));
            // Lets the camera app write to the content URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Started from the fragment, so the result comes back to this fragment's
            // onActivityResult.
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap bitmap = null;
        if (resultCode == Activity.RESULT_OK) {
            try {
                // The camera's image is read from the cache file, not from the returned intent; a
                // picked image arrives as a content URI in data.
                InputStream in = requestCode == REQUEST_TAKE_PHOTO
                        ? new FileInputStream(getPhotoFile())
                        : getActivity().getContentResolver().openInputStream(data.getData());
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // The bitmap stays null, and the host is still called.
                Log.w(TAG, "Unable to read the picture", e);
            }
        }
        if (bitmap != null) {
            bitmap = cropSquare(bitmap, getArguments().getInt(ARG_CROP_DIMENSION));
        }
        ((Listener) getActivity()).onPictureChanged(this, bitmap);
    }

    /** The camera writes here, through the app's FileProvider. */
    private File getPhotoFile() {
        return new File(getActivity().getCacheDir(), "picture.jpg");
    }

    private static Bitmap cropSquare(Bitmap source, int dimension) {
        // A 4000 x 3000 image gives a 3000-pixel square taken from x 500, y 0, which is then
        // scaled to the dimension.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                (source.getHeight() - size) / 2, size, size);
        // Filtering smooths the scaled result.
        return Bitmap.createScaledBitmap(square, dimension, dimension, true);
    }
}
