/*
 * File picker shown as a grid inside an AlertDialog. loadFileList builds the entries for the
 * current directory: a parent link, then sorted directories, then sorted files filtered by suffix
 * and by name substring. fileAdapter draws each entry with a folder icon, an image thumbnail or
 * the icon of an app that opens it. Tapping a directory moves into it; tapping a file notifies
 * file listeners and closes the dialog. Each show() builds a fresh dialog with its own background
 * thread. That thread pops image paths pushed by getView, makes thumbnails, keeps them in a static
 * LRU cache shared by all instances, and posts them to the matching cell through a Handler.
 */
package com.dalrodor.tabstart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class fileDialogEx{
    /**
     * Listed first whenever the current directory has a parent; getChosenFile maps it back to that
     * parent.
     */
    private static final String PARENT_DIR = "..";
    /**
     * Entries shown by the grid, rebuilt on each loadFileList call and read by fileAdapter by
     * position.
     */
    private String[] fileList;
    private File currentFile;
    private ListenerListEx<FileSelectedListener> fileListenerList = new ListenerListEx<FileSelectedListener>();
    private ListenerListEx<DirectorySelectedListener> dirListenerList = new ListenerListEx<DirectorySelectedListener>();
    private final Activity activity;
    private boolean selectDirectoryOption;
    /**
     * Lower-cased suffix a file must end with; null lets every readable file through.
     */
    private String fileEndsWith;
    /**
     * Lower-case substring filter. The filter box and directory taps assign it directly, but both
     * sides are lower-cased when compared. null and "" match every name.
     */
    private String fileNameContain;
    private Drawable folderIcon;
    /**
     * Thumbnail width and height in pixels, computed in createFileDialog and used by the loader
     * thread.
     */
    private int myTransBlue,wPixel,hPixel;
    private Handler handler;
    Dialog me;
    GridView contentGv;
    fileAdapter myFileAdapter;
    TextView filterET;
    View content;
    /**
     * The loader thread compares this field with its own stack to decide when to stop, so it is
     * replaced per dialog rather than cleared.
     */
    volatile Stack<String> thumbnailLoadList;
    /**
     * Created lazily with room for 200 bitmaps and shared by every dialog instance.
     */
    private static LruCache<String,Bitmap> imageThumbnails;

    /**
     * Keeps the first bitmap stored for a path; a later one for the same path is dropped.
     */
    private static void addBitmapToCache(String path, Bitmap bitmap) {
        if( imageThumbnails == null ) imageThumbnails = new LruCache<String, Bitmap>(200);
        if (imageThumbnails.get(path) == null) {
            imageThumbnails.put(path, bitmap);
        }
    }

    /**
     * Returns null before the cache exists or for a null or empty path.
     */
    private static Bitmap getBitmapFromCache(String path) {
        if( imageThumbnails == null ) return null;
        if(path==null || path.length()==0) return null;
        return imageThumbnails.get(path);
    }

    public fileDialogEx(Activity activity, File path){
        this(activity,path,null,null);
    }

    /**
     * Falls back to external storage when the path does not exist. Loads the list at once, so
     * fileList is filled before show().
     */
    public fileDialogEx (Activity activity, File path, String fileEndsWith, String fileNameContain) {
        this.activity = activity;
        setFileEndsWith(fileEndsWith);
        setFileNameContain(fileNameContain);
        if (!path.exists()) path = Environment.getExternalStorageDirectory();
        loadFileList(path);
    }

    /**
     * @return file dialog
     */
    private Dialog createFileDialog() {
        Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(currentFile.getPath());
        if (selectDirectoryOption) {
            builder.setPositiveButton(activity.getString(R.string.select_this_directory), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // currentFile follows navigation, so listeners receive the directory being
                    // viewed, not the starting one.
                    fireDirectorySelectedEvent(currentFile);
                    dialog.cancel(); dialog.dismiss();
                }
            });
        }

        builder.setNegativeButton(activity.getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { dialog.cancel(); dialog.dismiss(); }
        });

        LayoutInflater inflater = LayoutInflater.from(activity);
        content = inflater.inflate(R.layout.file_dialog_content, null);

        contentGv=content.findViewById(R.id.contentGv);

        myFileAdapter = new fileAdapter(activity);
        contentGv.setAdapter(myFileAdapter);

        filterET = content.findViewById(R.id.filterET);
        filterET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit reloads the current directory with the typed text as the name filter.
                // invalidateViews then redraws the cells from the new fileList.
                fileNameContain=filterET.getText().toString();
                loadFileList(currentFile);
                contentGv.invalidateViews();
            }
        });

        folderIcon = activity.getResources().getDrawable(R.drawable.foldericon);
        myTransBlue= activity.getResources().getColor(R.color.myTransBlue);
        // The density is truncated to int before the integer division by 160. For example, 480
        // gives 3*32 = 96 px and 320 gives 64 px, while 240 gives 1*32 = 32 px.
        wPixel = (int)Worker.getDensityBig(activity)/DisplayMetrics.DENSITY_DEFAULT*32;
        hPixel = (int)Worker.getDensityBig(activity)/DisplayMetrics.DENSITY_DEFAULT*32;

        builder.setView(content);
        // Bound to the looper of the thread calling show(); the cell updates posted by the loader
        // run there.
        handler = new Handler();

        // Each dialog gets its own stack, served by its own loader thread alone.
        final Stack<String> loadList = thumbnailLoadList = new Stack<String>();
        // Background loader: builds image thumbnails and posts them to the matching grid cell
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loader polls every 250 ms while the stack is empty and exits once the field
                // no longer holds its stack: nulled when the dialog is dismissed, or replaced by
                // a later show(). Stack is LIFO, so the most recently bound cell is served first.
                while (true) {
                    if (thumbnailLoadList != loadList)
                        break;

                    if (loadList.size() > 0) {
                        final String fileName = loadList.pop();

                        Bitmap imgBitmap = getBitmapFromCache(fileName);
                        if (imgBitmap == null) {
                            // Decoded subsampled close to the thumbnail size; the decoded bitmap is
                            // recycled once the thumbnail is cut from it.
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(fileName, opts);
                            // Subsampling keeps the decoded image near thumbnail size. For a
                            // 4000x3000 image with wPixel 64, the value is 3000/64 = 46, which
                            // BitmapFactory rounds down to 32, giving roughly 125x93 before
                            // cropping.
                            opts.inSampleSize = Math.min(opts.outWidth, opts.outHeight) / Math.max(1, wPixel);
                            opts.inJustDecodeBounds = false;
                            Bitmap newBitmap = BitmapFactory.decodeFile(fileName, opts);
                            // Centre-crops to wPixel by hPixel. Only a non-null result is cached
                            // and posted.
                            imgBitmap = ThumbnailUtils.extractThumbnail(newBitmap, wPixel, hPixel, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                            if (imgBitmap != null) {
                                addBitmapToCache(fileName, imgBitmap);
                            }
                        }
                        if (imgBitmap != null) {
                            final Bitmap thumbnail = imgBitmap;

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Only image cells carry a path tag, and getView resets it on
                                    // reuse, so a recycled cell now showing another entry is not
                                    // matched. Cells scrolled out of the grid are skipped; their
                                    // next bind pushes the path again, and the cache serves it.
                                    for (int i = 0; i < contentGv.getChildCount(); i++) {
                                        View cell = contentGv.getChildAt(i);

                                        String path = (String) cell.findViewById(R.id.imgIcon).getTag();
                                        if (fileName.equals(path)) {
                                            ((ImageView) cell.findViewById(R.id.imgIcon)).
                                                    setImageBitmap(thumbnail);
                                            cell.invalidate();
                                            break;
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        // Polls the empty stack every 250 ms; interruptions are ignored.
                        try{ Thread.sleep(250); }catch(Exception e){  }
                    }
                }
            }
        }).start();

        dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                // Ends this dialog's loader thread, unless a later show() has replaced the stack.
                if (thumbnailLoadList == loadList) thumbnailLoadList = null;
            }
        });
        return dialog;
    }

    public void addFileListener(FileSelectedListener fileListener) {
        fileListenerList.add(fileListener); }

    public void removeFileListener(FileSelectedListener fileListener) {
        fileListenerList.remove(fileListener); }

    public void setSelectDirectoryOption(boolean selectDirectoryOption) {
        this.selectDirectoryOption = selectDirectoryOption; }

    public void addDirectoryListener(DirectorySelectedListener dirListener) {
        dirListenerList.add(dirListener); }

    public void removeDirectoryListener(DirectorySelectedListener dirListener) {
        dirListenerList.remove(dirListener); }

    /**
     * Show file dialog
     */
    public void show() {
        me=createFileDialog();
        me.show();
    }

    public interface FileSelectedListener {
        void fileSelected(File file); }
    public interface DirectorySelectedListener {
        void directorySelected(File directory); }

    private void fireFileSelectedEvent(final File file) {
        fileListenerList.fireEvent(new ListenerListEx.FireHandler<FileSelectedListener>() {
            public void fireEvent(FileSelectedListener listener) { listener.fileSelected(file); } });
    }
    private void fireDirectorySelectedEvent(final File directory) {
        dirListenerList.fireEvent(new ListenerListEx.FireHandler<DirectorySelectedListener>() {
            public void fireEvent(DirectorySelectedListener listener) { listener.directorySelected(directory); } });
    }

    /**
     * Sets the current directory and rebuilds fileList. A missing directory yields an empty list
     * without a parent entry. A null from path.list becomes an empty array in sortStringArray.
     */
    private void loadFileList(File path) {
        this.currentFile = path;
        List<String> r = new ArrayList<String>();
        if (path.exists()) {
            if (path.getParentFile() != null) r.add(PARENT_DIR);
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    boolean showReadableFile = true;
                    // Directories pass on the name filter alone; the suffix filter and the
                    // readability check apply only to files.
                    if(fileNameContain!=null) showReadableFile=filename.toLowerCase().contains(fileNameContain.toLowerCase());
                    return ((showReadableFile) && sel.isDirectory());
                }
            };
            String[] fileList1 = path.list(filter);
            fileList1 = sortStringArray(fileList1);

             filter = new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    boolean showReadableFile = false;
                    // A file is listed only if readable, not a directory, ending with fileEndsWith
                    // when set, and containing fileNameContain when set.
                    if(!sel.canRead()) return showReadableFile;

                    if( sel.isDirectory() ) return showReadableFile;

                    if( fileEndsWith!=null ) showReadableFile=filename.toLowerCase().endsWith(fileEndsWith);
                    else showReadableFile=true;
                    if(fileNameContain!=null) showReadableFile=showReadableFile?filename.toLowerCase().contains(fileNameContain.toLowerCase()):false;
                    return showReadableFile;
                }
            };
            String[] fileList2 = path.list(filter);
            fileList2 = sortStringArray(fileList2);

            String[] fileList = new String[fileList1.length+fileList2.length];
            for(int i=0;i<fileList1.length;i++) fileList[i] = fileList1[i];
            for(int i=0;i<fileList2.length;i++) fileList[fileList1.length+i] = fileList2[i];

            for(String file: fileList)
                r.add(file);
        }
        this.fileList = r.toArray(new String[]{});
    }

    /**
     * Sorts in place by case-insensitive comparison, swapping whenever a later entry compares
     * smaller, in O(n²) steps. For example, {"b","A","c"} becomes {"A","b","c"}. Null or empty
     * input returns a new empty array.
     */
    private String[] sortStringArray(String[] arr) {
            String[] resultString = arr;
        if(arr!=null && arr.length!=0) {
            for (int i = 0; i < resultString.length; i++) {
                for (int j = i; j < resultString.length; j++) {
                    if (resultString[i].toLowerCase().compareTo(resultString[j].toLowerCase()) > 0) {
                        String temp = resultString[i];
                        resultString[i] = resultString[j];
                        resultString[j] = temp;
                    }
                }
            }
        }else{
            resultString = new String[]{};
        }
        return resultString;
    }

    private File getChosenFile(String fileChosen) {
        if (fileChosen.equals(PARENT_DIR)) return currentFile.getParentFile();
        else return new File(currentFile, fileChosen);
    }

    private void setFileEndsWith(String fileEndsWith) { this.fileEndsWith = fileEndsWith != null ? fileEndsWith.toLowerCase() : fileEndsWith; }

    private void setFileNameContain(String fileNameContain) { this.fileNameContain = fileNameContain != null ? fileNameContain.toLowerCase() : fileNameContain; }

    /**
     * Binds fileList entries to reusable grid cells and wires their touch and click handling.
     */
    private class fileAdapter extends BaseAdapter {
        Context mContext;
        public fileAdapter(Context c) {  mContext = c; }

        /**
         * Reports 0 entries if reading fileList throws.
         */
        @Override
        public int getCount() {
            try {
                return fileList.length;
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public String getItem(int position) {
            return fileList[position];
        }

        @Override
        public View getView(int pos, View cell, ViewGroup parent) {
            String strFileName = getItem(pos);
            final File chosenFile = getChosenFile(strFileName);

            ViewHolder holder;
            if (cell == null) {
                LayoutInflater mInflater = LayoutInflater.from(mContext);
                cell = mInflater.inflate(R.layout.filecell_fullwidth, parent, false);

                holder = new ViewHolder();
                holder.text = cell.findViewById(R.id.label);
                holder.image = cell.findViewById(R.id.imgIcon);
                // Store the cell reference for later use.
                cell.setTag(holder);
            } else {
                holder = (ViewHolder) cell.getTag();
            }

            // Cells are reused, so the old tag and bitmap are cleared first. Otherwise a stale
            // image could remain, or the loader could match a cell now showing another entry.
            holder.image.setTag(null);
            holder.image.setImageBitmap(null);
            if (chosenFile.isDirectory()) {
                holder.image.setImageDrawable(folderIcon);
            } else {
                boolean foundThumnail = false;
                // The suffix test is case-sensitive, so a name like photo.JPG skips the thumbnail
                // path and goes to the app-icon lookup below.
                if(strFileName.endsWith(".jpg") || strFileName.endsWith(".jpeg") || strFileName.endsWith(".png") || strFileName.endsWith(".gif")){
                    final String fileName = chosenFile.getAbsolutePath();
                    // Pushes onto the stack of the dialog built by createFileDialog, which runs
                    // before the grid binds any cell.
                    thumbnailLoadList.push(fileName);
                    holder.image.setTag(fileName);
                    foundThumnail = true;
                }

                if(!foundThumnail) {
                    // Uses the icon of the first activity that handles ACTION_VIEW for the
                    // extension's MIME type. Worker.getMimeTypeModed is the fallback when
                    // MimeTypeMap knows no type. Any exception, such as get(0) on an empty result,
                    // leaves the launcher icon.
                    if (strFileName.indexOf(".") >= 0) {
                        try {
                            PackageManager pm = mContext.getPackageManager();
                            MimeTypeMap myMime = MimeTypeMap.getSingleton();
                            String fileExt = strFileName.substring(strFileName.lastIndexOf(".") + 1).toLowerCase();
                            String mimeType = myMime.getMimeTypeFromExtension(fileExt);
                            if (mimeType==null) {
                                ArrayList<String> mimeTypes=Worker.getMimeTypeModed(fileExt);
                                if( ! (mimeTypes==null || mimeTypes.isEmpty()) ){
                                    mimeType=mimeTypes.get(0).toString();
                                }
                            }
                            Intent newIntent = new Intent(Intent.ACTION_VIEW);
                            newIntent.setDataAndType(Uri.fromFile(new File(strFileName)), mimeType);
                            List<ResolveInfo> resInfo = pm.queryIntentActivities(
                                    newIntent,
                                    PackageManager.MATCH_DEFAULT_ONLY);

                            String defaultPackage = resInfo.get(0).activityInfo.packageName;
                            PackageInfo packageInfo = pm.getPackageInfo(defaultPackage, 0);
                            Drawable icon = Worker.getIcon(packageInfo);
                            if (icon != null) {
                                holder.image.setImageDrawable(icon);
                                foundThumnail=true;
                            }
                        } catch (Exception e) { }
                    }
                    if( !foundThumnail ) {
                        holder.image.setImageResource(R.mipmap.ic_launcher);
                    }
                }
            }
            holder.text.setText(strFileName);
            // Highlights the cell while pressed or moved. Returning false lets the click listener
            // still fire.
            cell.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if ( (event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_MOVE)) {
                        // set background color
                        v.setBackgroundColor(myTransBlue);
                    } else {
                        v.setBackgroundColor(Color.TRANSPARENT);
                    }
                    return false;
                }
            });
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Entering a directory clears the name filter, reloads the list and sets the
                    // adapter again so the grid rebuilds from the new entries.
                    if (chosenFile.isDirectory()) {
                        fileNameContain="";
                        loadFileList(chosenFile);
                        contentGv.setAdapter(myFileAdapter);
                    }
                    else {
                        // Listeners run before the dialog closes. Dismissal then triggers
                        // onDismiss, which stops this dialog's loader thread.
                        fireFileSelectedEvent(chosenFile);
                        me.cancel(); me.dismiss();
                    }
                }
            });
            return cell;
        }
        /**
         * Caches the icon and label views of a cell, stored as the cell's tag so reuse avoids
         * findViewById.
         */
        class ViewHolder {
            public ImageView image;
            public TextView text;
        }
    }
}
