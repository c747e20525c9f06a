/*
 * Manages the stored links shown in a grid, where each link has a title, a URL with a tel:, sms:,
 * mailto: or http(s) scheme, an optional preferred-app package and an active flag. onCreate wires
 * the views, then loads the links on a background thread and hands off to
 * continueOnUIThreadAfterLinksLoaded. That method binds the grid, acts on the launching intent's
 * action extra and offers a link built from the clipboard. The editor pad is shared state:
 * startEditor fills its fields and records edit mode and the link position, and the save handler
 * reads them back to validate, replace and store the link. Changes go through Worker and are
 * followed by bindLinkGrid(true), which reloads allLinks and gives the grid a fresh myLinkAdapter
 * that reads that list by position. Permission requests for contacts and calls come back through
 * onRequestPermissionsResult, told apart by their request codes.
 */
package com.dalrodor.tabstart;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class LinkManagerActivity.
 */
public class LinkManagerActivity extends AppCompatActivity {
    
    /**
     * Resolves preferred-app package names to labels and icons in the editor, the open-with
     * chooser and the grid rows.
     */
    private PackageManager pm;
    
    /**
     * Rebuilt on every preparePopupBuilder call over the current resinf list.
     */
    private ListAdapter appsAdapter;
    
    
    private ImageButton exitBtn, optionBtn;
    
    /** The gvs. */
    private GridView gvs;
    
    /**
     * Editor inputs; the save handler reads both as raw text.
     */
    private EditText linkLabelEt, linkURLET;
    /**
     * editCB tells the save handler whether the editor holds an existing link (checked) or a new
     * one, and startEditor sets it. activeCB is the editor's active flag, separate from the
     * per-row checkbox of the same name in the adapter's ViewHolder.
     */
    private CheckBox editCB, activeCB, confirmEachCB;
    private ImageButton newBtn, saveBtn, cancelBtn, webBtn, telBtn, smsBtn, mailBtn, addContactBtn, openWithBtn;
    private ImageButton addFavConBtn, newFromClipboardBtn;
    /**
     * linkNoTv holds the edited link's position in allLinks as text, or "-1" for a new link.
     * openWithPackageTv holds the chosen preferred package, and its text is saved with the link,
     * where an empty string means no preferred app.
     */
    private TextView linkNoTv, openWithPackageTv, openWithAppnameTv;
    private ImageView openWithIcon;
    private LinearLayout editPad, editPadSub, confirmPad, confirmPadSub;
    private RelativeLayout openWithRow;
    
    /**
     * Open-with chooser entries. Index 0 and the last index are blank placeholders for the "any"
     * and "other" rows, so real apps sit between them.
     */
    private List<ResolveInfo> resinf;
    private AlertDialog.Builder popupBuilder;
    
    private TextView  confirmYesTv, confirmNoTv;
    
    /**
     * Static, so it outlives a single activity instance. An empty value means no language has been
     * recorded yet, which onResume treats as a fresh start.
     */
    private static String curLang = "";
    
    /** The Constant requestCodePickContact. */
    private final int requestCodePickContact = 1;
    
    /**
     * Replaced by a newly loaded list rather than edited in place, both by the loader thread and
     * by bindLinkGrid(true). Row positions used by the adapter and by linkNoTv refer to the list
     * current at the time they were taken.
     */
    private ArrayList<Worker.link> allLinks = new ArrayList<Worker.link>();
    
    /**
     * Points to the running activity between onResume and onPause, and is null outside that
     * window.
     */
    public static LinkManagerActivity LMAInstance;
    
    /**
     * Distinct codes let onRequestPermissionsResult tell which flow asked. Contact pick opens the
     * contact picker on grant, contact read shows the favourites confirmation pad, and call phone
     * comes from the check made after loading.
     */
    final int PERMISSION_REQUEST_CONTACT_PICK = 555, PERMISSION_REQUEST_CONTACT_READ = 556, PERMISSION_REQUEST_CALL_PHONE = 557;
    /**
     * Used by the exit button so that the activity finishes once the call permission request is
     * answered.
     */
    final int PERMISSION_REQUEST_CALL_PHONE_THENFINISH = 558;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The stored language is applied before setContentView so that the inflated layout picks
        // up resources for that locale. An empty value keeps the device default.
        String lang = Worker.getLanguage(LinkManagerActivity.this, "");
        if (!lang.equals("")) {
            Worker.setLocale(LinkManagerActivity.this, lang, getResources().getDisplayMetrics());
        }
        
        
        setContentView(R.layout.activity_link_manager);
        
        
        
        pm = getPackageManager();
        editCB = findViewById(R.id.editCB);
        activeCB = findViewById(R.id.activeCB);
        linkNoTv = findViewById(R.id.linkNoTv);
        linkLabelEt = findViewById(R.id.linkLabelEt);
        linkURLET = findViewById(R.id.linkURLEt);
        
        openWithRow = findViewById(R.id.openWithRow);
        openWithPackageTv = findViewById(R.id.openWithPackageTv);
        openWithAppnameTv = findViewById(R.id.openWithAppnameTv);
        openWithIcon = findViewById(R.id.openWithIcon);
        
