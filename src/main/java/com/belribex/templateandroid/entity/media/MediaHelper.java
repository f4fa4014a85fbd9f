/*
 * Loads images or videos from the device media store and groups them into directories for a
 * picker. A public static call restarts a LoaderManager loader with a callback object; the loader
 * runs a query built from a CursorLoaderQuery, and when the cursor arrives the callback walks it
 * row by row. It puts each row into a per-bucket MediaDirectory and also into a combined "All"
 * directory, then hands the list to a MediaResultCallback. Restarting with the same id replaces
 * the earlier load and callback of that kind.
 */
package com.belribex.templateandroid.entity.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取本地媒体辅助类
 */
public class MediaHelper {
    /**
     * 图片加载器Id
     */
    private static final int LOADER_IMAGE_ID = 0;
    /**
     * 视频加载器Id
     */
    private static final int LOADER_VIDEO_ID = 1;

    /**
     * Only static entry points and nested types are used, so instances are never created.
     */
    private MediaHelper() {
    }

    /**
     * 获取本地相册图片
     */
    public static void loadImages(FragmentActivity activity, MediaResultCallback resultCallback) {
        // Images and videos use different loader ids, so both loads can be registered with
        // the LoaderManager side by side.
        LoaderManager.getInstance(activity).restartLoader(LOADER_IMAGE_ID, null, new ImageLoaderCallback(activity, resultCallback));
    }

    /**
     * 获取本地相册视频
     */
    public static void loadVideos(FragmentActivity activity, MediaResultCallback resultCallback) {
        // Uses the default video query and includes the combined "All" directory at the head of
        // the result.
        LoaderManager.getInstance(activity).restartLoader(LOADER_VIDEO_ID, null, new VideoLoaderCallback(activity, resultCallback));
    }

    /**
     * 按指定查询获取本地相册视频
     */
    public static void loadVideosWithQuery(FragmentActivity activity, MediaResultCallback resultCallback, CursorLoaderQuery cursorLoaderQuery) {
        // The custom query must select the _id, bucket id, bucket display name, data, date added
        // and duration columns, because the callback reads each by name and getColumnIndexOrThrow
        // throws IllegalArgumentException when one is missing. Results from this path have no
        // "All" entry.
        LoaderManager.getInstance(activity).restartLoader(LOADER_VIDEO_ID, null, new VideoLoaderCallback(activity, resultCallback, cursorLoaderQuery));
    }

    /**
     * Turns the image cursor into a directory list; the query is always the default image query.
     */
    static final class ImageLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        private MediaResultCallback callback;
        private Context context;

        /**
         * Built once in the constructor and reused for every loader this callback creates.
         */
        private CursorLoaderQuery query;

        public ImageLoaderCallback(Context context, MediaResultCallback callback) {
            this.context = context;
            this.callback = callback;
            this.query = createImageQuery();
        }

        @Override
        public final Loader<Cursor> onCreateLoader(int id, Bundle args) {

            // Called by LoaderManager when no loader with this id exists yet; the loader copies
            // the query fields at construction.
            return new QueryCursorLoader(context, query);
        }

