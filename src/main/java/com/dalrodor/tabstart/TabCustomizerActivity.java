/*
 * Lets the user arrange tabs: show or hide them, reorder the visible ones, add, delete, rename and
 * re-icon them. Tab.load fills the static Tab.visibleTabs and Tab.hiddenTabs lists, which back two
 * GridViews through the two inner adapters. After any change, the code calls loadTabs and then
 * bindTabGrid so both grids redraw from fresh lists, and tells TabStartService through its static
 * hooks. An edit pad overlay is opened by startEdit. It carries the tab ID in curGroup until save
 * or cancel, and the save button writes the label and icon name through Worker.
 */
package com.dalrodor.tabstart;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import java.util.ArrayList;

public class TabCustomizerActivity extends AppCompatActivity {
    /**
     * Used as the Context inside listeners. Set in onCreate, and cleared by the exit button and
     * onDestroy.
     */
    private TabCustomizerActivity instance;

    /**
     * Static, so it outlives the activity and lets a restarted instance see the language already
     * applied. It starts empty, so the first onResume only records the language and does not
     * restart.
     */
    private static String curLang = "";
    private InputMethodManager imm;
    private LinearLayout editPad;
    private ImageButton btnNew;
    private EditText labelEt;
    private ImageView imgIcon;
    private TextView labelTv;
    /**
     * ID of the tab being edited, or -1 when the edit pad is not in use. The save button passes it
     * to Tab.getTab, and save and cancel reset it to -1.
     */
    private int curGroup = -1;
    /**
     * These two point at the static lists in Tab. They are refreshed after every Tab.load so the
     * adapters never read stale lists.
     */
    private ArrayList<Tab> visTab;
    private ArrayList<Tab> hidTab;
    private GridView tabGrid,hideTabGrid;