        confirmEachCB = findViewById(R.id.confimEachCB);
        
        
        //////////////
        // OPTION BTN
        //////////////
        optionBtn = findViewById(R.id.optionBtn);
        // Opens PreferencesActivity on top of this one. A language change made there is caught in
        // onResume when this activity comes back.
        optionBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkManagerActivity.this.startActivity(new Intent(LinkManagerActivity.this, PreferencesActivity.class));
                return;
            }
        });
        
        //////////////
        // EXIT BTN
        //////////////
        exitBtn = findViewById(R.id.exitBtn);
        // Before leaving, checks whether any active tel: link exists without CALL_PHONE being
        // granted. If so, finishing is left to the THENFINISH branch of
        // onRequestPermissionsResult. The scheme test is case-sensitive, which matches links saved
        // here because the save handler lowercases the scheme.
        exitBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // TabStartService is notified through bindLinkGridFromoutside before the
                // permission check, so the call happens even when finishing is deferred.
                TabStartService.bindLinkGridFromoutside();
                if (allLinks != null) {
                    boolean hasTelActive = false;
                    for (int i = 0 ; i < allLinks.size() ; i++) {
                        Worker.link theLink = allLinks.get(i);
                        if (theLink.mUrl.startsWith("tel:") && theLink.mIsActive) {
                            hasTelActive = true;
                            break;
                        }
                    }
                    
                    if (hasTelActive && !isCallPhonePermissionGranted()) {
                        requestCallPhonePermission(PERMISSION_REQUEST_CALL_PHONE_THENFINISH);
                    }
                    else {
                        finish();
                    }
                }
                else {
                    finish();
                }
            }
        });
        
        
        gvs = findViewById(R.id.gvs);
        
        
        /////////////////
        // NEW LINK BTN
        /////////////////
        newBtn = findViewById(R.id.addNewBtn);
        // -1 is out of range, so startEditor clears every field and opens the editor in new-link
        // mode.
        newBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                
                startEditor(-1);
            }
        });
        
        ///////////////
        // SAVE BTN
        ///////////////
        saveBtn = findViewById(R.id.saveBtn);
        // Validates in a fixed order: non-empty label, a recognized prefix for active links, then
        // a unique title. Nothing is written until all three pass, so a rejected save leaves the
        // stored link untouched.
        saveBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String linkLabel = linkLabelEt.getText().toString();
                String linkUrlRaw = linkURLET.getText().toString();
                // Only the scheme, up to the first colon, is saved lowercase, so the prefix checks
                // hold while the rest of the URL keeps its case.
                String linkUrlLowerCase = linkUrlRaw.toLowerCase();
                // String.indexOf returns -1 when there is no colon, so schemeEnd becomes 0, the
                // scheme substring is empty and the whole URL is kept exactly as typed.
                int schemeEnd = linkUrlRaw.indexOf(':') + 1;
                boolean isLinkActive = activeCB.isChecked();
                
                
                
                // The label is tested before slashes are stripped, so a label made only of "/"
                // passes here and is saved as an empty title.
                if (linkLabel.equals("")) {
                    Toast.makeText(LinkManagerActivity.this, getString(R.string.please_enter_label), Toast.LENGTH_SHORT).show();
                    return;
                }
                
                
                // Every "/" is removed, so "a/b" is stored and compared as "ab". The duplicate
                // check below therefore uses the stripped label.
                linkLabel = linkLabel.replace("/", "");
                
                // The prefix rule applies only to active links; an inactive link may hold any
                // text. The test runs on the lowercased copy, so "TEL:123" is accepted.
                if (!linkUrlLowerCase.startsWith("sms:") && !linkUrlLowerCase.startsWith("tel:") && !linkUrlLowerCase.startsWith("http://") &&
                        !linkUrlLowerCase.startsWith("https://") && !linkUrlLowerCase.startsWith("mailto:") && isLinkActive) {
                    Toast.makeText(LinkManagerActivity.this, getString(R.string.active_link_prefix_note), Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // An edit replaces the stored link: the old one is deleted by its title and the
                // new one saved, so a renamed link does not leave its old entry behind. linkNoTv
                // holds the index that startEditor wrote. The duplicate-title check skips the
                // edited link itself.
                int linkNo = editCB.isChecked() ? Integer.parseInt(linkNoTv.getText().toString()) : -1;
                // Title matching is exact and case-sensitive, so "Home" and "home" can both be
                // saved.
                for (int i = 0 ; i < allLinks.size() ; i++) {
                    if (i != linkNo && allLinks.get(i).mTitle.equals(linkLabel)) {
                        Toast.makeText(LinkManagerActivity.this, linkLabel + LinkManagerActivity.this.getString(R.string.already_exist), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // linkNo still points at the link as it was when the editor opened, so its old
                // title is what gets deleted even if the label was changed.
                if (editCB.isChecked()) {
                    Worker.deleteLink(LinkManagerActivity.this, allLinks.get(linkNo).mTitle);
                }
                Worker.link newLink = new Worker.link(linkLabel, linkUrlRaw.substring(0, schemeEnd).toLowerCase() + linkUrlRaw.substring(schemeEnd), openWithPackageTv.getText().toString(), isLinkActive, LinkManagerActivity.this);
                Worker.saveLink(LinkManagerActivity.this, newLink);
                // Reloading from storage makes allLinks and the grid show the saved link. The
                // editor is closed and the keyboard hidden only after this.
                bindLinkGrid(true);
                closeEditor();
                hideIME();
                
                TabStartService.bindLinkGridFromoutside();
                
            }
            
        });
        
        ////////////////
        // CANCEL BTN
        ////////////////
        cancelBtn = findViewById(R.id.cancelBtn);
        // Nothing is saved. The fields keep their text until the next startEditor call overwrites
        // them.
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeEditor();
                hideIME();
            }
        });
        
        ////////////////////////
        // WEB/TEL/SMS/MAIL BTN
        ///////////////////////
        webBtn = findViewById(R.id.webBtn);
        // The scheme buttons rewrite only the prefix of the URL field. The contact picker button
        // is shown for tel and sms, whose URLs hold phone numbers, and hidden for web and mail.
        webBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                prefixlinkURLET(type.http);
                addContactBtn.setVisibility(View.GONE);
            }
        });
        
        telBtn = findViewById(R.id.telBtn);
        telBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                prefixlinkURLET(type.tel);
                addContactBtn.setVisibility(View.VISIBLE);
                
            }
        });
        
        smsBtn = findViewById(R.id.smsBtn);
        smsBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                prefixlinkURLET(type.sms);
                addContactBtn.setVisibility(View.VISIBLE);
                
            }
        });
        
        mailBtn = findViewById(R.id.mailBtn);
        mailBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                prefixlinkURLET(type.mail);
                addContactBtn.setVisibility(View.GONE);
                
            }
        });
        
        ////////////////
        // OPEN WITH BTN
        ////////////////
        openWithBtn = findViewById(R.id.openWithBtn);
        // Builds an intent that matches the URL's scheme and asks the package manager which
        // activities can handle it, then shows them in a chooser. sms: uses ACTION_SENDTO, while
        // http, mailto and any other text use ACTION_VIEW. The lowercased URL is used only for
        // this query and is never saved.
        openWithBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String linkLowerCase = linkURLET.getText().toString().toLowerCase();
                Intent intent = null;
                if (linkLowerCase.startsWith("http")) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkLowerCase));
                    
                }
                else if (linkLowerCase.startsWith("mailto:")) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkLowerCase));
                }
                else if (linkLowerCase.startsWith("sms:")) {
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(linkLowerCase));
                }
                else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkLowerCase));
                }
                // MATCH_ALL asks the package manager not to filter the matching activities, so
                // more than just the default handlers can be listed.
                resinf = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);
                
                
                
                // Placeholders at both ends give the chooser its "any" row at index 0 and "other"
                // row at the last index. Example: three handlers give a list of five, with the
                // apps at positions 1 to 3.
                resinf.add(0, new ResolveInfo());
                resinf.add(new ResolveInfo());
                
                preparePopupBuilder();
                if (popupBuilder != null) {
                    popupBuilder.show();
                }
            }
        });
        ////////////////////
        // ADD CONTACT BTN
        ////////////////////
        addContactBtn = findViewById(R.id.addContactBtn);
        {
            // With READ_CONTACTS granted, opens the phone-number picker, whose result arrives in
            // onActivityResult under requestCodePickContact. Otherwise the permission is requested
            // and the CONTACT_PICK branch opens the same picker once it is granted.
            addContactBtn.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if(ContextCompat.checkSelfPermission(LinkManagerActivity.this, Manifest.permission.READ_CONTACTS)
                            == PackageManager.PERMISSION_GRANTED){
                        
                        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
                        pickContactIntent.setType(Phone.CONTENT_TYPE); // Show user only contacts w/ phone numbers
                        startActivityForResult(pickContactIntent, requestCodePickContact);
                    }
                    
                    else {
                        ActivityCompat.requestPermissions(LinkManagerActivity.this,
                                new String[]{Manifest.permission.READ_CONTACTS},
                                PERMISSION_REQUEST_CONTACT_PICK);
                    }
                    
                    
                }
            });
            
        }
        
        ////////////////////
        // ADD FAV CONTACT BTN
        ////////////////////
        addFavConBtn = findViewById(R.id.addNewFromFavContactBtn);
        {
            // Shows the confirmation pad for creating links from starred contacts. Without
            // READ_CONTACTS the pad appears only after the CONTACT_READ request is granted.
            addFavConBtn.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if(ContextCompat.checkSelfPermission(LinkManagerActivity.this, Manifest.permission.READ_CONTACTS)
                            == PackageManager.PERMISSION_GRANTED){
                        
                        confirmPad.setVisibility(View.VISIBLE);
                    }
                    else {
                        ActivityCompat.requestPermissions(LinkManagerActivity.this,
                                new String[]{Manifest.permission.READ_CONTACTS},
                                PERMISSION_REQUEST_CONTACT_READ);
                    }
                }
            });
        }
        
        confirmPad = findViewById(R.id.confirmPad);
        {
            // A tap on the dimmed area around the dialog box dismisses the pad without creating
            // anything.
            confirmPad.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    confirmPad.setVisibility(View.GONE);
                }
            });
        }
        
        confirmPadSub = findViewById(R.id.confirmPadSub);
        {
            // Swallow clicks so they do not reach the pad behind
            confirmPadSub.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                }
            });
        }
        
        confirmYesTv = findViewById(R.id.confirmYes);
        {
            // Reads the per-contact confirmation choice at the moment of the tap, then closes the
            // pad. Any per-contact dialogs are created during the call and appear over the
            // activity.
            confirmYesTv.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    boolean confirmEach = confirmEachCB.isChecked();
                    createLinksForFavouriteContacts(confirmEach);
                    confirmPad.setVisibility(View.GONE);
                }
            });
            
            // Gives press feedback with a translucent grey background while the finger is down or
            // moving, and clears it on any other action such as up or cancel. Returning false lets
            // the event continue, so the click listener still fires.
            confirmYesTv.setOnTouchListener(new OnTouchListener() {
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    
                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                        confirmYesTv.setBackgroundColor(Color.parseColor("#55888888"));
                    }
                    else {
                        confirmYesTv.setBackgroundColor(Color.TRANSPARENT);
                    }
                    return false;
                }
            });
        }
        
        confirmNoTv = findViewById(R.id.confirmNo);
        {
            confirmNoTv.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    confirmPad.setVisibility(View.GONE);
                }
            });
            
            // Same press feedback as the yes button. The click itself only hides the pad.
            confirmNoTv.setOnTouchListener(new OnTouchListener() {
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    
                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                        confirmNoTv.setBackgroundColor(Color.parseColor("#55888888"));
                    }
                    else {
                        confirmNoTv.setBackgroundColor(Color.TRANSPARENT);
                    }
                    return false;
                }
            });
        }
        //////////////////////
        // SMALL PAD CLICK
        //////////////////////
        editPad = findViewById(R.id.editPad);
        // The first tap outside the editor box only hides the keyboard and clears focus when a
        // text field is focused. A tap with no field focused closes the editor without saving.
        editPad.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (linkURLET.hasFocus() | linkLabelEt.hasFocus()) {
                    hideIME();
                    linkURLET.clearFocus();
                    linkLabelEt.clearFocus();
                }
                else {
                    closeEditor();
                }
            }
        });
        
        editPadSub = findViewById(R.id.editPadSub);
        // Swallow clicks so they do not reach the pad behind
        editPadSub.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
            }
        });
        {
            // Kept hidden until the clipboard check after loading finds a URL that is not yet
            // saved.
            newFromClipboardBtn = findViewById(R.id.addNewFromClipboardBtn);
            newFromClipboardBtn.setVisibility(View.GONE);
            
            
            // Loading runs off the main thread. Until it finishes, allLinks is the empty initial
            // list, so the save duplicate check and the exit check see no links.
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    
                    
                    allLinks = Worker.loadAllLink(LinkManagerActivity.this, false);
                    
                    continueOnUIThreadAfterLinksLoaded();
                }
            }
                    ).start();
        }
        
    }
    
    
    /**
     * Runs the post-load steps on the UI thread in order: bind the grid or offer sample links, act
     * on the intent's "action" extra, then check the clipboard. The clipboard check comes last,
     * and its early returns end this runnable.
     */
    private void continueOnUIThreadAfterLinksLoaded()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The thread has just loaded the list, so the grid is bound without another
                // reload. The call-permission check here uses the code that does not finish the
                // activity afterwards.
                if (allLinks.size() != 0) {
                    bindLinkGrid(false);
                    boolean hasTelActive = false;
                    for (int i = 0 ; i < allLinks.size() ; i++) {
                        Worker.link theLink = allLinks.get(i);
                        if (theLink.mUrl.startsWith("tel:") && theLink.mIsActive) {
                            hasTelActive = true;
                            break;
                        }
                    }
                    
                    if (hasTelActive && !isCallPhonePermissionGranted()) {
                        requestCallPhonePermission(PERMISSION_REQUEST_CALL_PHONE);
                    }
                }
                else {
                    // One callback serves both buttons; only the positive button generates sample
                    // links and reloads the grid, and the negative button just lets the dialog
                    // close.
                    DialogInterface.OnClickListener dialogCallback = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                
                                Worker.generateSampleLinks(LinkManagerActivity.this);
                                bindLinkGrid(true);
                            }
                        };
                    };
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(LinkManagerActivity.this);
                    builder.setMessage(getString(R.string.generate_sample_link_confirm)).setPositiveButton(getString(R.string.yes), dialogCallback).setNegativeButton(getString(R.string.no), dialogCallback).show();
                }
                
                // CHECK FOR LINK PASSED IN
                {
                    // The launching intent may carry "action" set to "newfromclipboard", which
                    // opens the editor from the clipboard, or "edit" together with an int
                    // "linkNo", which opens that link.
                    Bundle extras = getIntent().getExtras();
                    if (extras != null) {
                        String action = extras.getString("action");
                        if ("newfromclipboard".equals(action)) {
                            // Clicked once this runnable has ended, when the block below has given the button its listener
                            newFromClipboardBtn.post(new Runnable() {
                                @Override
                                public void run() {
                                    newFromClipboardBtn.callOnClick();
                                }
                            });
                        }
                        else if ("edit".equals(action)) {
                            try {
                                // Bundle.getInt returns 0 when the key is absent, so "edit"
                                // without a linkNo opens the first link. A linkNo equal to the
                                // list size passes this check, and startEditor then finds no link
                                // and opens an empty editor.
                                int linkNo = extras.getInt("linkNo");
                                if (linkNo >= 0 && linkNo <= allLinks.size()) {
                                    startEditor(linkNo);
                                }
                            }
                            catch (Exception e) {
                                Worker.log(e.getMessage());
                            }
                        }
                    }
                    
                    // CHECK FOR FROM CLIPBOARD
                    {
                        // A missing clipboard or one with no items ends the runnable and leaves
                        // the button hidden.
                        final ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                        try {
                            if (clipboard.getPrimaryClip() == null || clipboard.getPrimaryClip().getItemCount() <= 0) {
                                return;
                            }
                            
                            // A first item without text makes toString throw. The catch below logs
                            // it and the button stays hidden.
                            final String text = clipboard.getPrimaryClip().getItemAt(0).getText().toString().toLowerCase();
                            // The "http" prefix also covers "https". Anything not starting with a
                            // known scheme ends the runnable.
                            if (text.isEmpty() || !(text.startsWith("http") || text.startsWith("sms:") || text.startsWith("mailto:") || text.startsWith("tel:"))) {
                                return;
                            }
                            
                            boolean foundMatch = false;
                            for (int i = 0 ; i < allLinks.size() ; i++) {
                                // The lowercased clipboard text is compared without regard to
                                // case. The button appears only for a URL not yet saved.
                                if (allLinks.get(i).mUrl.equalsIgnoreCase(text)) {
                                    foundMatch = true;
                                    break;
                                }
                            }
                            // The listener is attached only when the button is made visible. A
                            // "newfromclipboard" request posted earlier therefore does nothing
                            // when the clipboard URL already exists or is unusable.
                            if (!foundMatch) {
                                newFromClipboardBtn.setVisibility(View.VISIBLE);
                                newFromClipboardBtn.setOnClickListener(new OnClickListener() {
                                    
                                    @Override
                                    public void onClick(View v) {
                                        if (clipboard.getPrimaryClip() == null || clipboard.getPrimaryClip().getItemCount() <= 0) {
                                            return;
                                        }
                                        
                                        // The clipboard is read again at click time because it may
                                        // have changed since the button was shown, also to an item
                                        // without text.
                                        String clipText = String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText());
                                        String text = clipText.toLowerCase();
                                        
                                        if (text.startsWith("http") || text.startsWith("sms:") || text.startsWith("mailto:") || text.startsWith("tel:")) {
                                            startEditor(-1);
                                            linkLabelEt.setText(text.replace("/", ""));
                                            linkURLET.setText(clipText);
                                        }
                                        
                                        else {
                                            Toast.makeText(LinkManagerActivity.this, getString(R.string.clipboard_text_not_fit_for_link), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        }
                        catch (Exception e) {
                            Worker.log(e.getMessage());
                        }
                    }
                }
            }
        });
    }
    
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // An empty grantResults array, as delivered when a request is interrupted, is handled as a
        // denial in every branch.
        switch (requestCode
        ) {
            // On grant, opens the same picker as the add-contact button, so the number still
            // arrives through onActivityResult.
            case PERMISSION_REQUEST_CONTACT_PICK: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    
                    Intent pickContactIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
                    pickContactIntent.setType(Phone.CONTENT_TYPE); // Show user only contacts w/ phone numbers
                    startActivityForResult(pickContactIntent, requestCodePickContact);
                    
                } else {
                    Toast.makeText(LinkManagerActivity.this, getString(R.string.please_grant_contact_permission_on_setting), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // On grant, shows the favourites confirmation pad that the button would have shown
            // directly.
            case PERMISSION_REQUEST_CONTACT_READ: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    confirmPad.setVisibility(View.VISIBLE);
                }
                else {
                    Toast.makeText(LinkManagerActivity.this, getString(R.string.please_grant_contact_permission_on_setting), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // Follows the call-permission check made after loading. A grant needs no further
            // action. A denial leads to the settings dialog on API 23 and above, and only when no
            // rationale should be shown.
            case PERMISSION_REQUEST_CALL_PHONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                )
                {
                    // Permission granted, nothing else to do
                }
                else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!shouldShowRequestPermissionRationale(permissions[0])) {
                            // User denied the request with "never ask again"; offer the settings screen
                            
                            DialogInterface.OnClickListener dialogCallback = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which){
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // A "package:" URI naming this app opens its system
                                            // details screen, where the permission can be turned
                                            // on by hand.
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                                            startActivity(intent);
                                            break;
                                            
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            Toast.makeText(LinkManagerActivity.this, getString(R.string.please_grant_call_permission_on_setting_phonecall), Toast.LENGTH_LONG).show();
                                            break;
                                    }
                                }
                            };
                            
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(LinkManagerActivity.this);
                            builder.setMessage(getString(R.string.confirm_open_call_phone_permission_screen)).setPositiveButton(getString(R.string.yes), dialogCallback).setNegativeButton(getString(R.string.no), dialogCallback).show();
                            
                        }
                    }
                }
                
                return;
            }
            // Every outcome here finishes the activity except choosing yes in the settings dialog,
            // which opens the app details screen and leaves this activity in place.
            case PERMISSION_REQUEST_CALL_PHONE_THENFINISH: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                )
                {
                    finish();
                }
                else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!shouldShowRequestPermissionRationale(permissions[0])) {
                            // User denied the request with "never ask again"; offer the settings screen
                            
                            DialogInterface.OnClickListener dialogCallback = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which){
                                        case DialogInterface.BUTTON_POSITIVE:
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                                            startActivity(intent);
                                            break;
                                            
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            Toast.makeText(LinkManagerActivity.this, getString(R.string.please_grant_call_permission_on_setting_phonecall), Toast.LENGTH_LONG).show();
                                            finish();
                                            break;
                                    }
                                }
                            };
                            
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(LinkManagerActivity.this);
                            builder.setMessage(getString(R.string.confirm_open_call_phone_permission_screen)).setPositiveButton(getString(R.string.yes), dialogCallback).setNegativeButton(getString(R.string.no), dialogCallback).show();
                            
                        }
                        else {
                            finish();
                        }
                    }
                        else {
                        finish();
                    }
                }
                
                return;
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Appends the picked number to the URL field. Directly after a bare scheme it is added as
        // is, otherwise after a comma. Example: "tel:" becomes "tel:111", and "sms:111" becomes
        // "sms:111,222". The grid rows use the part before the first comma to find a contact
        // photo.
        if (requestCode == requestCodePickContact) {
            if (resultCode == RESULT_OK) {
                // Get the URI that points to the selected contact
                Uri contactUri = data.getData();
                // We only need the NUMBER column, because there will be only one row in the result
                String[] projection = { Phone.NUMBER };
                // The picked URI points at one phone row, so only the first row's NUMBER column is
                // read.
                Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
                
                cursor.moveToFirst();
                String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                linkURLET.setText(linkURLET.getText() + (linkURLET.getText().toString().endsWith(":") ? "" : ",") + number);
            }
        }
        
    }
    
    @Override
    protected void onResume() {
        // Compares the stored language with the static curLang. Example: on the first resume
        // curLang goes from "" to "fr" with no restart, and a later change from "fr" to "de"
        // finishes this instance and starts a new one, which inflates with the new locale.
        super.onResume();
        LMAInstance = this;
        String lang = Worker.getLanguage(this, "");
        if (!curLang.equals(lang)) { // language changed
            if (!curLang.equals("")) { // reopen this activity if not a fresh start
                finish();
                startActivity(new Intent(this, LinkManagerActivity.class));
            }
            curLang = lang; // store last language
        }
        
    }
    
    /**
     * Back first hides the editor pad when it is open; only when the pad is hidden does it leave
     * the activity.
     */
    @Override
    public void onBackPressed() {
        if (editPad.getVisibility() == View.VISIBLE) {
            editPad.setVisibility(View.GONE);
        }
        else {
            super.onBackPressed();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        LMAInstance = null;
    }
    
    @Override
    protected void onDestroy() {
        
        super.onDestroy();
    }
    
    /**
     * Checks CALL_PHONE, which the exit button and the post-load check need before active tel:
     * links can be used.
     */
    private boolean isCallPhonePermissionGranted() {
        return(ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
    }
    
    /**
     * The answer arrives in onRequestPermissionsResult under the given code, which decides whether
     * the activity finishes afterwards.
     */
    private void requestCallPhonePermission(int requestCode) {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CALL_PHONE},
                requestCode);
    }
    
    /**
     * Queries phone rows whose contact is starred, so a starred contact with two numbers yields
     * two rows. Numbers already found in a tel: link are skipped. Each remaining number becomes an
     * active link titled "name-number" with URL "tel:number" and no preferred app, for example
     * "Ann-555" and "tel:555".
     */
    private void createLinksForFavouriteContacts(boolean confirmEach) {
        try {
            Cursor cursor = getContentResolver().query(Phone.CONTENT_URI, null, "starred=1", null, null);
            // With no starred phone rows nothing is saved and no toast appears.
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                final int phoneNumberColumnIndex = cursor.getColumnIndex(Phone.NUMBER);
                final int displayNameColumnIndex = cursor.getColumnIndex(Phone.DISPLAY_NAME);
                // Without either column no link can be built, so the method leaves before saving
                // anything.
                if (phoneNumberColumnIndex == -1 || displayNameColumnIndex == -1) {
                    return;
                }
                
                // allLinks is not reloaded inside the loop, so its size before and after the
                // reload at the end gives the count added. Example: 10 links before and 13 after
                // shows "3".
                int beforeSize = allLinks.size();
                do {
                    final String phonenumber = cursor.getString(phoneNumberColumnIndex);
                    final String displayname = cursor.getString(displayNameColumnIndex);
                    boolean phoneNotExit = true;
                    // Matching uses the list as it was before this loop, so links saved during the
                    // loop are not consulted.
                    if (isPhoneNumberExistedInLinks(phonenumber)) {
                        phoneNotExit = false;
                    }
                    
                    if (phoneNotExit) {
                        // With confirmEach, one dialog per new number is created during the loop.
                        // Each yes saves that link and reloads the grid when it is answered, after
                        // this method has returned.
                        if (confirmEach) {
                            DialogInterface.OnClickListener dialogCallback = new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            Worker.link newLink = new Worker.link(displayname + "-" + phonenumber, "tel:" + phonenumber, "", true, null);
                                            Worker.saveLink(LinkManagerActivity.this, newLink);
                                            bindLinkGrid(true);
                                            break;
                                            
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            break;
                                    }
                                }
                            };
                            
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(LinkManagerActivity.this);
                            builder.setMessage(getString(R.string.create_link_prompt) + " " + displayname + " ?").setPositiveButton(getString(R.string.yes), dialogCallback).setNegativeButton(getString(R.string.no), dialogCallback).show();
                            
                        }
                        else {
                            Worker.saveLink(LinkManagerActivity.this, new Worker.link(displayname + "-" + phonenumber, "tel:" + phonenumber, "", true, null));
                        }
                    }
                } while(cursor.moveToNext());
                // Reloads allLinks from storage so the count below includes the links saved
                // without confirmation.
                bindLinkGrid(true);
                
                int afterSize = allLinks.size();
                // With confirmEach nothing is saved until the dialogs are answered, so no count is
                // shown.
                if (!confirmEach)
                    Toast.makeText(this, (afterSize - beforeSize) + " " + getString(R.string.link_added_prompt), Toast.LENGTH_SHORT).show();
            }
        } catch(Exception e) {
            Worker.log(e.getMessage());
        }
    }
    
    /**
     * Matching is by substring on tel: URLs, so a number stored as the second entry of
     * "tel:111,222" counts as existing, and so does "123" inside "tel:41234". The loop condition
     * stops at the first match.
     */
    private boolean isPhoneNumberExistedInLinks(String phonenumber) {
        boolean phoneExisted = false;
        for (int i = 0 ; i < allLinks.size() && phoneExisted == false ; i++) {
            String thisUrl = allLinks.get(i).mUrl;
            if (thisUrl.startsWith("tel:") && thisUrl.contains(phonenumber)) {
                phoneExisted = true;
            }
        }
        return phoneExisted;
    }
    
    private void preparePopupBuilder() {
        
        
        
        // Uses the framework AlertDialog builder, unlike the androidx builders used for the yes/no
        // dialogs. A new builder and adapter are made on each call so that the chooser reflects
        // the current resinf.
        popupBuilder = new AlertDialog.Builder(LinkManagerActivity.this);
        popupBuilder.setCancelable(true);
        
        
        // Layout resource 0 is passed because getView inflates linkcell itself and never uses the
        // ArrayAdapter default view.
        appsAdapter = new ArrayAdapter<ResolveInfo>(LinkManagerActivity.this, 0, resinf) {
            
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (position >= resinf.size()) {
                    return null;
                }
                ViewHolder holder;
                // Recycled rows keep their ViewHolder in the view tag, so the child lookups are
                // done only on first inflation.
                if (view != null && view.getTag() != null) {
                    holder = (ViewHolder)view.getTag();
                }
                else {
                    view = View.inflate(LinkManagerActivity.this, R.layout.linkcell, null);
                    holder = new ViewHolder();
                    holder.icon = view.findViewById(R.id.imgIcon);
                    holder.title = view.findViewById(R.id.label);
                    view.setTag(holder);
                }
                
                // Row 0 and the last row are the placeholders added around the query results;
                // every row between them is labelled with the installed app's name and icon. A
                // failed package lookup is ignored.
                if (position == 0) {
                    holder.title.setText(LinkManagerActivity.this.getString(R.string.any));
                    holder.icon.setImageDrawable(LinkManagerActivity.this.getResources().getDrawable(R.drawable.minussign));
                }
                else if (position == (resinf.size() - 1)) {
                    holder.title.setText(LinkManagerActivity.this.getString(R.string.other));
                    holder.icon.setImageDrawable(LinkManagerActivity.this.getResources().getDrawable(R.drawable.threedots));
                }
                else {
                    String packName = resinf.get(position).activityInfo.packageName;
                    try {
                        PackageInfo pInfo = pm
                                .getPackageInfo(packName, 0);
                        
                        holder.title.setText(pInfo.applicationInfo.loadLabel(pm));
                        holder.icon.setImageDrawable(Worker.getIcon(pInfo));
                    } catch(Exception e) {
                    }
                }
                
                
                // VERTICAL PADDING OF EACH ROW
                int pTop = 30;
                // Pads each row by 30 pixels above and below; setPadding takes pixels, not
                // density-independent units.
                int pLeft = 0;
                int pRight = 0;
                int pBottom = pTop;
                
                
                view.setPadding(pLeft, pTop, pRight, pBottom);
                
                return view;
            }
            
            class ViewHolder {
                ImageView icon;
                TextView title;
            }
        };
        popupBuilder.setAdapter(appsAdapter, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Any" clears the preferred app, which is then saved as an empty package
                        // name.
                        if (which == 0) { // ANY
                            openWithPackageTv.setText("");
                            openWithAppnameTv.setText("");
                            openWithIcon.setImageDrawable(null);
                        }
                        else if (which == (resinf.size() - 1)) {
                            // reload all items and pop up again
                            Intent allAppIntent = new Intent(Intent.ACTION_MAIN);
                            allAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            
                            resinf = getPackageManager().queryIntentActivities(allAppIntent, PackageManager.MATCH_ALL);
                            
                            resinf.add(0, new ResolveInfo());
                            resinf.add(new ResolveInfo());
                            preparePopupBuilder();
                            if (popupBuilder != null) {
                                popupBuilder.show();
                            }
                            
                        }
                        else {
                            // The package name goes to openWithPackageTv, which the save handler
                            // stores as the link's preferred app; the label and icon are only for
                            // display.
                            String packName = resinf.get(which).activityInfo.packageName;
                            try {
                                PackageInfo pInfo = pm
                                        .getPackageInfo(packName, 0);
                                openWithPackageTv.setText(packName);
                                openWithAppnameTv.setText(pInfo.applicationInfo.loadLabel(pm));
                                openWithIcon.setImageDrawable(Worker.getIcon(pInfo));
                            } catch(Exception e) {
                            }
                        }
                    }
                });
        popupBuilder.setTitle(null);
    }
    
    private void prefixlinkURLET(type linkType) {
        // The prefixes are removed without regard to case, and the rest keeps its case.
        String link = linkURLET.getText().toString();
        link = link.replaceAll("(?i)mailto://", "").replaceAll("(?i)mailto:", "");
        link = link.replaceAll("(?i)sms:", "");
        link = link.replaceAll("(?i)tel:", "");
        link = link.replaceAll("(?i)https://", "").replaceAll("(?i)http://", "");
        
        switch (linkType) {
            case http:
                link = "http://" + link;
                break;
            case mail:
                link = "mailto:" + link;
                break;
            case sms:
                link = "sms:" + link;
                break;
            case tel:
                link = "tel:" + link;
                break;
                
        }
        
        linkURLET.setText(link);
        // tel links get no preferred-app choice, so the open-with row is hidden for them.
        if (link.toLowerCase().startsWith("tel:")) {
            openWithRow.setVisibility(View.GONE);
        }
        else {
            openWithRow.setVisibility(View.VISIBLE);
        }
    }
    
    private enum type {
        http, mail, sms, tel
    }
    
    /**
     * Creating a new adapter makes the grid scroll back to the top. Callers that want to keep
     * their place read getFirstVisiblePosition before this call and restore it with setSelection
     * after.
     */
    private void bindLinkGrid(boolean reload) {
        if (reload) {
            allLinks = Worker.loadAllLink(LinkManagerActivity.this, false);
        }
        
        if (gvs != null) {
            gvs.setAdapter(new myLinkAdapter(LinkManagerActivity.this));
            return;
        }
        return;
    }
    
    /**
     * The Class myLinkAdapter.
     */
    private class myLinkAdapter extends BaseAdapter {
        
        /** The m context. */
        Context mContext;
        
        /**
         * Loaded once per adapter and shared by every row. The hollow circles are drawn over a
         * contact photo, and the other drawables stand in when no photo or preferred-app icon is
         * available.
         */
        Drawable hollowCircleTel;
        Drawable hollowCircleSms;
        Drawable smsIcon;
        Drawable callIcon;
        Drawable mailIcon;
        Drawable webIcon;
        Drawable baseIcon;
        
        
        /**
         * Instantiates a new my link adapter.
         * 
         * @param context
         *            the context
         */
        public myLinkAdapter(Context context) {
            this.mContext = context;
            hollowCircleTel = getResources().getDrawable(R.drawable.hollow_circle_tel_3);
            hollowCircleSms = getResources().getDrawable(R.drawable.hollow_circle_sms_3);
            smsIcon = getResources().getDrawable(R.drawable.smsicon_2);
            callIcon = getResources().getDrawable(R.drawable.callicon_2);
            mailIcon = getResources().getDrawable(R.drawable.mailicon_2);
            baseIcon = getResources().getDrawable(R.drawable.baseicon);
            webIcon = getResources().getDrawable(R.drawable.webicon);
            
        }
        
        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            
            // Reads allLinks live, but bindLinkGrid builds a new adapter after each reload.
            return allLinks.size();
        }
        
        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            
            return allLinks.get(position);
        }
        
        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            
            // The position doubles as the item id.
            return position;
        }
        
        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            
            View v = convertView;
            ViewHolder holder;
            // A newly inflated row stores its ViewHolder in the view tag; a recycled row reuses
            // it.
            if (convertView == null) {
                v = ((LayoutInflater)mContext.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.linkcell_manager, null);
                
                holder = new ViewHolder();
                holder.activeCB = v.findViewById(R.id.activeCB);
                holder.imgIcon = v.findViewById(R.id.imgIcon);
                holder.imgDel = v.findViewById(R.id.imgDel);
                holder.imgEdit = v.findViewById(R.id.imgEdit);
                holder.labelCell = v.findViewById(R.id.labelCell);
                holder.label = v.findViewById(R.id.label);
                
                
                v.setTag(holder);
            }
            else {
                //Use the row view back again
                v = convertView;
                holder = (ViewHolder)v.getTag();
            }
            
            
            // Final, so that each listener below acts on this row's link object even after the row
            // is rebound.
            final Worker.link curlink = allLinks.get(position);
            
            // Recycled rows may still carry a previous contact photo as background, so it is
            // cleared first. tel and sms rows put the photo in the background with a ring image on
            // top, while the other rows set only the image.
            holder.imgIcon.setBackgroundDrawable(null);
            if (curlink.mUrl.toLowerCase().startsWith("tel:")) {
                boolean contactImgOk = true;
                try {
                    // The number runs from index 4, just after "tel:", to the first comma, or to
                    // the end when there is none (indexOf gives -1, which is not above 4).
                    // Example: "tel:555,666" has its comma at 7, giving "555".
                    int toIndex = curlink.mUrl.indexOf(",");
                    String phoneNumber = curlink.mUrl.substring(4, toIndex <= 4 ? curlink.mUrl.length() : toIndex);
                    Drawable originalContactImg = Worker.getContactThumbnail(mContext, phoneNumber);
                    // A thumbnail without a bitmap is replaced by the default contact drawable.
                    // Any exception, such as a drawable that is not a BitmapDrawable, leaves
                    // callIcon as the background instead.
                    if (((BitmapDrawable)originalContactImg).getBitmap() == null) {
                        originalContactImg = getResources().getDrawable(R.drawable.contact);
                    }
                    
                    
                    holder.imgIcon.setBackgroundDrawable(originalContactImg);
                    holder.imgIcon.setImageDrawable(hollowCircleTel);
                } catch(Exception ex) {
                    contactImgOk = false;
                }
                if (!contactImgOk) {
                    holder.imgIcon.setBackgroundDrawable(callIcon);
                }
            }
            
            
            else if (curlink.mUrl.toLowerCase().startsWith("sms:")) {
                
                
                
                boolean contactImgOk = true;
                // Unlike the tel branch there is no check for a missing bitmap here. An exception
                // is logged and smsIcon becomes the background.
                try {
                    int toIndex = curlink.mUrl.indexOf(",");
                    String phoneNumber = curlink.mUrl.substring(4, toIndex <= 4 ? curlink.mUrl.length() : toIndex);
                    Drawable originalContactImg = Worker.getContactThumbnail(mContext, phoneNumber);
                    holder.imgIcon.setBackgroundDrawable(originalContactImg);
                    holder.imgIcon.setImageDrawable(hollowCircleSms);
                } catch(Exception ex) {
                    Worker.log(ex.getMessage());
                    contactImgOk = false;
                }
                if (!contactImgOk) {
                    holder.imgIcon.setBackgroundDrawable(smsIcon);
                }
            }
            
            
            else if (curlink.mUrl.toLowerCase().startsWith("http")) {
                // Shows the preferred app's icon when that package is installed. getPackageInfo
                // throws NameNotFoundException otherwise, which is caught and leads to webIcon.
                // The mailto and other branches follow the same pattern with mailIcon and
                // baseIcon.
                boolean appIconOk = false;
                final String preferedApp = curlink.mPreferedApp;
                if (!preferedApp.isEmpty()) {
                    try {
                        PackageInfo pInfo = null;
                        pInfo = pm.getPackageInfo(preferedApp, 0);
                        if (pInfo != null) {
                            Drawable appIcon = Worker.getIcon(pInfo);
                            holder.imgIcon.setImageDrawable(appIcon);
                            appIconOk = true;
                        }
                    } catch(Exception ex) {
                    }
                }
                
                if (!appIconOk) {
                    holder.imgIcon.setImageDrawable(webIcon);
                }
            }
            
            else if (curlink.mUrl.toLowerCase().startsWith("mailto:")) {
                boolean appIconOk = false;
                final String preferedApp = curlink.mPreferedApp;
                if (!preferedApp.isEmpty()) {
                    try {
                        PackageInfo pInfo = null;
                        pInfo = pm.getPackageInfo(preferedApp, 0);
                        if (pInfo != null) {
                            Drawable appIcon = Worker.getIcon(pInfo);
                            holder.imgIcon.setImageDrawable(appIcon);
                            appIconOk = true;
                        }
                    } catch(Exception ex) {
                    }
                }
                
                if (!appIconOk) {
                    holder.imgIcon.setImageDrawable(mailIcon);
                }
            }
            
            else {
                boolean appIconOk = false;
                final String preferedApp = curlink.mPreferedApp;
                if (!preferedApp.isEmpty()) {
                    try {
                        PackageInfo pInfo = null;
                        pInfo = pm.getPackageInfo(preferedApp, 0);
                        if (pInfo != null) {
                            Drawable appIcon = Worker.getIcon(pInfo);
                            holder.imgIcon.setImageDrawable(appIcon);
                            appIconOk = true;
                        }
                    } catch(Exception ex) {
                    }
                }
                
                if (!appIconOk) {
                    holder.imgIcon.setImageDrawable(baseIcon);
                }
            }
            
            
            holder.label.setTextColor(Color.BLUE);
            holder.label.setText(curlink.mTitle);
            
            // CHECKBOX LISTENER
            holder.activeCB.setOnCheckedChangeListener(null);
            holder.activeCB.setChecked(curlink.mIsActive);
            holder.activeCB.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    
                    // Turning a link on is refused when its URL lacks a known scheme, and the box
                    // is set back. Turning a link off is never refused, because the check requires
                    // mIsActive to be false. Otherwise the flag is flipped on the shared link
                    // object, saved, and the grid reloaded at the same scroll position.
                    if (!curlink.mIsActive && !curlink.mUrl.toLowerCase().startsWith("sms:") &&
                            !curlink.mUrl.toLowerCase().startsWith("tel:") && !curlink.mUrl.toLowerCase().startsWith("http://") &&
                            !curlink.mUrl.toLowerCase().startsWith("https://") && !curlink.mUrl.toLowerCase().startsWith("mailto:")) {
                        Toast.makeText(LinkManagerActivity.this, getString(R.string.active_link_prefix_note), Toast.LENGTH_SHORT).show();
                        buttonView.setChecked(false);
                    }
                    else {
                        curlink.mIsActive = !curlink.mIsActive;
                        Worker.saveLink(LinkManagerActivity.this, curlink);
                        int currentFirstVis = gvs.getFirstVisiblePosition();
                        
                        bindLinkGrid(true);
                        gvs.setSelection(currentFirstVis);
                        TabStartService.bindLinkGridFromoutside();
                    }
                    return;
                }
            });
            
            
            // Tapping the label opens the editor for the link at this position in the current
            // list.
            holder.labelCell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startEditor(position);
                }
            });
            
            // IMGDEL
            holder.imgDel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    
                    // Deletes by title after confirmation. The grid keeps its scroll position and
                    // the editor is closed as well.
                    DialogInterface.OnClickListener dialogCallback = new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    Worker.deleteLink(LinkManagerActivity.this, curlink.mTitle);
                                    int currentFirstVis = gvs.getFirstVisiblePosition();
                                    bindLinkGrid(true);
                                    gvs.setSelection(currentFirstVis);
                                    closeEditor();
                                    
                                    TabStartService.bindLinkGridFromoutside();
                                    
                                    break;
                                    
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };
                    
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(LinkManagerActivity.this);
                    builder.setMessage(getString(R.string.delete_link_confirm) + curlink.mTitle).setPositiveButton(getString(R.string.yes), dialogCallback).setNegativeButton(getString(R.string.no), dialogCallback).show();
                }
            });
            
            // A long press deletes at once without a dialog, with a 150 passed to
            // TabStartService.vibrate as feedback. Returning true consumes the press, so the
            // click's confirmation dialog does not also open.
            holder.imgDel.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    
                    TabStartService.vibrate(LinkManagerActivity.this, 150);
                    
                    Worker.deleteLink(LinkManagerActivity.this, curlink.mTitle);
                    int currentFirstVis = gvs.getFirstVisiblePosition();
                    bindLinkGrid(true);
                    gvs.setSelection(currentFirstVis);
                    TabStartService.bindLinkGridFromoutside();
                    return true;
                }
            });
            
            // IMGEDIT
            holder.imgEdit.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startEditor(position);
                }
            });
            
            
            return v;
        }
        
        class ViewHolder {
            
            CheckBox activeCB;
            ImageView imgIcon;
            ImageView imgDel;
            ImageView imgEdit;
            TextView label;
            LinearLayout labelCell;
        }
    }
    
    
    /**
     * The window token of editPad identifies this activity's window, so the keyboard closes
     * whichever editor field holds focus.
     */
    private void hideIME() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editPad.getWindowToken(), 0);
    }
    
    /**
     * Positions inside the list open that link in edit mode and record the position in linkNoTv
     * for the save handler. Any other value, including -1, clears the fields for a new link. In
     * the new-link branch the open-with row keeps the visibility it last had.
     */
    private void startEditor(int pos) {
        
        final Worker.link thelink = ((pos >= 0 && pos < allLinks.size()) ? allLinks.get(pos) : null);
        
        if (thelink != null) {
            editCB.setChecked(true);
            activeCB.setChecked(thelink.mIsActive);
            linkNoTv.setText(pos + "");
            linkLabelEt.setText(thelink.mTitle);
            linkURLET.setText(thelink.mUrl);
            
            String theLinkLower = thelink.mUrl.toLowerCase();
            // The contact picker button is shown for phone-number schemes, matched without regard
            // to case.
            if (theLinkLower.startsWith("tel:") || theLinkLower.startsWith("sms:")) {
                addContactBtn.setVisibility(View.VISIBLE);
            }
            else {
                addContactBtn.setVisibility(View.GONE);
            }
            
            // This test is case-sensitive. Otherwise the preferred-app fields are cleared first
            // and then filled only when the package is still installed, so an uninstalled app
            // shows as no choice.
            if (thelink.mUrl.startsWith("tel:")) {
                openWithRow.setVisibility(View.GONE);
            }
            else {
                openWithRow.setVisibility(View.VISIBLE);
                openWithPackageTv.setText("");
                openWithAppnameTv.setText("");
                openWithIcon.setImageDrawable(null);
                final String preferedApp = thelink.mPreferedApp;
                if (!preferedApp.isEmpty()) {
                    try {
                        PackageInfo pInfo = null;
                        pInfo = pm.getPackageInfo(preferedApp, 0);
                        if (pInfo != null) {
                            openWithPackageTv.setText(preferedApp);
                            openWithAppnameTv.setText(pInfo.applicationInfo.loadLabel(pm));
                            openWithIcon.setImageDrawable(Worker.getIcon(pInfo));
                        }
                    } catch(Exception ex) {
                    }
                }
            }
        }
        
        else {
            editCB.setChecked(false);
            activeCB.setChecked(false);
            linkNoTv.setText("-1");
            linkLabelEt.setText("");
            linkURLET.setText("");
            openWithPackageTv.setText("");
            openWithAppnameTv.setText("");
            openWithIcon.setImageDrawable(null);
            addContactBtn.setVisibility(View.GONE);
        }
        
        
        // The pad is shown after every field is filled.
        editPad.setVisibility(View.VISIBLE);
    }
    
    private void closeEditor() {
        // Hides the editor without touching its fields, and invalidates the grid so it redraws.
        editPad.setVisibility(View.GONE);
        gvs.invalidate();
    }
    
}
