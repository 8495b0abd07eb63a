package com.daldetia.beekeeperlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Binds rows from the sites, hives or visits tables to the list. The cursor must give _id at
 * column 0, the title at column 1, a subtitle at column 2, and a "photo" column holding a content
 * uri or "".
 */
class TableCursorAdapter extends CursorAdapter {

    private final LayoutInflater inflater;
    private final String myTable;

    public TableCursorAdapter(Context context, Cursor c, String table) {
        // false turns off auto-requery, so the owning activity has to swap in new cursors through
        // changeCursor.
        super(context, c, false);
        // The table name lets a missing image's path be cleared in whichever table the rows come
        // from.
        myTable = table;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.table_row_layout, parent, false);
    }

    /**
     * Returns a downscale factor from the decoded bounds. A 1600x1200 image asked to fit 200x200
     * gives ratios 6 and 8; the smaller, 6, is used, which gives about 266x200. An image within
     * both limits stays at 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options,
                                             int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (width > reqWidth || height > reqHeight) {
            // Calculate ratios of height and width to requested height and width
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            // Choose the smallest ratio as inSampleSize value, so that both
            // dimensions stay close to or above the requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Bitmap bm;

        TextView row_title = (TextView) view.findViewById(R.id.row_title);
        TextView row_subtitle = (TextView) view.findViewById(R.id.row_subtitle);
        ImageView row_image = (ImageView) view.findViewById(R.id.row_image);

        // A null photo value would throw here, so the rows are expected to hold "" when there is
        // no picture.
        String pictureName = cursor.getString(cursor.getColumnIndex("photo"));
        // A recycled row view may still show the picture of the row it was bound to before
        row_image.setImageResource(R.drawable.row_placeholder);
        //if result of query is not "" then must have a picture
        if (!pictureName.equals("")) {
            try {
                //wrap the stored path in a uri
                Uri chosenImageUri = Uri.parse(pictureName);
                //get stream for the source uri - gets an input stream from the content provider for an uri
                InputStream in = context.getContentResolver().openInputStream(chosenImageUri);
                // bmOpts holds the decoding options and the decoded bounds
                BitmapFactory.Options bmOpts = new BitmapFactory.Options();
                // Decode bounds of image, which does NOT return an image, just the bounds
                bmOpts.inJustDecodeBounds = true;
                // This first pass only fills outWidth and outHeight, so that the full-size bitmap
                // is never loaded into memory.
                BitmapFactory.decodeStream(in, null, bmOpts);
                in.close();
                //set the max size at 200 per side
                bmOpts.inSampleSize = calculateInSampleSize(bmOpts, 200, 200);
                //do actually decode the file
                bmOpts.inJustDecodeBounds = false;
                //stream again as we can't reset it and again needs stream not file path
                in = context.getContentResolver().openInputStream(chosenImageUri);
                bm = BitmapFactory.decodeStream(in, null, bmOpts);
                in.close();
                row_image.setImageBitmap(bm);
            }
            catch (FileNotFoundException e) {
                //file could not be found, so set image path to blank, then don't try and use
                e.printStackTrace();
                //set picture path in the database to blank
                SQLiteDatabase db = new MyDB(context).getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("photo", "");
                //update this record using the current id
                db.update(myTable, cv, "_id = ?", new String[]{cursor.getString(0)});
                Toast.makeText(context, "The Image for "
                        + cursor.getString(1) + " could not be found.", Toast.LENGTH_LONG).show();
                //cleanly close database once updated
                db.close();
            }
            catch (IOException e) {
                // The picture was read; only closing its stream failed
                e.printStackTrace();
            }
        }
        //update the text fields
        row_title.setText(cursor.getString(1));
        // A null notes value would throw here, so notes must be "" rather than null.
        Integer count = cursor.getString(2).length();
        // Notes of 27 characters or more are cut to the first 27 characters, followed by "...".
        if (count < 27) {
            row_subtitle.setText(cursor.getString(2));
        } else {
            row_subtitle.setText(String.format("%s...", TextUtils.substring(cursor.getString(2), 0, 27)));
        }
    }
}
