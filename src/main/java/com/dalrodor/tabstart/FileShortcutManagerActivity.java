/*
 * Manages the saved file and folder shortcuts: it shows them in a grid and lets the user add,
 * edit, enable or disable, and delete them, and pick a preferred app to open each one. Shortcuts
 * are loaded through Worker on a background thread into allFiles, and the UI work then continues
 * on the main thread. Grid positions are indices into allFiles. startEditor writes the chosen
 * index into fileNoTv and sets editCB to mark edit mode, and the save handler reads both back.
 * Every change is written through Worker, then the list is reloaded and rebound, and
 * TabStartService is told to rebind its own grid.
 */
package com.dalrodor.tabstart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalrodor.tabstart.Worker.fileshortcut;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public
class FileShortcutManagerActivity
extends AppCompatActivity
{

/**
 * Set in onResume and cleared in onPause, so it is non-null only while an instance is between
 * those two callbacks.
 */
public static FileShortcutManagerActivity FSMInstance = null;
/**
 * Language code seen at the last onResume. It is static, so it survives the restart done on a
 * language change; empty means no resume has happened yet in this process.
 */
private static String curLang = "";
/**
 * Folder the browse dialog opens in. The file and folder listeners set it to the parent of the
 * picked item, and startEditor sets it to the folder of the shortcut being edited; it is static,
 * so it carries over between instances.
 */
private static String lastPath = "";
/**
 * Editor overlay; whether it is VISIBLE is the only record of the editor being open, and
 * onBackPressed reads it.
 */
private LinearLayout editPad;
private LinearLayout editPadSub;
private PackageManager pm;
private RelativeLayout openWithRow;
/**
 * Checked means the editor holds an existing shortcut whose allFiles index is in fileNoTv;
 * unchecked means a new shortcut.
 */
private CheckBox editCB;
private CheckBox activeCB;
/**
 * Holds the edited index as text; the save handler parses it back with Integer.parseInt.
 */
private TextView fileNoTv;
/**
 * Package name of the chosen open-with app, or empty for none; its text is stored as the
 * shortcut's preferred app on save.
 */
private TextView openWithPackageTv;
private TextView openWithAppnameTv;
private ImageView openWithIcon;
private EditText fileTitleEt;
private EditText fileLocationEt;
private ImageButton cancelBtn;
private ImageButton saveBtn;
private ImageButton optionBtn;
private ImageButton exitBtn;
private ImageButton newBtn;
private ImageButton openWithBtn;
private ImageButton browseBtn;
private GridView gvs;
/**
 * Replaced as a whole by the background load and by bindMyFileShortcutGrid(true), never edited in
 * place; the grid adapter reads it by position on every call.
 */
private ArrayList<fileshortcut> allFiles = new ArrayList<fileshortcut>();
/**
 * Rows of the open-with dialog. Index 0 and the last index are placeholders for "any" and "other",
 * and real apps lie between; three resolved apps give size 5, with apps at rows 1 to 3.
 */
private List<ResolveInfo> resinf;
private ListAdapter appsAdapter;
private AlertDialog.Builder popupBuilder;

/**
 * Puts the picked file's absolute path into the location field and remembers its folder as the
 * next browse start.
 */
private
fileDialogEx.FileSelectedListener fsl = new fileDialogEx.FileSelectedListener()
{
public
void fileSelected( File file )
{
    lastPath = file.getParent();
    String fullPath = file.getAbsolutePath();
    fileLocationEt.setText( fullPath );
}
};

/**
 * Same as fsl but for a picked folder; lastPath becomes the folder's parent, so the next browse
 * opens one level above the folder.
 */
private
fileDialogEx.DirectorySelectedListener dsl = new fileDialogEx.DirectorySelectedListener()
{
public
void directorySelected( File folder )
{
    lastPath = folder.getParent();

    String fullPath = folder.getAbsolutePath();
    fileLocationEt.setText( fullPath );
}
};


@Override
protected
void onCreate( Bundle savedInstanceState )
{
    super.onCreate( savedInstanceState );
    // The saved language, if any, is applied before setContentView, so the layout is inflated
    // after the locale change.
    String langNewCode = Worker.getLanguage( this, "" );
    if ( !langNewCode.equals( "" ) )
        Worker.setLocale( this, langNewCode, getResources().getDisplayMetrics() );
    setContentView( R.layout.activity_file_shortcut_manager );
    pm = this.getPackageManager();

    editCB = findViewById( R.id.editCB );
    activeCB = findViewById( R.id.activeCB );
    fileNoTv = findViewById( R.id.fileNoTv );
    openWithRow = findViewById( R.id.openWithRow );
    openWithPackageTv = findViewById( R.id.openWithPackageTv );
    openWithAppnameTv = findViewById( R.id.openWithAppnameTv );
    openWithIcon = findViewById( R.id.openWithIcon );
    fileTitleEt = findViewById( R.id.fileTitleEt );
    fileLocationEt = findViewById( R.id.fileLocationEt );

    optionBtn = findViewById( R.id.optionBtn );
    optionBtn.setOnClickListener( new View.OnClickListener()
                                  {
                                      public
                                      void onClick( View v )
                                      {
                                          Intent intent = new Intent( FileShortcutManagerActivity.this, PreferencesActivity.class );
                                          startActivity( intent );
                                      }
                                  }
                                  );

    exitBtn = findViewById( R.id.exitBtn );
    exitBtn.setOnClickListener( new View.OnClickListener()
                                   {
                                       @Override
                                       public
                                       void onClick( View v )
                                       {
                                           // The service rebinds its grid before this screen
                                           // closes, so edits made here show there.
                                           TabStartService.bindFileShortcutGridFromOutside();
                                           finish();
                                       }
                                   }
                                   );
    gvs = findViewById( R.id.gvs );

    newBtn = findViewById( R.id.addNewBtn );
    newBtn.setOnClickListener( new View.OnClickListener()
                               {
                                   public
                                   void onClick( View view )
                                   {
                                       startEditor( -1 );
                                   }
                               }
                               );

    saveBtn = findViewById( R.id.saveBtn );
    saveBtn.setOnClickListener( new View.OnClickListener()
                                {
                                    public
                                    void onClick( View view )
                                    {
                                        // Checks run in order: the location must exist, then the
                                        // title must be non-empty, then the title must be unique
                                        // among the other shortcuts.
                                        String titleStr = fileTitleEt.getText().toString();
                                        String locationStr = fileLocationEt.getText().toString();
                                        boolean isExist = Worker.isExist( locationStr );
                                        if ( !isExist )
                                            Toast.makeText( FileShortcutManagerActivity.this, getString( R.string.file_folder_not_exist ), Toast.LENGTH_SHORT ).show();
                                        else
                                            if ( titleStr.equals( "" ) )
                                                Toast.makeText( FileShortcutManagerActivity.this, getString( R.string.please_enter_title ), Toast.LENGTH_SHORT ).show();
                                            else
                                                {
                                                    // Slashes are removed before the duplicate check and
                                                    // the save, so the check compares the stored form;
                                                    // "a/b" is saved as "ab" and clashes with an
                                                    // existing "ab".
                                                    titleStr = titleStr.replace( "/", "" );
                                                    boolean activeChk = activeCB.isChecked();
                                                    // The index is the one startEditor wrote into
                                                    // fileNoTv and points into allFiles as loaded when
                                                    // the editor opened; -1 for a new shortcut.
                                                    int index = editCB.isChecked() ? Integer.parseInt( fileNoTv.getText().toString() ) : -1;
                                                    // checking for duplicates among the other shortcuts
                                                    for ( int ii = 0; ii < allFiles.size(); ii++ )
                                                    {
                                                        fileshortcut cur = allFiles.get( ii );
                                                        // Skipping the edited entry's own index lets an edit
                                                        // keep its title; with index -1 no entry is skipped.
                                                        if ( ii != index && cur.mTitle.equals( titleStr ) )
                                                        {
                                                            Toast.makeText( FileShortcutManagerActivity.this, titleStr + getString( R.string.already_exist ), Toast.LENGTH_SHORT ).show();
                                                            return;
                                                        }
                                                    }
                                                    if ( editCB.isChecked() == true )
                                                    {
                                                        // Edit mode deletes the old entry by its old title
                                                        // before saving the new one, so a rename leaves no
                                                        // stale entry.
                                                        fileshortcut cur = allFiles.get( index );
                                                        Worker.deletefileshortcut( FileShortcutManagerActivity.this, cur.mTitle );
                                                    }
                                                    // The open-with package text may be empty, which
                                                    // saves the shortcut with no preferred app.
                                                    fileshortcut sc = new fileshortcut( titleStr, locationStr, openWithPackageTv.getText().toString(), activeChk );
                                                    Worker.savefileshortcut( FileShortcutManagerActivity.this, sc );
                                                    // The list is reloaded from storage rather than
                                                    // patched, so grid positions match the stored order
                                                    // before the editor closes.
                                                    bindMyFileShortcutGrid( true );
                                                    closeEditor();
                                                    hideIME();
                                                    TabStartService.bindFileShortcutGridFromOutside();
                                                }
                                    }
                                }
                                );

    cancelBtn = findViewById( R.id.cancelBtn );
    cancelBtn.setOnClickListener( new View.OnClickListener()
                                  {
                                      public
                                      void onClick( View view )
                                      {
                                          // Nothing is saved; the list is re-read and the editor
                                          // closed, dropping whatever was typed.
                                          bindMyFileShortcutGrid( true );
                                          closeEditor();
                                          hideIME();
                                      }
                                  }
                                  );

    openWithBtn = findViewById( R.id.openWithBtn );
    openWithBtn.setOnClickListener( new View.OnClickListener()
                                    {
                                        @Override
                                        public
                                        void onClick( View v )
                                        {
                                            // Builds an intent that matches the typed path, so the
                                            // dialog only lists apps the system resolves for it.
                                            String path = fileLocationEt.getText().toString();
                                            if ( Worker.isExist( path ) )
                                            {
                                                fileshortcut file = new fileshortcut( "", path, "", false );
                                                Intent intent = null;
                                                if ( Worker.isExistFile( file ) )
                                                {
                                                    MimeTypeMap mime = MimeTypeMap.getSingleton();

                                                    // A file whose path has no dot gets no intent, so no
                                                    // dialog opens. For "/sdcard/Notes.TXT" the text
                                                    // after the last dot is lowercased to "txt" before
                                                    // the type lookup.
                                                    if ( path.indexOf( "." ) >= 0 )
                                                    {
                                                        String ext = path.substring( path.lastIndexOf( "." ) + 1 ).toLowerCase();
                                                        String type = mime.getMimeTypeFromExtension( ext );
                                                        // When the platform map knows no type, Worker's own
                                                        // list is tried and its first entry used; the type
                                                        // can still be null, and the intent then carries the
                                                        // file URI with no type.
                                                        if ( type == null )
                                                        {
                                                            ArrayList<String> types = Worker.getMimeTypeModed( ext );
                                                            if ( types != null && !types.isEmpty() )
                                                                type = types.get( 0 ).toString();
                                                        }

                                                        intent = new Intent( Intent.ACTION_VIEW );
                                                        intent.setDataAndType( Uri.fromFile( new File( path ) ), type );
                                                    }
                                                }
                                                else
                                                    if ( Worker.isExistFolder( file ) )
                                                    {
                                                        // A folder gets an intent with no action, its URI
                                                        // parsed from the raw path and typed
                                                        // "resource/folder".
                                                        Uri u = Uri.parse( path );
                                                        intent = new Intent();
                                                        intent.setDataAndType( u, "resource/folder" );
                                                    }

                                                if ( intent != null )
                                                {
                                                    // MATCH_DEFAULT_ONLY keeps only activities that
                                                    // accept the default category.
                                                    resinf = getPackageManager().queryIntentActivities( intent, PackageManager.MATCH_DEFAULT_ONLY );

                                                    resinf.add( 0, new ResolveInfo() ); // insert fake entry for "remove 'open with' entry" purpose

                                                    resinf.add( new ResolveInfo() ); // trailing fake entry for "other" apps
                                                    // The builder is rebuilt each time because its
                                                    // adapter is tied to the current resinf list.
                                                    preparePopupBuilder();
                                                    if ( popupBuilder != null )
                                                        popupBuilder.show();
                                                }
                                            }
                                            else
                                                Toast.makeText( FileShortcutManagerActivity.this, getString( R.string.file_folder_not_exist_check_location ), Toast.LENGTH_SHORT ).show();
                                        }
                                    }
                                    );

    browseBtn = findViewById( R.id.browseBtn );
    browseBtn.setOnClickListener( new View.OnClickListener()
                                  {
                                      @Override
                                      public
                                      void onClick( View v )
                                      {
                                          // The browse dialog starts in lastPath when one is set,
                                          // otherwise in a folder built from the external storage
                                          // directory.
                                          File startDir = null;
                                          if ( lastPath != null && !lastPath.equals( "" ) )
                                              startDir = new File( lastPath );
                                          else
                                              startDir = new File( Environment.getExternalStorageDirectory() + "//DIR//" );

                                          fileDialogEx fd = new fileDialogEx( FileShortcutManagerActivity.this, startDir, null, null );
                                          // Folder selection is enabled, so either listener may
                                          // deliver the result into the location field.
                                          fd.setSelectDirectoryOption( true );
                                          fd.addFileListener( fsl );
                                          fd.addDirectoryListener( dsl );
                                          fd.show();
                                      }
                                  }
                                  );

    editPad = findViewById( R.id.editPad );
    editPad.setOnClickListener( new View.OnClickListener()
                                {
                                    public
                                    void onClick( View view )
                                    {
                                        // Tapping outside the form first drops the keyboard and
                                        // field focus; only a tap made while neither field is
                                        // focused closes the editor.
                                        if ( fileTitleEt.hasFocus() |
                                             fileLocationEt.hasFocus() )
                                            {
                                                hideIME();
                                                fileTitleEt.clearFocus();
                                                fileLocationEt.clearFocus();
                                            }
                                        else
                                            closeEditor();
                                    }
                                }
                                );

    editPadSub = findViewById( R.id.editPadSub );
    // Gives the inner panel its own empty click handler, so taps on it are consumed here instead
    // of being passed to a parent's handler.
    editPadSub.setOnClickListener( new View.OnClickListener()
                                   {
                                       public
                                       void onClick( View view )
                                       {
                                           //do nothing :)
                                       }
                                   }
                                   );

    // The loader thread touches no views; it hands off to the main thread once allFiles is filled.
    Thread thread = new Thread( new Runnable()
                                {
                                public
                                void run()
                                {
                                    // Loading runs off the UI thread. allFiles stays empty until it
                                    // finishes, and all view work is deferred to the runOnUiThread
                                    // callback.
                                    allFiles = Worker.loadAllfileshortcut( FileShortcutManagerActivity.this, false );
                                    // This must run after the assignment above, because the
                                    // main-thread callback reads allFiles.
                                    continueOnUIThreadAfterFileShortcutsLoaded();
                                }
                                }
                                );
    thread.start();
}

private
void continueOnUIThreadAfterFileShortcutsLoaded()
{
    // Views may only be changed on the main thread, so the grid binding and the launch-extras
    // handling run inside runOnUiThread.
    runOnUiThread( new Runnable()
                   {
                   public
                   void run()
                   {
                       // Only a non-empty list binds the grid and honours launch extras; with no
                       // saved shortcuts the grid gets no adapter here.
                       if ( allFiles.size() > 0 )
                       {
                           bindMyFileShortcutGrid( false );
                           Bundle bundle = getIntent().getExtras();
                           if ( bundle != null )
                           {
                               // A launch with "action" set to "edit" opens the editor on the
                               // shortcut at "fileNo". Bundle.getInt returns 0 for a missing key,
                               // so a missing number opens the first shortcut; startEditor shows
                               // an empty editor for any index outside the list.
                               String command = bundle.getString( "action" );
                               if ( "edit".equals( command ) == true )
                               {
                                   try
                                   {
                                       int i = bundle.getInt( "fileNo" );
                                       if ( i >= 0 && i <= allFiles.size() )
                                           startEditor( i );
                                   }
                                   catch ( Exception ex )
                                   {
                                       Worker.log( ex.getMessage() );
                                   }
                               }
                           }
                       }
                   }
                   }
                   );
}

/**
 * Registers this instance and watches for a language change. On the first resume curLang is empty,
 * so a code such as "fr" is only recorded. If "de" is seen later, this instance finishes and
 * starts a fresh copy, whose onCreate applies the new locale.
 */
@Override
protected
void onResume()
{
    super.onResume();
    FSMInstance = this;
    String langNewCode = Worker.getLanguage( this, "" );
    if ( curLang.equals( langNewCode ) == false )
    {
        if ( curLang.equals( "" ) == false )
        {
            finish();
            Intent i = new Intent( FileShortcutManagerActivity.this, FileShortcutManagerActivity.class );
            startActivity( i );
        }
        curLang = langNewCode;
    }
}

/**
 * Back closes an open editor first; a second back leaves the screen. This path skips closeEditor
 * and hideIME.
 */
@Override
public
void onBackPressed()
{
    if ( editPad.getVisibility() == View.VISIBLE )
        editPad.setVisibility( View.GONE );
    else
        super.onBackPressed();
}

/**
 * Clearing the static reference here keeps other code from reaching a paused instance through it.
 */
@Override
protected
void onPause()
{
    super.onPause();
    FSMInstance = null;
}

@Override
protected
void onDestroy()
{
    super.onDestroy();
}


/**
 * Builds the open-with dialog over the current resinf. Row 0 means "any app" and clears the
 * choice, the last row ("other") widens the list to all launcher apps, and each row between shows
 * an installed app's label and icon, looked up by package name.
 */
private
void preparePopupBuilder()
{
    popupBuilder = new AlertDialog.Builder( this );
    popupBuilder.setCancelable( true );
    appsAdapter = new ArrayAdapter<ResolveInfo>( this, 0, resinf )
                  {
                      public
                      View getView( int position, View convertView, ViewGroup parent )
                      {
                          // Guards against positions beyond the list, which can change when the
                          // "other" row replaces it.
                          if ( position >= resinf.size() )
                              return null;
                          ViewHolder holder;
                          View view = convertView;
                          // A recycled view without a holder tag is inflated again rather than
                          // reused.
                          if ( view == null || view.getTag() == null )
                          {
                              view = View.inflate( FileShortcutManagerActivity.this, R.layout.linkcell, null );
                              holder = new ViewHolder();
                              holder.icon = view.findViewById( R.id.imgIcon );
                              holder.title = view.findViewById( R.id.label );
                              view.setTag( holder );
                          }
                          else
                              holder = (ViewHolder) view.getTag();

                          // The placeholder rows carry no activityInfo, so their text and icons
                          // come from resources instead of the package manager.
                          if ( position == 0 )
                          {
                              holder.title.setText( getString( R.string.any ) );
                              holder.icon.setImageDrawable( getResources().getDrawable( R.drawable.minussign ) );
                          }
                          else
                              if ( position == resinf.size() - 1 )
                              {
                                  holder.title.setText( getString( R.string.other ) );
                                  holder.icon.setImageDrawable( getResources().getDrawable( R.drawable.threedots ) );
                              }
                              else
                                  try
                                  {
                                      String fullpkgname = resinf.get( position ).activityInfo.packageName;
                                      PackageInfo pi = pm.getPackageInfo( fullpkgname, 0 );
                                      holder.title.setText( pi.applicationInfo.loadLabel( pm ) );
                                      holder.icon.setImageDrawable( Worker.getIcon( pi ) );
                                   }
                                  catch ( Exception ex )
                                  {
                                  }
                         // Padding is 30 raw pixels, not density-scaled, so rows look taller on
                         // low-density screens.
                         view.setPadding( 0, 30, 0, 30 );
                         return view;
                      }

                      class ViewHolder
                      {
                      ImageView icon;
                      TextView title;
                      }
                  };

    popupBuilder.setAdapter( appsAdapter,
    new DialogInterface.OnClickListener()
    {
        @Override
        public
        void onClick( DialogInterface dialog, int which )
        {
            // Clearing all three fields makes the next save store an empty preferred-app package.
            if ( which == 0 ) // Any
            {
                openWithPackageTv.setText( "" );
                openWithAppnameTv.setText( "" );
                openWithIcon.setImageDrawable( null );
            }
            else
                if ( which == resinf.size() - 1 ) // Other
                {
                    Intent preIntent = new Intent( Intent.ACTION_MAIN );
                    preIntent.addCategory( Intent.CATEGORY_LAUNCHER );
                    resinf = getPackageManager().queryIntentActivities( preIntent, PackageManager.MATCH_ALL );

                    resinf.add( 0, new ResolveInfo() ); // insert fake entry for "remove 'open with' entry" purpose
                    resinf.add( new ResolveInfo() );

                    preparePopupBuilder();
                    if ( popupBuilder != null )
                        popupBuilder.show();
                }
                else
                {
                    // The three fields are set only after getPackageInfo succeeds, so a failed
                    // lookup leaves the earlier choice in place.
                    String fullpkgname = resinf.get( which ).activityInfo.packageName;
                    try
                    {
                        PackageInfo pi = pm.getPackageInfo( fullpkgname, 0 );
                        openWithPackageTv.setText( fullpkgname );
                        openWithAppnameTv.setText( pi.applicationInfo.loadLabel( pm ) );
                        openWithIcon.setImageDrawable( Worker.getIcon( pi ) );
                    }
                    catch ( Exception ex )
                    {
                    }
                }
        }
    }
                            );
    popupBuilder.setTitle( null );
}

/**
 * The adapter holds no copy of the data and reads allFiles on each call, so after a reload a new
 * adapter has to be set before the grid shows the new list.
 */
private class myFileShortcutAdapter extends BaseAdapter
{
Context mContext;

public
myFileShortcutAdapter( Context c )
{
    mContext = c;
}

public
int getCount()
{
    return allFiles.size();
}

public
Object getItem( int id )
{
    return allFiles.get( id );
}

public
long getItemId( int id )
{
    return id;
}

public
View getView( final int position, View convertView, ViewGroup parent )
{
    ViewHolder holder;
    if ( convertView == null )
    {
        convertView = getLayoutInflater().inflate( R.layout.fileshortcutcell_manager, null );
        holder = new ViewHolder( convertView.findViewById( R.id.imgIcon ),
                                 convertView.findViewById( R.id.titleTv ),
                                 convertView.findViewById( R.id.activeCB ),
                                 convertView.findViewById( R.id.imgEdit ),
                                 convertView.findViewById( R.id.imgDel ),
                                 convertView.findViewById( R.id.titleCell )
                               );
        convertView.setTag( holder );
    }
    else
        holder = (ViewHolder) convertView.getTag();

    final fileshortcut curfile = allFiles.get( position );

    // Icons are chosen in this order: a thumbnail for .png, .jpg or .gif paths (matched
    // case-insensitively), then the preferred app's icon, then a generic icon for a file, a
    // folder, or a path that no longer exists.
    boolean isAppIconApplied = false;
    if ( curfile.mFileFullPath.toLowerCase().endsWith( ".png" ) ||
         curfile.mFileFullPath.toLowerCase().endsWith( ".jpg" ) ||
         curfile.mFileFullPath.toLowerCase().endsWith( ".gif" )
       )
        try
        {
            // A 32 dp thumbnail; at density 2.0 this asks for 64 pixels.
            Drawable d = Worker.getImageThumbnails( curfile.mFileFullPath, dpiToPixelInt( 32 ) );
            holder.icon.setImageDrawable( d );
            isAppIconApplied = true;
        }
        catch ( Exception e )
        {
            Worker.log( e.getMessage() );
        }

    if ( isAppIconApplied == false )
    {
        if ( curfile.mPreferedApp.isEmpty() == false )
            try
            {
                PackageInfo pi = pm.getPackageInfo( curfile.mPreferedApp, 0 );
                if ( pi != null )
                {
                    Drawable d = Worker.getIcon( pi );
                    holder.icon.setImageDrawable( d );
                    // Bounds are set to the drawable's own size after it is assigned.
                    holder.icon.getDrawable().setBounds( 0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight() );
                    isAppIconApplied = true;
                }
            }
            catch ( Exception ex )
            {
                Worker.log( "hey" );
            }
        if ( isAppIconApplied == false )
            if ( Worker.isExistFile( curfile ) == true )
                holder.icon.setImageDrawable( getResources().getDrawable( R.drawable.fileicon_3 ) );
            else
                if ( Worker.isExistFolder( curfile ) == true )
                    holder.icon.setImageDrawable( getResources().getDrawable( R.drawable.foldericon ) );
                else
                    holder.icon.setImageDrawable( getResources().getDrawable( R.drawable.baseicon ) );
    }

    holder.title.setTextColor( Color.BLUE );
    holder.title.setText( curfile.mTitle );
    // The old listener is detached before setChecked; on a recycled cell it belongs to another
    // shortcut and would otherwise fire and save that one.
    holder.active.setOnCheckedChangeListener( null );
    holder.active.setChecked( curfile.mIsActive );
    holder.active.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
                                              {
                                                  @Override
                                                  public
                                                  void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
                                                  {
                                                      // The stored flag is flipped and saved, and the list
                                                      // is reloaded; the first visible position is saved
                                                      // before the rebind and restored after it, because
                                                      // setting a new adapter resets the scroll.
                                                      curfile.mIsActive = !curfile.mIsActive;
                                                      Worker.savefileshortcut( FileShortcutManagerActivity.this, curfile );
                                                      int index = gvs.getFirstVisiblePosition();
                                                      bindMyFileShortcutGrid( true );
                                                      gvs.setSelection( index );
                                                      TabStartService.bindFileShortcutGridFromOutside();
                                                  }
                                              }
                                              );

    // Tapping the title and tapping the edit icon both open the editor at this grid position,
    // which equals the allFiles index.
    holder.titleCell.setOnClickListener( new View.OnClickListener()
                                         {
                                             @Override
                                             public
                                             void onClick( View v )
                                             {
                                                 startEditor( position );
                                             }
                                         }
                                         );

    // Deletion is keyed by title, which is why the save handler keeps titles unique; this path
    // asks for confirmation first.
    holder.imgDel.setOnClickListener( new View.OnClickListener()
                                      {
                                          @Override
                                          public
                                          void onClick( View v )
                                          {
                                              DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                                                                                                    {
                                                                                                        @Override
                                                                                                        public
                                                                                                        void onClick( DialogInterface dialog, int which )
                                                                                                        {
                                                                                                            if ( which == DialogInterface.BUTTON_POSITIVE )
                                                                                                            {
                                                                                                                Worker.deletefileshortcut( FileShortcutManagerActivity.this, curfile.mTitle );
                                                                                                                int i = gvs.getFirstVisiblePosition();
                                                                                                                bindMyFileShortcutGrid( true );
                                                                                                                gvs.setSelection( i );
                                                                                                                TabStartService.bindFileShortcutGridFromOutside();
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                    ;

                                              androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder( FileShortcutManagerActivity.this );
                                              builder.setMessage( getString( R.string.delete_shortcut_confirm ) + curfile.mTitle )
                                              .setPositiveButton( getString( R.string.yes ), dialogClickListener )
                                              .setNegativeButton( getString( R.string.no ), dialogClickListener ).show()
                                    ;
                                          }
                                      }
                                      );

    // A long press deletes at once, with no dialog, after a 150 ms vibration.
    holder.imgDel.setOnLongClickListener( new View.OnLongClickListener()
                                          {
                                              @Override
                                              public
                                              boolean onLongClick( View v )
                                              {
                                                  TabStartService.vibrate( FileShortcutManagerActivity.this, 150 );
                                                  Worker.deletefileshortcut( FileShortcutManagerActivity.this, curfile.mTitle );
                                                  int i = gvs.getFirstVisiblePosition();
                                                  bindMyFileShortcutGrid( true );
                                                  gvs.setSelection( i );
                                                  TabStartService.bindFileShortcutGridFromOutside();
                                                  return true;
                                              }
                                          }
                                          );

    holder.imgEdit.setOnClickListener( new View.OnClickListener()
                                       {

                                           @Override
                                           public
                                           void onClick( View v )
                                           {
                                               startEditor( position );
                                           }
                                       }
                                       );

    return convertView;
}

/**
 * Caches the six child views of a grid cell so recycled cells skip findViewById.
 */
class ViewHolder
{
ImageView icon;
TextView title;
CheckBox active;
ImageButton imgEdit;
ImageButton imgDel;
LinearLayout titleCell;

ViewHolder( ImageView icon, TextView title, CheckBox active, ImageButton imgEdit, ImageButton imgDel, LinearLayout titleCell )
{
    this.icon = icon;
    this.title = title;
    this.active = active;
    this.imgEdit = imgEdit;
    this.imgDel = imgDel;
    this.titleCell = titleCell;
}
}

}

/**
 * With load true, shortcuts are re-read from storage first. A new adapter is set each time, which
 * resets the grid's scroll, so callers that care restore the first visible position afterwards.
 */
private
void bindMyFileShortcutGrid( boolean load )
{
    if ( load == true )
        allFiles = Worker.loadAllfileshortcut( this, false );
    if ( gvs != null )
    {
        gvs.setAdapter( new myFileShortcutAdapter( this ) );
    }
}

private
void hideIME()
{
    // Any window token of this screen serves; editPad's is used to hide the keyboard.
    InputMethodManager imm = (InputMethodManager) this.getSystemService( INPUT_METHOD_SERVICE );
    imm.hideSoftInputFromWindow( editPad.getWindowToken(), 0 );
}

/**
 * Fills the editor for the shortcut at index i, or shows an empty editor for -1 or any index
 * outside allFiles, then makes the overlay visible.
 */
private
void startEditor( int i )
{
    fileshortcut sc = null;
    // The range check makes an out-of-range index from launch extras or a stale grid fall through
    // to the new-shortcut form.
    if ( i >= 0 && i < allFiles.size() )
        sc = allFiles.get( i );
    if ( sc != null )
    {
        editCB.setChecked( true );
        activeCB.setChecked( sc.mIsActive );
        // The index is kept as text so the save handler can parse it back and skip this entry in
        // its duplicate check.
        fileNoTv.setText( "" + i );
        fileTitleEt.setText( sc.mTitle );
        fileLocationEt.setText( sc.mFileFullPath );
        // The browse start defaults to the stored path. If the path exists it climbs to the
        // nearest folder: "/sdcard/Docs/a.pdf" gives "/sdcard/Docs", and a folder path stays as it
        // is.
        lastPath = sc.mFileFullPath;
        File file = new File( sc.mFileFullPath );
        if ( file.exists() )
        {
            while ( file.isDirectory() == false )
                file = file.getParentFile();

            lastPath = file.getPath();
        }
        // Only the edit branch sets the open-with row visible; the new-shortcut branch leaves its
        // visibility unchanged.
        openWithRow.setVisibility( View.VISIBLE );
        openWithPackageTv.setText( "" );
        openWithAppnameTv.setText( "" );
        openWithIcon.setImageDrawable( null );
        String preferedPackageName = sc.mPreferedApp;
        // If the preferred package is no longer installed the exception is ignored and the fields
        // stay empty, so saving then stores no preferred app.
        if ( preferedPackageName.isEmpty() == false )
            try
            {
                PackageInfo pi2 = pm.getPackageInfo( preferedPackageName, 0 );
                if ( pi2 != null )
                {
                    openWithPackageTv.setText( pi2.packageName );
                    openWithAppnameTv.setText( pi2.applicationInfo.loadLabel( pm ) );
                    openWithIcon.setImageDrawable( Worker.getIcon( pi2 ) );
                }
            }
            catch ( Exception e )
            {
            }
    }
    else
    {
        // New-shortcut state: edit mode off, "-1" as index, and every field cleared.
        editCB.setChecked( false );
        activeCB.setChecked( false );
        fileNoTv.setText( "-1" );
        fileTitleEt.setText( "" );
        fileLocationEt.setText( "" );
        openWithPackageTv.setText( "" );
        openWithAppnameTv.setText( "" );
        openWithIcon.setImageDrawable( null );
    }
    editPad.setVisibility( View.VISIBLE );
}

private
void closeEditor()
{
    // Only hides the overlay; the list is refreshed by whoever calls this.
    editPad.setVisibility( View.GONE );
    gvs.invalidate();
}

public
float getDensity()
{
    // Turns the density scale into dots per inch against the 160 dpi baseline; a scale of 2.0
    // gives 320.
    return getResources().getDisplayMetrics().density * DisplayMetrics.DENSITY_DEFAULT;
}

public
int dpiToPixelInt( float dpi )
{
    // Converts dp to whole pixels as dp times the density scale, truncated. With a scale of 1.33,
    // 32 dp gives 42.56, stored as 42.
    return (int) ( dpi * ( getDensity() / DisplayMetrics.DENSITY_DEFAULT ) );
}

}