        @Override
        public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // May be called more than once for the same loader, for example after the cursor is
            // reloaded, and each call rebuilds the whole list from scratch.
            buildDirectories(cursor);
        }

        @Override
        public final void onLoaderReset(Loader<Cursor> loader) {
        }

        private void buildDirectories(Cursor data) {

            // With no cursor there is no result, and the callback is not invoked at all.
            if (data == null) {
                return;
            }

            List<MediaDirectory> directories = new ArrayList<>();

            MediaDirectory segmentsDirectory = new MediaDirectory();

            segmentsDirectory.setName("All");
            segmentsDirectory.setId("ALL");

            // 从头遍历游标
            data.moveToPosition(-1);
            // The default sort is newest first, so the first row seen for a bucket is its newest
            // image.
            while (data.moveToNext()) {
                int id = data.getInt(data.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                String bucketId = data.getString(data.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
                String title = data.getString(data.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                String path = data.getString(data.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                long dateAdded = data.getLong(data.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));

                MediaDirectory directory = new MediaDirectory();

                directory.setId(bucketId);
                directory.setName(title);

                // contains and indexOf use MediaDirectory.equals on the id and name set above. A
                // new bucket's first row supplies its cover and date; later rows are only
                // appended. Example: rows A in bucket 1, B in bucket 2, C in bucket 1 give [bucket
                // 1: A, C], [bucket 2: B].
                if (!directories.contains(directory)) {
                    directory.setCoverPath(path);
                    directory.addPhoto(id, path, dateAdded);
                    directory.setDateAdded(dateAdded);
                    directories.add(directory);
                } else {
                    directories.get(directories.indexOf(directory)).addPhoto(id, path, dateAdded);
                }

                // Every row also goes into the combined directory, so with the rows above "All"
                // holds A, B, C in cursor order.
                segmentsDirectory.addPhoto(id, path, dateAdded);
            }

            // The first path is the newest item under the default sort; an empty cursor leaves
            // "All" with no cover but still returns it as the only entry.
            if (segmentsDirectory.getPathList().size() > 0) {
                segmentsDirectory.setCoverPath(segmentsDirectory.getPathList().get(0));
            }

            // Inserted after the loop so per-bucket entries keep their first-seen order behind
            // "All" at index 0.
            directories.add(0, segmentsDirectory);
            // A null callback means the result is built and dropped.
            if (callback != null) {
                callback.onResultCallback(directories);
            }
        }
    }

    /**
     * Same grouping as the image callback, using video columns and durations, with the "All" entry
     * depending on which constructor was used.
     */
    static final class VideoLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
        private MediaResultCallback callback;
        private Context context;
        /**
         * True only for the default query; a caller-supplied query turns the combined entry off.
         */
        private boolean includeAll;

        private CursorLoaderQuery query;

        public VideoLoaderCallback(Context context, MediaResultCallback callback, CursorLoaderQuery query) {
            this.context = context;
            this.callback = callback;
            this.includeAll = false;
            this.query = query;
        }

        public VideoLoaderCallback(Context context, MediaResultCallback callback) {
            this.context = context;
            this.callback = callback;
            this.includeAll = true;
            this.query = createVideoQuery();
        }

        @Override
        public final Loader<Cursor> onCreateLoader(int id, Bundle args) {


            // The custom query may be null here, and then the loader constructor fails.
            return new QueryCursorLoader(context, query);
        }

        @Override
        public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            buildDirectories(cursor);
        }

        @Override
        public final void onLoaderReset(Loader<Cursor> loader) {
        }

        /**
         * 创建媒体目录
         */
        private void buildDirectories(Cursor data) {

            if (data == null) {
                return;
            }

            List<MediaDirectory> directories = new ArrayList<>();

            MediaDirectory segmentsDirectory = new MediaDirectory();

            segmentsDirectory.setName("All");
            segmentsDirectory.setId("ALL");

            // 从头遍历游标
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                int id = data.getInt(data.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                String bucketId = data.getString(data.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_ID));
                String title = data.getString(data.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                String path = data.getString(data.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                long dateAdded = data.getLong(data.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED));
                // The duration column is read as an int and widened to long before it is stored
                // with the video.
                long duration = data.getInt(data.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));

                MediaDirectory directory = new MediaDirectory();

                directory.setId(bucketId);
                directory.setName(title);

                if (!directories.contains(directory)) {
                    directory.setCoverPath(path);
                    directory.addVideo(id, path, dateAdded, duration);
                    directory.setDateAdded(dateAdded);
                    directories.add(directory);
                } else {
                    // Later rows of a known bucket are appended; cover and date stay those of the
                    // bucket's first row.
                    directories.get(directories.indexOf(directory)).addVideo(id, path, dateAdded, duration);
                }

                // Filled for every row even when includeAll is false; it is then discarded.
                segmentsDirectory.addVideo(id, path, dateAdded, duration);
            }

            // Without the combined entry, an empty cursor yields an empty list.
            if (includeAll) {
                if (segmentsDirectory.getPathList().size() > 0) {
                    segmentsDirectory.setCoverPath(segmentsDirectory.getPathList().get(0));
                }

                directories.add(0, segmentsDirectory);
            }

            if (callback != null) {
                callback.onResultCallback(directories);
            }
        }

    }

    /**
     * Gives a CursorLoader its uri, projection, sort order, selection and arguments from one query
     * object.
     */
    static final class QueryCursorLoader extends CursorLoader {
        public QueryCursorLoader(Context context, CursorLoaderQuery query) {
            super(context);

            // These fields are copied into CursorLoader once, at construction. A null query
            // throws NullPointerException here.
            setUri(query.getUri());
            setProjection(query.getProjection());
            setSortOrder(query.getSortOrder());
            setSelection(query.getSelection());
            setSelectionArgs(query.getSelectionArgs());
        }
    }

    /**
     * Bundles the five arguments of a content resolver query. The constructor takes sortOrder
     * third, before selection, and both are strings, so swapped arguments compile and fail only at
     * query time. The arrays are stored as given, so later changes to them by the caller show up
     * here.
     */
    public static class CursorLoaderQuery {

        private Uri uri;
        private String[] projection;
        private String sortOrder;
        private String selection;
        private String[] selectionArgs;

        public CursorLoaderQuery(Uri uri, String[] projection, String sortOrder, String selection, String[] selectionArgs) {
            setUri(uri);
            setProjection(projection);
            setSelection(selection);
            setSelectionArgs(selectionArgs);
            setSortOrder(sortOrder);
        }

        public Uri getUri() {
            return uri;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public String[] getProjection() {
            return projection;
        }

        public void setProjection(String[] projection) {
            this.projection = projection;
        }

        public String getSortOrder() {
            return sortOrder;
        }

        public void setSortOrder(String sortOrder) {
            this.sortOrder = sortOrder;
        }

        public String getSelection() {
            return selection;
        }

        public void setSelection(String selection) {
            this.selection = selection;
        }

        public String[] getSelectionArgs() {
            return selectionArgs;
        }

        public void setSelectionArgs(String[] selectionArgs) {
            this.selectionArgs = selectionArgs;
        }
    }


    /**
     * Newest videos first, limited to two MIME types; each "?" in the selection is bound in order
     * to the matching entry of the argument array.
     */
    private static CursorLoaderQuery createVideoQuery() {
        return new CursorLoaderQuery(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.BUCKET_ID,
                        MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.DATE_ADDED},
                MediaStore.Video.Media.DATE_ADDED + " DESC",
                MediaStore.Video.Media.MIME_TYPE + "=? or "
                        + MediaStore.Video.Media.MIME_TYPE + "=?",
                new String[]{"video/mp4", "video/x-matroska"});
    }

    /**
     * Newest images first, limited to three MIME types, with one selection argument per "?"
     * placeholder.
     */
    private static CursorLoaderQuery createImageQuery() {
        return new CursorLoaderQuery(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.BUCKET_ID,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DATE_ADDED},
                MediaStore.Images.Media.DATE_ADDED + " DESC",
                MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=?",
                new String[]{"image/jpeg", "image/png", "image/webp"});

    }

    /**
     * Receives the finished list on the loader callback; its first element is "All" unless the
     * list came from a custom video query.
     */
    public interface MediaResultCallback {
        void onResultCallback(List<MediaDirectory> directories);
    }
}