    //inflater
    private LayoutInflater inflater;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater=LayoutInflater.from(this);
        instance = TabCustomizerActivity.this;
        // The language is applied before setContentView so the inflated layout uses the chosen
        // locale.
        String lang = Worker.getLanguage(this, "");
        if (!lang.equals("")) //not use the default
        {
            Worker.setLocale(this, lang, getResources().getDisplayMetrics());
        }
        setContentView(R.layout.activity_tab_customizer);
        findViewById(R.id.optionBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(instance, PreferencesActivity.class));
            }
        });
        findViewById(R.id.exitBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                instance = null;
            }
        });

        // The tab lists must be loaded before bindTabGrid, because the adapters read visTab and
        // hidTab.
        loadTabs();
        tabGrid = findViewById(R.id.tabGrid);
        hideTabGrid = findViewById(R.id.hiddenTabGrid);
        bindTabGrid();
        // The add button shows only while Tab.getNewTab offers a tab that can be enabled.
        Tab t = Tab.getNewTab();
        btnNew = findViewById(R.id.btnNew);
        btnNew.setVisibility(t == null ? View.GONE : View.VISIBLE);
        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tab is enabled and all lists are reloaded. Then getNewTab is asked again, so
                // the button hides once no more tabs can be added.
                Tab t = Tab.getNewTab();
                if (t != null) {
                    t.setEnable(TabCustomizerActivity.this, true);
                    Tab.load(TabCustomizerActivity.this);
                    visTab = Tab.visibleTabs;
                    hidTab = Tab.hiddenTabs;
                    bindTabGrid();
                    t = Tab.getNewTab();
                    btnNew.setVisibility(t == null ? View.GONE : View.VISIBLE);
                }
            }
        });

        editPad = findViewById(R.id.editPad);
        labelEt = findViewById(R.id.labelEt);
        labelTv = findViewById(R.id.labelTv);
        imgIcon = findViewById(R.id.imgIcon);
        labelEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps the preview label in step with the text box, and the save button reads the
                // preview rather than the box.
                labelTv.setText(labelEt.getText());
            }
        });
        labelEt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // onKey fires for both key down and key up. Each Enter event is consumed and hides
                // the keyboard, so no newline is typed.
                if (i == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        // Icon picker. Every child of ib is cast to ImageButton, and its tag must name a drawable.
        // The chosen name is copied into imgIcon's tag so the save button can store it.
        LinearLayout ib = findViewById(R.id.ib);
        int c = ib.getChildCount();
        for (int i = 0; i < c; i++) {
            ImageButton img = (ImageButton) ib.getChildAt(i);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int resourceId = view.getResources().getIdentifier(view.getTag().toString(), "drawable", getPackageName());
                    imgIcon.setImageDrawable(getResources().getDrawable(resourceId));
                    imgIcon.setTag(view.getTag().toString());
                }
            });
        }
        // Tapping the pad's backdrop first drops focus and hides the keyboard. A later tap closes
        // the pad.
        editPad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (labelEt.hasFocus()) {
                    labelEt.clearFocus();
                    hideKeyboard();
                } else {
                    hideEdit();
                }
            }
        });
        // The empty listener makes the inner panel consume its own taps, so they do not reach
        // editPad and close the pad.
        findViewById(R.id.editPadSub).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { //no op
            }
        });
        findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label is taken from labelTv, which mirrors labelEt.
                Tab t = Tab.getTab(curGroup);
                t.tabCustomizedDescription = labelTv.getText().toString();
                Worker.setAppGroupCustomizedDescription(instance, t.tabID, t.tabCustomizedDescription);

                // If no icon was saved or picked, imgIcon's tag is null and toString throws. A
                // name that does not resolve gives identifier 0, and getDrawable throws. Either
                // way the error is logged, the icon stays unchanged and no icon name is stored,
                // because the store call comes last.
                try {
                    String iconFileName = imgIcon.getTag().toString();
                    int resourceId = getResources().getIdentifier(iconFileName, "drawable", getPackageName());
                    t.tabCustomizedIcon = getResources().getDrawable(resourceId);
                    Worker.setAppGroupCustomizedIconFileName(instance, t.tabID, iconFileName);
                } catch (Exception e) {
                    Worker.log(e.getMessage());
                }

                // The lists are reloaded from storage so the grids show the new label and icon.
                loadTabs();
                bindTabGrid();
                hideEdit();
                hideKeyboard();
                // The service is refreshed only while its static instance is set.
                if (TabStartService.instance != null) {
                    TabStartService.instance.refreshTabs();
                }
                curGroup = -1;
            }
        });
        findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideEdit();
                hideKeyboard();
                curGroup = -1;
            }
        });

        // Another component can open this screen straight into the editor with action "edit" and
        // an int extra "tabID". A missing tabID reads as 0 through Bundle.getInt, and errors from
        // the lookup are caught and logged.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String action = extras.getString("action");
            if ("edit".equals(action)) {
                try {
                    int tabID = extras.getInt("tabID");
                    if (tabID >= 0 && tabID <= Tab.allTabs.size()) {
                        startEdit(Tab.getTab(tabID));
                    }
                } catch (Exception e) {
                    Worker.log(e.getMessage());
                }
            }
        }
    }
    /**
     * Reloads from storage and re-points both fields at Tab's new lists. Call it before
     * bindTabGrid after any change.
     */
    private void loadTabs() {
        Tab.load(this);
        visTab = Tab.visibleTabs;
        hidTab = Tab.hiddenTabs;
    }
    /**
     * A new adapter resets the scroll position. So the first visible position is saved beforehand
     * and restored with setSelection, which keeps each grid where the user was.
     */
    private void bindTabGrid() {
        int index = tabGrid.getFirstVisiblePosition();
        tabGrid.setAdapter(new myTabAdapter());
        tabGrid.setSelection(index);
        index = hideTabGrid.getFirstVisiblePosition();
        hideTabGrid.setAdapter(new myHiddenTabAdapter());
        hideTabGrid.setSelection(index);
    }

    /**
     * Sets curGroup, which the save button uses to find the tab, and imgIcon's tag to the tab's
     * saved icon name, which it stores. The icon comes from the saved
     * drawable name. If none is saved, or the name does not resolve, getIdentifier returns 0 and
     * getDrawable throws, so the tab's own icon is used.
     */
    void startEdit(Tab t) {
        labelEt.setText(t.tabCustomizedDescription);
        labelTv.setText(t.tabCustomizedDescription);
        curGroup = t.tabID;
        String iconFileName = Worker.getAppGroupCustomizedIconFileName(instance, t.tabID);
        imgIcon.setTag(iconFileName.equals("") ? null : iconFileName);
        if (iconFileName.equals("")) {
            imgIcon.setImageDrawable(t.tabIcon);
        } else {
            try {
                imgIcon.setImageDrawable(getResources().getDrawable(getResources().getIdentifier(iconFileName, "drawable", getPackageName())));
            } catch (Exception e) {
                imgIcon.setImageDrawable(t.tabIcon);
            }
        }
        // The pad's visibility is what onBackPressed checks to decide whether Back closes the pad
        // or the activity.
        editPad.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open edit pad instead of leaving the screen. curGroup is left as is, and
        // the next startEdit sets it again.
        if (editPad.getVisibility() == View.VISIBLE) {
            editPad.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String lang = Worker.getLanguage(this, "");
        // When the stored language differs from the one last recorded, the activity restarts
        // itself so the layout is inflated again under the new locale. For example, curLang "de"
        // with lang "fr" finishes and restarts, then records "fr". The new instance sees equal
        // values and does not restart again.
        if (!curLang.equals(lang)) {
            if (!curLang.equals("")) {
                finish();
                startActivity(new Intent(this, TabCustomizerActivity.class));
            }
            curLang = lang;
        }
    }

    private void hideEdit() {
        editPad.setVisibility(View.GONE);
    }

    private void hideKeyboard() {
        // The InputMethodManager is fetched once on first use and kept.
        if (imm == null) {
            imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        }
        imm.hideSoftInputFromWindow(labelEt.getWindowToken(), 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }
    /**
     * Adapter for the hidden-tabs grid. Its rows have no move arrows. The toggle makes a tab
     * visible again, and tabs with an ID above 8 also get a delete button that asks for
     * confirmation.
     */
    private class myHiddenTabAdapter extends BaseAdapter {
        public myHiddenTabAdapter() {
        }

        @Override
        public int getCount() {
            if(hidTab == null)
                return 0;
            return hidTab.size();
        }

        @Override
        public Object getItem(int position) {
            return hidTab.get(position);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final Tab tab = hidTab.get(position);
            ViewHolder holder;
            // Recycled rows keep their ViewHolder in the view tag. The setup below runs only for
            // newly inflated rows, while content and listeners are rebound on every call because a
            // recycled row may hold another tab.
            if(convertView == null)
            {
                convertView=inflater.inflate(R.layout.tabcell_customizer, parent,false);
                holder=new ViewHolder();
                holder.text=convertView.findViewById(R.id.label);
                holder.image=convertView.findViewById(R.id.imgIcon);
                holder.imgType = convertView.findViewById(R.id.imgType);
                holder.chkEnable = convertView.findViewById(R.id.chkEnabled);
                holder.btnUp = convertView.findViewById(R.id.btnUp);
                holder.btnDown = convertView.findViewById(R.id.btnDown);
                // This grid never reorders, so both arrows are hidden and disabled once, at
                // inflation.
                holder.btnDown.setVisibility(View.GONE);
                holder.btnDown.setEnabled(false);
                holder.btnDown.setImageDrawable(getResources().getDrawable(R.drawable.transparent_120x88));
                holder.btnDown.setBackgroundDrawable(null);
                holder.btnUp.setEnabled(false);
                holder.btnUp.setImageDrawable(getResources().getDrawable(R.drawable.transparent_120x88));
                holder.btnUp.setBackgroundDrawable(null);
                holder.btnUp.setVisibility(View.GONE);
                holder.btnDel = convertView.findViewById(R.id.btnDel);
                convertView.setTag(holder);
            }
            else
            {
                holder= (ViewHolder) convertView.getTag();
            }
            holder.text.setText(tab.tabCustomizedDescription);
            holder.text.setMaxLines(1);
            holder.image.setImageDrawable(tab.tabCustomizedIcon);

            // The type badge falls back to the transparent drawable for any tab type not listed
            // here.
            int resource = R.drawable.transparent_120x88;
            switch (tab.type){
                case recentapp:
                    resource = R.drawable.clock;
                    break;
                case notifis:
                    resource = R.drawable.bell;
                    break;
                case link:
                    resource = R.drawable.lightning;
                    break;
                case shortcut:
                    resource = R.drawable.shortcut;
                    break;
            }
            holder.imgType.setImageDrawable(getResources().getDrawable(resource));
            // Visibility is set on every call because a recycled row may have shown another tab.
            holder.btnDel.setVisibility(tab.tabID>8? View.VISIBLE:View.GONE);
            holder.chkEnable.setImageDrawable(getResources().getDrawable(R.drawable.on));

            // Passes true with order -1 to setVisible, then refreshes this screen and the service
            // grid.
            holder.chkEnable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tab.setVisible(TabCustomizerActivity.this, true, -1);
                    loadTabs();
                    bindTabGrid();
                    TabStartService.bindTabGridFromoutside();
                }
            });
            // Deletion goes through an AlertDialog themed for light dialogs, and cancel does
            // nothing.
            holder.btnDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(TabCustomizerActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert))
                            .setCancelable(true)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    tab.setEnable(TabCustomizerActivity.this, false);
                                    // The tab is disabled first, and Worker then removes its group
                                    // from disk. The service cell adapters are reassigned before
                                    // both grids reload, and the add button is rechecked, since a
                                    // deleted tab may again be available to add.
                                    Worker.deleteGroupFromDisk(TabCustomizerActivity.this, tab.tabID, true);
                                    TabStartService.assignAppCellAdaptersFromoutside();
                                    loadTabs();
                                    bindTabGrid();
                                    TabStartService.bindTabGridFromoutside();
                                    btnNew.setVisibility(Tab.getNewTab() == null ? View.GONE : View.VISIBLE);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                            .setMessage(getString(R.string.delete_group));
                    AlertDialog dlg = builder.create();
                    // The dialog window type depends on the API level: TYPE_APPLICATION_OVERLAY
                    // from Android O onward, TYPE_PHONE before that.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    } else {
                        dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
                    }
                    dlg.show();
                }
            });

            // The tab is read from hidTab at click time. Because every change rebuilds the
            // adapters, the position still matches the list.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startEdit(hidTab.get(position));
                }
            });
            return convertView;
        }

        @Override
        public long getItemId(int id) {
            // The row position doubles as the item ID.
            return id;
        }


        /**
         * Holds a row's views so recycled rows skip findViewById.
         */
        class ViewHolder
        {
            public TextView text;
            public ImageView image,imgType;
            public ImageButton btnDown,btnUp,btnDel,chkEnable;
        }

    }

    /**
     * Adapter for the visible-tabs grid. Each row can be reordered with two arrow buttons or
     * hidden with the toggle. The delete button is hidden at inflation in this grid.
     */
    private class myTabAdapter extends BaseAdapter {
        public myTabAdapter() {
        }

        @Override
        public int getCount() {
            if(visTab == null)
                return 0;
            return visTab.size();
        }

        @Override
        public Object getItem(int position) {
            return visTab.get(position);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final Tab tab = visTab.get(position);
            ViewHolder holder;
            if(convertView == null)
            {
                convertView=inflater.inflate(R.layout.tabcell_customizer, parent,false);
                holder=new ViewHolder();
                holder.text=convertView.findViewById(R.id.label);
                holder.image=convertView.findViewById(R.id.imgIcon);
                holder.imgType = convertView.findViewById(R.id.imgType);
                holder.chkEnable = convertView.findViewById(R.id.chkEnabled);
                holder.btnUp = convertView.findViewById(R.id.btnUp);
                holder.btnDown = convertView.findViewById(R.id.btnDown);
                holder.btnDel = convertView.findViewById(R.id.btnDel);
                // Its listener below only disables the tab, without deleting from disk, but the
                // button is never made visible here.
                holder.btnDel.setVisibility(View.GONE);
                convertView.setTag(holder);
            }
            else
            {
                holder= (ViewHolder) convertView.getTag();
            }
            int resource = R.drawable.transparent_120x88;
            switch (tab.type){
                case recentapp:
                    resource = R.drawable.clock;
                    break;
                case notifis:
                    resource = R.drawable.bell;
                    break;
                case link:
                    resource = R.drawable.lightning;
                    break;
                case shortcut:
                    resource = R.drawable.shortcut;
                    break;
            }
            holder.imgType.setImageDrawable(getResources().getDrawable(resource));
            holder.text.setText(tab.tabCustomizedDescription);
            holder.text.setMaxLines(1);
            holder.image.setImageDrawable(tab.tabCustomizedIcon);
            holder.chkEnable.setImageDrawable(getResources().getDrawable(R.drawable.off));
            // The names are crossed over. btnDown shows the down arrow when canMoveUp is true and
            // moves the tab to order minus one. btnUp pairs canMoveDown with order plus one. A
            // disabled arrow gets a transparent image and no background, so it takes up space
            // without showing.
            if (tab.canMoveUp()) {
                holder.btnDown.setEnabled(true);
                holder.btnDown.setImageDrawable(getResources().getDrawable(R.drawable.downarrow));
                holder.btnDown.setBackgroundDrawable(holder.chkEnable.getBackground());
            } else {
                holder.btnDown.setEnabled(false);
                holder.btnDown.setImageDrawable(getResources().getDrawable(R.drawable.transparent_120x88));
                holder.btnDown.setBackgroundDrawable(null);
            }
            if (tab.canMoveDown()) {
                holder.btnUp.setEnabled(true);
                holder.btnUp.setImageDrawable(getResources().getDrawable(R.drawable.uparrow));
                holder.btnUp.setBackgroundDrawable(holder.chkEnable.getBackground());
            } else {
                holder.btnUp.setEnabled(false);
                holder.btnUp.setImageDrawable(getResources().getDrawable(R.drawable.transparent_120x88));
                holder.btnUp.setBackgroundDrawable(null);
            }

            // For a tab at visible order 3, this click asks setVisible for order 2. Then this
            // screen, the service grid and the service cell adapters are all refreshed.
            holder.btnDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tab.setVisible(TabCustomizerActivity.this, true, tab.getVisOrder() - 1);
                    loadTabs();
                    bindTabGrid();
                    TabStartService.bindTabGridFromoutside();
                    TabStartService.assignAppCellAdaptersFromoutside();
                }
            });
            holder.btnUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For a tab at visible order 3, this click asks for order 4.
                    tab.setVisible(TabCustomizerActivity.this, true, tab.getVisOrder() + 1);
                    loadTabs();
                    bindTabGrid();
                    TabStartService.bindTabGridFromoutside();
                    TabStartService.assignAppCellAdaptersFromoutside();
                }
            });
            holder.chkEnable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the tab with order -1, which moves it to the hidden grid on the next
                    // reload.
                    tab.setVisible(TabCustomizerActivity.this, false, -1);
                    loadTabs();
                    bindTabGrid();
                    TabStartService.bindTabGridFromoutside();
                    TabStartService.assignAppCellAdaptersFromoutside();
                }
            });
            // Disables the tab without deleting its group from disk, then rechecks the add button.
            holder.btnDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tab.setEnable(TabCustomizerActivity.this, false);
                    loadTabs();
                    bindTabGrid();
                    TabStartService.bindTabGridFromoutside();
                    TabStartService.assignAppCellAdaptersFromoutside();
                    btnNew.setVisibility(Tab.getNewTab() == null ? View.GONE : View.VISIBLE);
                }
            });

            // Opens the editor for the tab currently at this position in visTab.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startEdit(visTab.get(position));
                }
            });
            return convertView;
        }

        @Override
        public long getItemId(int id) {
            return id;
        }


        class ViewHolder
        {
            public TextView text;
            public ImageView image,imgType;
            public ImageButton btnDown,btnUp,btnDel,chkEnable;
        }

    }
}
