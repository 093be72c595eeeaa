package de.zenverio.freizeitparkcheck.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.RelativeLayout;

import com.theartofdev.edmodo.cropper.CropImageView;

import de.zenverio.freizeitparkcheck.R;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

/**
 * A helper class to view, crop, compress and hash images.
 */

public class ImageUtil {
    /**
     * Maximum edge length in pixels for avatar images, meant for scaleImage.
     */
    public static final int MAX_AVATAR = 200;
    /**
     * Maximum edge length in pixels for other uploaded images.
     */
    public static final int MAX_IMAGE = 2000;

    /**
     * Navigates from a given {@link Uri} back to a {@link Bitmap}.
     * @param ctx the context in which the call shall be done
     * @param uri the uri which should be decoded
     * @return the converted bitmap
     * @throws IOException if the uri can't be opened
     */
    public static Bitmap getBitmapFromUri(Context ctx, Uri uri) throws IOException {
        // Create a parcel file descriptor and check for errors
        ParcelFileDescriptor parcelFileDescriptor =
                ctx.getContentResolver().openFileDescriptor(uri, "r");
        // openFileDescriptor may return null for some providers, so null is reported as an
        // IOException.
        if (parcelFileDescriptor == null) {
            throw new IOException();
        }

        // Get the file descriptor again, and calculate the image size.
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the dimensions without allocating pixel memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        // Fresh options, so inJustDecodeBounds is off for the real decode.
        options = new BitmapFactory.Options();

        // Scale down the options according to the size
        if (imageHeight > 4096 || imageWidth > 4096) {
            // Halves each dimension, for example 6000x4000 decodes as 3000x2000.
            options.inSampleSize = 2;
        }

        // Checked after the 4096 test, so it overrides 2 with 4 for very large images.
        if (imageHeight > 16384 || imageWidth > 16384) {
            options.inSampleSize = 4;
        }

        // Return the (later) scaled version of the image
        return BitmapFactory.decodeFileDescriptor(fileDescriptor,null,options);
    }

    /**
     * Creates a {@link CropImageView} from a given {@link Bitmap}.
     * @param layout the {@link RelativeLayout} containing the view
     * @param bitmap the bitmap to display
     * @param fixedAspectRatio {@code true} if the crop window should keep a fixed
     *                         aspect ratio, {@code false} otherwise
     * @return the created cropping view
     */
    public static CropImageView createScaleView(RelativeLayout layout, Bitmap bitmap, boolean fixedAspectRatio) {
        // Create cropping system
        CropImageView cropImageView;
        // The layout must contain R.id.cropImageView.
        cropImageView = layout.findViewById(R.id.cropImageView);

        // First change the source and then let the view rescale the image
        cropImageView.setImageBitmap(bitmap);

        cropImageView.setGuidelines(CropImageView.Guidelines.ON);
        cropImageView.setShowCropOverlay(true);
        cropImageView.setFixedAspectRatio(fixedAspectRatio);
        cropImageView.setScaleType(CropImageView.ScaleType.FIT_CENTER);

        return cropImageView;
    }

    /**
     * Compresses the image using {@link Bitmap#compress(Bitmap.CompressFormat, int, OutputStream)}.
     * It should not be used however if the image is already compressed (byte-based).
     * @param image the bitmap which shall be compressed
     * @return the bitmap as byte array in compressed state
     */
    public static byte[] compressImage(Bitmap image) {
        // Quality 75 JPEG; transparency is lost, and the result goes through another lossy pass if
        // the input was already a JPEG.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 75, stream);
        return stream.toByteArray();
    }

    /**
     * Scales a given image so that its larger side has the given size,
     * keeping the aspect ratio.
     *
     * @param maxSize the maximum size in both dimensions
     *                (lines / columns) of the image
     * @param image the image which shall be resized
     * @return the resized bitmap
     */
    public static Bitmap scaleImage(int maxSize, Bitmap image) {
        // The larger side becomes maxSize; for example, 4000x3000 with 2000 becomes 2000x1500. The
        // integer division rounds down.
        int width = image.getWidth();
        int height = image.getHeight();

        // Determine new size
        if (width > height) {
            // A square image goes to the else branch and becomes maxSize by maxSize.
            height = height * maxSize /width;
            width = maxSize;
        } else {
            width = width * maxSize /height;
            height = maxSize;
        }

        // Return scaled image
        return Bitmap.createScaledBitmap(image, width, height, false);
    }

    /**
     * Hashes a given input byte array using the SHA-1 algorithm.
     * @param input the input to hash
     * @return the hex encoded hash, or {@code ""} if the operation is not supported
     */
    public static String hashImage(byte[] input) {
        try {
            // Java platforms are required to provide SHA-1, so the empty-string fallback is not
            // expected in practice.
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] result = sha1.digest(input);
            // Forty lowercase hex characters for the 20-byte digest.
            return byteArray2Hex(result);
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Requests the current location of the user. The retrieved location
     * will be delivered to the passed {@link android.location.LocationListener}.
     * If neither GPS nor network location is enabled, nothing is requested.
     * Otherwise {@code onProviderDisabled} of the listener is called after
     * the request.
     * @param listener the listener which will receive the callbacks
     * @param ctx the context in which the location shall be determined
     */
    public static void loadLocation(android.location.LocationListener listener, Context ctx) {
        // Get location manager
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        // Exceptions will be thrown, if provider is not permitted.
        boolean gpsEnabled = false, networkEnabled = false;
        // isProviderEnabled may throw when the provider is not permitted, and that is read as
        // disabled.
        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }

        try {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }

        // Check for no location provider (or permission)
        if (!gpsEnabled && !networkEnabled) {
            // Returns without calling the listener at all, so callers get no callback in this
            // case.
            return;
        }

        try {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            // getBestProvider may return null, and that null makes isEmpty throw a
            // NullPointerException, which the SecurityException catch does not handle.
            String providerName = lm.getBestProvider(criteria, true);

            // Update location
            if (!providerName.isEmpty() && lm.isProviderEnabled(providerName)) {
                // A null looper means the callback is delivered on the calling thread's looper.
                lm.requestSingleUpdate(providerName, listener, null);
            }
        } catch (SecurityException ignored) {
            //update location failed
        }

        // Report a disabled location
        listener.onProviderDisabled("");
    }

    private static String byteArray2Hex(final byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            // %02x keeps leading zeros, so each byte gives exactly two characters.
            formatter.format("%02x", b);
        }
        String result = formatter.toString();
        formatter.close();
        return result;
    }
}
