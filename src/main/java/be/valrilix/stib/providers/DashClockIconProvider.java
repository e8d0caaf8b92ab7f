package be.valrilix.stib.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.ContextCompat;

import be.valrilix.stib.R;
import be.valrilix.stib.drawables.LineLogoDrawable;
import be.valrilix.stib.model.Line;
import be.valrilix.stib.util.ItineraryPrefs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

/**
 * Content provider used to generate a bitmap image file from the line logo drawable.
 * The image file is used as the extension icon in DashClock widget.
 */
public class DashClockIconProvider extends ContentProvider {

    /**
     * Nothing to set up; the work is done lazily in openFile.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only openFile is supported; every table-style operation throws.
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is served as a PNG, since only the generated icon file is ever returned.
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Retrieve the line number
        int lineNumber;
        try {
            // The last path segment must be the line number, for example ".../42" gives 42.
            lineNumber = Integer.parseInt(uri.getLastPathSegment());
        } catch (Exception e) {
            // Any parse failure, including a null segment, is reported as a missing file so
            // callers get the usual openFile error.
            throw new FileNotFoundException("Invalid line id: " + uri.toString());
        }

        Context context = getContext();
        // The PNG is regenerated only when the cached line id differs; otherwise the file already
        // on disk is served.
        if (ItineraryPrefs.getCurrentIconLineId(context) != lineNumber) {
            Resources res = context.getResources();
            int size = res.getDimensionPixelSize(R.dimen.dashclock_icon_size);
            // Generate a bitmap from the line logo drawable
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Line line = new Line();
            line.setNumber(lineNumber);
            // The vehicle kind is fixed to B, and the colours come from resources rather than from
            // line data.
            line.setKind(Line.VehicleKind.B);
            line.setForegroundColor(ContextCompat.getColor(context, R.color.dashclock_icon_foreground));
            line.setBackgroundColor(ContextCompat.getColor(context, R.color.dashclock_icon_background));
            LineLogoDrawable lineLogoDrawable = new LineLogoDrawable(res, line);
            lineLogoDrawable.setBounds(0, 0, size, size);
            lineLogoDrawable.draw(canvas);
            try {
                OutputStream out = context.openFileOutput("dashclock_icon.png", Context.MODE_PRIVATE);
                // Quality 90 is ignored by the PNG format, which is lossless.
                boolean status = bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                try {
                    // Tries to close the file
                    out.close();
                } catch (Exception ignored) {
                }
                // A failed compress leaves a partial file, so it is deleted and the cached id is
                // reset to -1 so the next call regenerates it.
                if (!status) {
                    // The bitmap conversion to PNG failed for some reason: we delete the file
                    context.deleteFile("dashclock_icon.png");
                    // and also reset the cached line id
                    ItineraryPrefs.setCurrentIconLineId(context, -1);
                    throw new FileNotFoundException("Unable to write icon file");
                }
            } finally {
                // Don't forget to recycle the bitmap
                bitmap.recycle();
            }
            // Update the cached line id
            ItineraryPrefs.setCurrentIconLineId(context, lineNumber);
        }

        // Open a file descriptor on the generated file and return it
        return ParcelFileDescriptor.open(new File(context.getFilesDir(), "dashclock_icon.png"), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
