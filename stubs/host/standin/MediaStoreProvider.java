package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Stands in for Android's media store (the MediaProvider app), which Robolectric does not have: a
 * ContentProvider for the authority "media" over a folder of pictures. Each subfolder is a bucket, and
 * the pictures directly in the folder form a bucket named after the folder; only jpg/jpeg/png files
 * count. It answers what the app asks: queries of content://media/external/images/media (all rows,
 * newest first for "date_added DESC") and of .../media/&lt;_id&gt; (one row), with a projection or all
 * columns, and opens .../media/&lt;_id&gt; read-only (the thumbnails MediaStore.Images.Thumbnails reads).
 * _id is the file path's hashCode made positive, bucket_id the folder path's hashCode.
 */
public class MediaStoreProvider extends ContentProvider {

	private static final String[] COLUMNS = { "_id", "_data", "_size", "bucket_id", "bucket_display_name", "width", "height", "date_added" };

	private File folder;

	/** Registers the media store over folder for the running test (or the start). */
	public static MediaStoreProvider install(File folder) {
		MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		provider.folder = folder;
		return provider;
	}

	/** The _id the store gives a picture file. */
	public static long idOf(File file) {
		return file.getAbsolutePath().hashCode() & 0x7fffffffL;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * selection and selectionArgs are ignored, so every picture comes back; Android's media store
	 * filters rows by them.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<File> files = pictures(uri);
		if (files == null)
			return null;
		if ("date_added DESC".equalsIgnoreCase(sortOrder))
			Collections.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		String[] columns = projection != null ? projection : COLUMNS;
		MatrixCursor cursor = new MatrixCursor(columns);
		for (File f : files) {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f.getAbsolutePath(), bounds);
			File bucket = f.getParentFile();
			MatrixCursor.RowBuilder row = cursor.newRow();
			for (String c : columns)
				row.add(c.equals("_id") ? idOf(f)
						: c.equals("_data") ? f.getAbsolutePath()
						: c.equals("_size") ? f.length()
						: c.equals("bucket_id") ? bucket.getAbsolutePath().hashCode()
						: c.equals("bucket_display_name") ? bucket.getName()
						: c.equals("width") ? bounds.outWidth
						: c.equals("height") ? bounds.outHeight
						: c.equals("date_added") ? f.lastModified() / 1000 : null);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		List<File> files = pictures(uri);
		if (files == null || files.size() != 1 || uri.getPathSegments().size() != 4)
			return null;
		return files.get(0).getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<File> files = pictures(uri);
		if (!"r".equals(mode) || files == null || files.size() != 1 || uri.getPathSegments().size() != 4)
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(files.get(0), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	// The pictures external/images/media names (all of them, or the one of the _id that follows); null
	// for any other uri.
	private List<File> pictures(Uri uri) {
		List<String> path = uri.getPathSegments();
		if (path.size() < 3 || path.size() > 4 || !path.subList(0, 3).equals(List.of("external", "images", "media")))
			return null;
		List<File> files = new ArrayList<>();
		collect(folder, files);
		for (File dir : folder.listFiles())
			if (dir.isDirectory())
				collect(dir, files);
		if (path.size() == 4)
			files.removeIf(f -> !path.get(3).equals(String.valueOf(idOf(f))));
		return files;
	}

	private static void collect(File dir, List<File> files) {
		for (File f : dir.listFiles()) {
			String name = f.getName().toLowerCase();
			if (f.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")))
				files.add(f);
		}
	}

	/**
	 * Unlike Android's media store, which adds a row for an inserted picture, this refuses
	 * inserts, as it does updates and deletes.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
