/*
 * Backs up and restores launcher settings through a document the user picks, and then re-adds
 * restored widgets one at a time. For a backup, the item picker's selected labels become section
 * tags, a BackupHelper collects them on a worker thread while the create-document screen is open,
 * and backupToUri waits for that thread before writing. For a restore, the opened file is read and
 * parsed, the user picks sections, the helper restores them off the UI thread, and the widget list
 * it returns is walked by itemInd through restoreNextWidget and onActivityResult until
 * showRestoreSuccess offers a restart. The label fields must be loaded by initLabels before any
 * picker or label-to-tag mapping runs.
 */
package g.app.gl.al.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.gl.dialog.AUGApplication;
import app.gl.dialog.ErrorLogger;
import app.gl.dialog.AppSettings;
import app.gl.dialog.MessageBox;
import app.gl.dialog.MultiListDialog;
import app.gl.dialog.R;
import app.gl.dialog.ThemeManager;

import backup.BackupHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.dock.ItemRemover;
import app.dock.ItemInfo;

import app.icons.AppDatabase;

public final class BackUpRestore extends AppCompatActivity {

   /**
    * Picker labels that also serve as lookup keys: itemsForLabel and labelForTag compare against
    * these exact strings, so the picker entries and the mappings must come from the same values.
    */
   private String  bkup_homeStr,bkup_drawerStr,bkup_home_gestureStr,bkup_wallpaperStr,bkup_swipeStr,bkup_themeStr,bkup_securityStr,bkup_lockerStr,bkup_folderUiStr;
   /**
    * Widget request codes; onActivityResult treats every request code other than the two document
    * codes as part of the widget flow.
    */
   private  final int WIDGETBINDREQ=10,WIDGETCONFREQ=12;
   private final int CREATE_DOCS_REQMUL =5, OPEN_DOCS_REQMUL =1,STORAGE_PERMISSION_REQ_CODE =500;
   private  MessageBox messageDialog;
    private MultiListDialog itemPickerDialog;
   /**
    * Replaced with a fresh helper at each backup start and each parsed restore file; startRestore
    * uses the one set by handleRestoreFile.
    */
   private BackupHelper backupHelper=new BackupHelper(this);
   /**
    * Worker running collect for the current backup; backupToUri joins it before building, so build
    * never sees a half-collected helper.
    */
   private Thread collectThread;
   /**
    * Backup picker entries, set in initLabels; the restore picker is built instead from the tags
    * found in the file.
    */
   private String[] items;
   private ProgressDialog mProgressDialog;
   /**
    * Widgets returned by a successful restore, bound in order; itemInd is the index of the one
    * being handled.
    */
   private List<ItemInfo> restoreItems=new ArrayList<>();
   /**
    * Widget currently being bound; saveWidget and bindWidget write the allocated id into it before
    * inserting it.
    */
   private ItemInfo pendingWidget=new ItemInfo();
   private int itemInd;
    private final String BK_FILE_EXTENSION=".aug";
    /**
     * Set by readFileContent when it has already shown the size dialog, so onActivityResult does
     * not add a corrupted-file dialog on top.
     */
    private boolean restoreTooBig;
    
    
    private void initLabels(){
        
        bkup_homeStr =getString(R.string.bkup_home);
        bkup_drawerStr =getString(R.string.bkup_drawer);
        bkup_home_gestureStr =getString(R.string.bkup_home_gesture);
        bkup_wallpaperStr =getString(R.string.bkup_wallpaper);
        bkup_swipeStr =getString(R.string.bkup_swipe);
        bkup_themeStr =getString(R.string.bkup_theme);
        bkup_securityStr =getString(R.string.bkup_security);
        bkup_lockerStr =getString(R.string.bkup_locker);
        bkup_folderUiStr =getString(R.string.bkup_folder_ui);

        // On API 33 and above the wallpaper entry is left out of the backup list, so it is never
        // offered for a new backup there.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            items=new String[]{bkup_homeStr, bkup_drawerStr, bkup_home_gestureStr, bkup_swipeStr, bkup_themeStr, bkup_folderUiStr, bkup_securityStr, bkup_lockerStr};
        }else {
            items=new String[]{bkup_homeStr, bkup_drawerStr, bkup_home_gestureStr, bkup_wallpaperStr,bkup_swipeStr, bkup_themeStr, bkup_folderUiStr, bkup_securityStr, bkup_lockerStr};
        }

        //settings
        boolean theme=AppSettings.INSTANCE.getSharedPrefs().getInt("THEME",0)!=0;

        //progressDialog
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
            mProgressDialog =new ProgressDialog(this,(theme?android.R.style.Theme_DeviceDefault_Dialog_Alert:android.R.style.Theme_DeviceDefault_Light_Dialog_Alert));
        }else {
            mProgressDialog =new ProgressDialog(this,(theme?android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK:android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT));
        }
    }
    

    /**
     * Takes a View so it can act as a click handler. Without the permission nothing opens; a grant
     * reported to onRequestPermissionsResult only re-runs the check, so the user taps again to
     * reach the picker.
     */
    public void backUpData(View v) {
        if(checkStoragePermission()){
            showItemPicker(items,true);
        }
    }

    /**
     * Runs on collectThread, not the UI thread.
     */
    private void doBackupItems(final List<String> itemList) {
        backupHelper.collect(itemList);


    }

    /**
     * A fresh helper per backup, so tags collected for an earlier run are not reused. collect runs
     * on a worker thread while the create-document picker opens; backupToUri waits for that thread
     * before build reads from this same helper.
     */
    private void startBackup(final List<String> itemList){
        // Needs external storage mounted and at least 10 MiB free, as isStorageAvailable reports.
        if(isStorageAvailable()){
            backupHelper =new BackupHelper(this);
            collectThread=new Thread(()->{
                doBackupItems(itemList);

            });
            collectThread.start();
            // Opened right away; collection continues in parallel while the user chooses where to
            // save.
            launchCreateDocument();
        }else{
            showBackupError();
        }

    }

    /**
     * The preference listener is detached for the whole restore so the restore's writes do not
     * notify it; it is re-attached only on failure, since success leads to the restart dialog.
     */
    private void startRestore(final List<String> possibleItems){
        showProgress();
        //unregister prefs listener
        unregisterPrefListener();

        new Thread(()->{
            boolean success=backupHelper.restore(possibleItems);
            // Dialogs and the widget chain touch the UI, so the result is handled back on the UI
            // thread.
            runOnUiThread(()->{
                //dismiss progress dialog
                dismissProgress();
                if(success){
                    restoreItems =backupHelper.getWidgetItems();
                    // Resets the cursor so the widget chain starts from the first restored widget.
                    itemInd =0;
                    //start setting and installing items
                    restoreNextWidget();
                }else {
                    //register prefs listener
                    registerPrefListener();
                }
            });
        }).start();
    }


    /**
     * Below API 26 this always returns false. Otherwise the first column of the last row of
     * "locked" decides: if it is 1, the result comes from the last row of "owner" and is true when
     * that value is not 1. With locked 1 and owner 0 the result is true; with locked 1 and an
     * empty owner table it stays true; with locked 0 it is false.
     */
    private boolean isOwnerLocked() {
        boolean locked=false;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            Cursor c = AppDatabase.INSTANCE.getDatabase().rawQuery("SELECT * FROM locked", null);
            while (c.moveToNext()) {
                locked=c.getInt(0)==1;
            }
            c.close();
            if(!locked){
                return  false;
            }else {
                //check for profile owner
                c = AppDatabase.INSTANCE.getDatabase().rawQuery("SELECT * FROM owner", null);

                while (c.moveToNext()) {
                    locked=c.getInt(0)!=1;
                }
                c.close();
                return locked;
            }
        }
        return locked;
    }

    private void showBackupError(){
        showMessageDialog(R.string.bkup_error,R.drawable.ic_info_black_48dp,R.string.got_it,null);
    }

    private void showBackupSizeError() {
        // The 10 MiB limit is passed to the message as text.
        String msg = String.format(getString(R.string.bkup_error_file_size_max),"10");
        showMessageDialog(R.string.bkup_error_file_size_max,R.drawable.ic_info_black_48dp,R.string.got_it,msg);
    }

    /**
     * An empty name means the provider gave none, so only a short toast is shown.
     */
    private void showBackupResult(String fileName) {
        if(fileName.length()>0){
            String msg = String.format(getString(R.string.bkup_saved_file),fileName);
            showMessageDialog(R.string.bkup_saved_file,R.drawable.ic_info_black_48dp,R.string.got_it,msg);
        }else {
            showToast(getString(R.string.bkup_success));
        }
    }

    private void showRestoreSuccess(){
        showMessageDialog(R.string.rstr_success,R.drawable.ic_info_black_48dp,R.string.bkup_restart,null);
    }

    private void showUnknownError(){
        showMessageDialog(R.string.rstr_error_unknown,R.drawable.ic_info_black_48dp,R.string.got_it,null);
    }

    private void showInvalidVersionError(){
        showMessageDialog(R.string.rstr_error_valid_version,R.drawable.ic_info_black_48dp,R.string.got_it,null);
    }

    private void showCorruptedFileError(){
        showMessageDialog(R.string.rstr_error_file_corrupted,R.drawable.ic_info_black_48dp,R.string.got_it,null);
    }

    private void showHigherVersionError(){
        showMessageDialog(R.string.rstr_error_higher_version,R.drawable.ic_info_black_48dp,R.string.got_it,null);
    }

    private void showRestoreSizeError(){
        String msg = String.format(getString(R.string.rstr_error_file_size_max),"10");
        showMessageDialog(R.string.rstr_error_file_size_max,R.drawable.ic_info_black_48dp,R.string.got_it,msg);
    }


    /**
     * The listener compares the dialog id it receives against the same string ids used as msgId:
     * the restore-success dialog restarts the app and the permission-rationale dialog asks for
     * storage permission; every other dialog just closes.
     */
    private void showMessageDialog(int msgId,int imageId, int buttonId,String msg){

        //listener
        MessageBox.OnChoiceListener mClickListener = new MessageBox.OnChoiceListener() {
            @Override
            public void onChoice(int dialogId) {

                if (dialogId == R.string.rstr_success) {
                    //restart app
                    restartApp();

                }else if(dialogId == R.string.bkup_need_storage_permission){
                    //request storage permission
                    requestStoragePermission();
                }
            }
        };

        // The restore-success dialog cannot be cancelled, so closing it always goes through the
        // restart.
        messageDialog =new MessageBox(this,imageId,msgId,buttonId,mClickListener,msg,msgId==R.string.rstr_success? 3 :0);
        //hide dismiss button
        if(msgId==R.string.rstr_success)
        messageDialog.setCancelable(false);
    }

    /**
     * Starts the launcher as a fresh task and ends the process, so every singleton is rebuilt from
     * the restored settings in the new process.
     */
    private void restartApp() {
        Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
        mStartActivity=Intent.makeRestartActivityTask(mStartActivity.getComponent());
        startActivity(mStartActivity);
        System.exit(0);
    }


    private boolean isStorageAvailable(){
        // checkFreeSpace answers with the string "true" rather than a boolean; 1024*1024*10 is
        // 10,485,760 bytes.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)&&"true".equals(AppSettings.INSTANCE.checkFreeSpace(AppSettings.INSTANCE.getAugRepo().getAUGLContext(),1024*1024*10));

    }

    /**
     * Non-cancellable, so the user cannot leave while a worker thread is still running.
     */
    private void showProgress(){
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.just_a_moment));
        mProgressDialog.show();
    }

    private void dismissProgress(){
        //dismiss progress
        mProgressDialog.cancel();
    }


    /**
     * Only below API 33 is WRITE_EXTERNAL_STORAGE checked; from API 33 this always returns true.
     * When a rationale is due, the message dialog's button triggers the request instead of asking
     * at once.
     */
    private boolean checkStoragePermission(){
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU&&ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                showMessageDialog(R.string.bkup_need_storage_permission,R.drawable.ic_info_black_48dp,R.string.got_it,null);
            }else {
                requestStoragePermission();
            }
            return false;
        }else {
            return true;
        }
    }

    private void requestStoragePermission() {
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQ_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults means the request was interrupted, so it is treated as not
        // granted.
        if (STORAGE_PERMISSION_REQ_CODE==requestCode&&!(grantResults.length==0)&&grantResults[0]==PackageManager.PERMISSION_GRANTED) {
            checkStoragePermission();
        }
    }


    public void restoreData(View v){
        if(checkStoragePermission()){
            //open document picker
            launchOpenDocument();
        }
    }

    private void launchOpenDocument() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any file type can be picked; the ".aug" name is checked later in readFileContent.
        intent.setType("*/*");
        startActivityForResult(intent, OPEN_DOCS_REQMUL);
    }


    private void launchCreateDocument() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        String defaultName = defaultBackupFileName();
        intent.putExtra(Intent.EXTRA_TITLE, defaultName);
        startActivityForResult(intent, CREATE_DOCS_REQMUL);
    }

    private String defaultBackupFileName(){
        // Day-month-two-digit-year, then the hour on a 12-hour clock with no AM/PM marker, minutes
        // and seconds; BK_FILE_EXTENSION is appended so readFileContent will accept the file
        // later.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy_hh-mm-ss", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        String currentDateandTime = sdf.format(cal.getTime());
        return currentDateandTime+BK_FILE_EXTENSION;
    }

    /**
     * Runs on a worker thread with the progress spinner up. Any result dialog is posted to the UI
     * thread, and the spinner is dismissed at the end on every path, including a null descriptor.
     */
    private void backupToUri(Uri bkupUri){
        showProgress();
        new Thread(()-> {
            try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(bkupUri, "w")) {
                if (pfd!= null) {
                    try(FileOutputStream fileOutputStream =
                                new FileOutputStream(pfd.getFileDescriptor())) {
                        //write to file
                        if(collectThread!=null)collectThread.join();
                        // build reads what collect gathered, so it must follow the join above; an
                        // empty backup string afterwards counts as a failure.
                        backupHelper.build();
                        Runnable result;
                        if (backupHelper.getBackupString().length()>0) {

                            //backup data
                            byte[] text = backupHelper.getBackupString().getBytes(StandardCharsets.UTF_8);
                            fileOutputStream.write(text);
                            //get file name and size
                            String fileName = "";
                            long fileSize = 0;
                            // The provider's own display name and size are preferred, so the
                            // message shows the name the user chose.
                            try (Cursor cursor = getContentResolver().query(bkupUri, null,null,null, null)) {
                                if (cursor != null) {
                                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                                    // get file name and size
                                    cursor.moveToFirst();
                                    fileName = cursor.getString(nameIndex);
                                    fileSize = cursor.getLong(sizeIndex);
                                }
                            }
                            // fall back to the channel size when the provider reports none
                            if(fileSize==0)fileSize = new FileInputStream(pfd.getFileDescriptor()).getChannel().size();
                            final String savedName = fileName;
                            // Whole-MiB integer division: a 10.9 MiB file gives 10 and passes,
                            // while 11 MiB (11,534,336 bytes) gives 11 and shows the size error.
                            // The file has already been written in either case.
                            result = fileSize / 1048576 > 10 ? this::showBackupSizeError : () -> showBackupResult(savedName);
                        } else {
                            result = this::showBackupError;
                        }
                        runOnUiThread(result);
                    }
                }
            } catch (FileNotFoundException e) {
                ErrorLogger.INSTANCE.log(e);
                runOnUiThread(this::showBackupError);
            } catch (IOException e) {
                ErrorLogger.INSTANCE.log(e);
                runOnUiThread(this::showBackupError);
            } catch (InterruptedException e) {
                ErrorLogger.INSTANCE.log(e);
            }

            runOnUiThread(this::dismissProgress);
        })
                .start();
    }


    /**
     * Returns null when the display name lacks ".aug", the file is over the limit or cannot be
     * read. The caller then shows the corrupted-file message, unless the size message was shown
     * (restoreTooBig). When the provider gives no cursor, neither
     * check runs and the file is read directly.
     */
    private String readFileContent(Uri backupUri)  {
        // Reset on each call so a previous oversize result does not hide the corrupted-file
        // message.
        restoreTooBig=false;

        try {
            // This descriptor is used only for the size fallback; a missing document throws
            // FileNotFoundException, an IOException, and so yields null.
            try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(backupUri, "r")) {
                if (pfd!= null) {
                    try(Cursor cursor = getContentResolver().query(backupUri, null,null,null, null);) {
                        if (cursor != null) {
                            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            cursor.moveToFirst();
                            String name = cursor.getString(nameIndex);
                            // A null display name becomes "", which then fails the extension test.
                            if (name == null) name = "";
                            long size = cursor.getLong(sizeIndex);

                            //test backup file name
                            if (!name.endsWith(BK_FILE_EXTENSION)){
                                return null;
                            }

                            //max file size check
                            if(size==0)size = new FileInputStream(pfd.getFileDescriptor()).getChannel().size(); // fall back to the channel size when the provider reports none
                            // Same whole-MiB rule as backupToUri: above 10 is rejected, so a file
                            // of exactly 10 MiB plus a few bytes still passes.
                            if (size / 1048576 > 10) {
                                // Called from onActivityResult, so the dialog is shown directly on
                                // the UI thread.
                                showRestoreSizeError();
                                restoreTooBig=true;
                                return null;
                            }
                        }
                    }

                }
            }

            //reading file
            StringBuilder text = new StringBuilder();
            //file input stream
            try(  InputStream inputStream =getContentResolver().openInputStream(backupUri) ;) {
            if (inputStream != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops line terminators and nothing is put between lines, so a
                        // file with lines "a" and "b" reaches parse as "ab".
                        text.append(line);
                    }
                }
            }
            }
            return text.toString();
        } catch (IOException e) {
            // An unreadable file is reported like a damaged one.
            ErrorLogger.INSTANCE.log(e);
            return null;
        }
    }

    private void handleRestoreFile(String text) {


            // The helper that parses this file is also the one startRestore later restores from.
            backupHelper =new BackupHelper(this);

            //valid items
            List<String> possibleItems=backupHelper.parse(text);

        // parse returns the status first and the section tags after it; removing the status leaves
        // only tags for the picker. A status matching no case shows nothing.
        String processType=possibleItems.get(0);
        possibleItems.remove(0);

        switch (processType) {
            case "UNKNOWN ERROR":
                showUnknownError();
                break;
            case "NOT VALID VERSION":
                showInvalidVersionError();
                break;
            case "HIGHER VERSION":
                showHigherVersionError();
                break;
            case "NOT VALID FILE":
                showCorruptedFileError();
                break;
            case "SUCCESS":
                //populate items to show

                //get possible items
                Map<String,String> itemsToShowMap=new LinkedHashMap<>();
                String itemLabel;
                for(String item:possibleItems){
                    //get label
                    itemLabel= labelForTag(item);
                    //put label and tag
                    itemsToShowMap.put(itemLabel,item);
                }


                //convert to array
                String[] itemsToShow = new String[itemsToShowMap.size()];
                // The array is as long as the key set, so every "" placed here is overwritten by
                // the loop below.
                int ind=0;
                while (ind<itemsToShow.length) {
                    itemsToShow[ind] = "";
                    ind++;
                }
                ind=0;
                for (String key : itemsToShowMap.keySet()) {
                    itemsToShow[ind]=key;
                    ind++;
                }



                //show
                showItemPicker(itemsToShow,false);
                break;
        }

    }

    /**
     * The previous dialog is closed first, so only one picker is ever open.
     */
    private void showItemPicker(final String[] itemsToShow,final boolean isBackup){
        // dismiss previous instance
        if(itemPickerDialog !=null)itemPickerDialog.dismiss();
        //show item picker dialog
        itemPickerDialog =new MultiListDialog(this, itemsToShow, isBackup, new MultiListDialog.MultiSelectListener() {
            @Override
            public void onMultiSelected(MultiListDialog dialog, List<Integer> positions, String whichone) {
                // An empty selection starts nothing.
                if (positions.isEmpty()) return;
                List<String> itemList=new ArrayList<>();
                // Positions index into itemsToShow, and each label expands to one or more tags.
                for(int x: positions){
                    for(String item:itemsForLabel(itemsToShow[x])){
                        itemList.add(item);
                    }
                }

                // The mode is decided by the string the dialog passes back, not by isBackup
                // directly.
                if(whichone.equals("backup")){
                    //start backup
                    startBackup(itemList);
                }else {
                    //start restore
                    //show progress
                    startRestore(itemList);
                }
            }
        });
        itemPickerDialog.show();
    }

    /**
     * Inverse of labelForTag, except that the home label expands to all three home tags. An
     * unknown or empty label gives an empty list. Arrays.asList is fixed-size, so callers copy
     * from it rather than adding to it.
     */
    private List<String> itemsForLabel(String label){
        List<String> itemList=new ArrayList<>();
        if(label.equals(bkup_homeStr)){

            itemList=Arrays.asList("[HOME]->", "[DOCK-BK]->", "[HOME-GES-UI]->");
        }else if(label.equals(bkup_drawerStr)){

            itemList=Collections.singletonList("[APP-DRAWER]->");
        }else if(label.equals(bkup_home_gestureStr)){

            itemList=Collections.singletonList("[HOME-GESTURE]->");
        }else if(label.equals(bkup_wallpaperStr)){

            itemList=Collections.singletonList("[WALLPAPER]->");
        } else if(label.equals(bkup_swipeStr)){

            itemList=Collections.singletonList("[SWIPE]->");
        }
        else if(label.equals(bkup_themeStr)){

            itemList=Collections.singletonList("[LOOK-FEEL]->");
        }
        else if(label.equals(bkup_securityStr)){

            itemList=Collections.singletonList("[SECURITY]->");
        }else if(label.equals(bkup_lockerStr)){

            itemList=Collections.singletonList("[LOCKER]->");
        }
        else if(label.equals(bkup_folderUiStr)){

            itemList=Collections.singletonList("[FOLDER]->");
        }

        return itemList;
    }

    /**
     * Unknown tags get "", which itemsForLabel maps to no tags, so they cannot be restored from
     * the picker.
     */
    private String labelForTag(String tag){
        switch (tag) {

            case "[HOME]->":
            case "[HOME-GES-UI]->":
                return bkup_homeStr;
            case "[WALLPAPER]->":
                return bkup_wallpaperStr;
            case "[APP-DRAWER]->":
                return bkup_drawerStr;
            case "[HOME-GESTURE]->":
                return bkup_home_gestureStr;
            case "[SWIPE]->":
                return bkup_swipeStr;
            case "[LOOK-FEEL]->":
                return bkup_themeStr;
            case "[SECURITY]->":
                return bkup_securityStr;
            case "[LOCKER]->":
                return bkup_lockerStr;
            case "[FOLDER]->":
                return bkup_folderUiStr;
            case "[DOCK-BK]->":
                return bkup_homeStr;
        }
        return "";
    }


    private void registerPrefListener() {
        AppSettings.INSTANCE.getSharedPrefs().registerOnSharedPreferenceChangeListener(AppSettings.INSTANCE.getPrefsListener());

    }
    private void unregisterPrefListener() {
        AppSettings.INSTANCE.getSharedPrefs().unregisterOnSharedPreferenceChangeListener(AppSettings.INSTANCE.getPrefsListener());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window is created with it.
        setTheme(ThemeManager.INSTANCE.currentTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_main);
        ThemeManager.INSTANCE.applyTo(this);

        // Needs resources, so it runs in onCreate rather than at field initialisation.
        initLabels();



    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        if (requestCode == OPEN_DOCS_REQMUL){
            if(resultCode== Activity.RESULT_OK){
                Uri uri = null;
                if (resultData != null) {
                    uri = resultData.getData();
                }
                if (uri!=null){
                    String fileText=readFileContent(uri);
                    // Read on the UI thread; a null result shows the corrupted-file message unless
                    // the size message already appeared.
                    if(fileText==null){if(!restoreTooBig)showCorruptedFileError();}
                    else handleRestoreFile(fileText);
                }else
                    showUnknownError();

            }
        }else if (requestCode == CREATE_DOCS_REQMUL){
            if(resultCode== Activity.RESULT_OK){
                Uri uri = null;
                if (resultData != null) {
                    uri = resultData.getData();
                }
                if (uri!=null){
                    backupToUri(uri);
                }else
                    showBackupError();

            }
        } else {

            // Every other request code lands here, and each path must end in advanceWidgetQueue or
            // in a further bind or configure launch, or the widget chain stops.
            int widgetId;
            if (resultData == null) {
                //not configured,continue process
                advanceWidgetQueue();

            }else if(resultCode == RESULT_OK){

                if(requestCode == WIDGETBINDREQ){
                    onWidgetBound(resultData);
                }else if(requestCode == WIDGETCONFREQ){
                    saveWidget(resultData);
                }

            }else if(resultCode == RESULT_CANCELED&&(widgetId=resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,-1))!=-1){
                AUGApplication.Companion.getAppWidgetHost().deleteAppWidgetId(widgetId);
                advanceWidgetQueue();
            }else {

                advanceWidgetQueue();
            }
    }
    }

    /**
     * The single step forward for the widget chain; it ends at showRestoreSuccess once the index
     * passes the last widget.
     */
    private void advanceWidgetQueue() {
        itemInd++;
        restoreNextWidget();
    }

    private void saveWidget(Intent data) {
        // The id comes from the result extras and is written into the widget set aside by
        // bindWidget.
        final int appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        pendingWidget.setWidgetId(appWidgetId);
        ItemRemover.INSTANCE.insert(pendingWidget);
        advanceWidgetQueue();
    }

    /**
     * Reached after the user grants bind permission; providers that declare a configuration
     * activity are configured before the widget is saved.
     */
    private void onWidgetBound(Intent data) {
        int appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        AppWidgetProviderInfo appWidget = AUGApplication.Companion.getAppWidgetManager().getAppWidgetInfo(appWidgetId);

        if (appWidget.configure != null) {
            configureWidget(appWidgetId,appWidget);
        }else {
            saveWidget(data);
        }
    }

    /**
     * Its result returns to onActivityResult as WIDGETCONFREQ. If the configure screen cannot
     * start, the widget is skipped so the chain continues.
     */
    private void configureWidget(int appWidgetId, AppWidgetProviderInfo appWidget) {
        try {
            AUGApplication.Companion.getAppWidgetHost()
                    .startAppWidgetConfigureActivityForResult(this, appWidgetId, 0, WIDGETCONFREQ, null);
        } catch (Exception e) {
            advanceWidgetQueue();
        }
    }


    /**
     * Adds empty "customInfo" and "customExtras" lists to the bind request.
     */
    private void addCustomExtras(final  Intent intent) {
        intent.putParcelableArrayListExtra("customInfo", new ArrayList<>());
        intent.putParcelableArrayListExtra("customExtras", new ArrayList<>());
    }
    @Override
    protected void onStop() {
        // Closes the picker and spinner when the screen stops; cancel is harmless when the spinner
        // is not showing.
        super.onStop();
        //dismiss previous instance
        if(itemPickerDialog !=null)itemPickerDialog.dismiss();
        //dismiss progress
        dismissProgress();
    }

    /**
     * The success dialog also appears at once when the restore returned no widgets.
     */
    private void restoreNextWidget() {
        if (restoreItems.size()<=itemInd){
            showRestoreSuccess();
        }else {

            ItemInfo widgetInfo=restoreItems.get(itemInd);
            try {

                // The stored component begins with the exclamation tag, so a prefix of that tag's
                // length is cut off before building the ComponentName; a shorter string throws and
                // the widget is skipped.
                ComponentName cn = new ComponentName(widgetInfo.getPackageName(), widgetInfo.getComponent().substring(AppSettings.INSTANCE.getExclamationTag().length()));
                bindWidget(cn,widgetInfo);

            } catch (Exception e) {
                ErrorLogger.INSTANCE.log(e);
                // A widget that cannot be bound is skipped, so the rest still follow.
                advanceWidgetQueue();
            }
        }
    }

    /**
     * A fresh id is allocated per widget. If binding is allowed silently, the widget is configured
     * or saved here; otherwise the system bind screen is launched and the chain resumes in
     * onActivityResult.
     */
    private void bindWidget(ComponentName cn,ItemInfo mWidget) {
        int appWidgetId = AUGApplication.Companion.getAppWidgetHost().allocateAppWidgetId();
        pendingWidget =mWidget;
        if(AUGApplication.Companion.getAppWidgetManager().bindAppWidgetIdIfAllowed(appWidgetId, cn)){
            AppWidgetProviderInfo wInfo= AUGApplication.Companion.getAppWidgetManager().getAppWidgetInfo(appWidgetId);
            //configure if needed
            if (wInfo.configure != null) {
                configureWidget(appWidgetId,wInfo);
            }else {
                // Directly go ahead and add the widget
                pendingWidget.setWidgetId(appWidgetId);
                ItemRemover.INSTANCE.insert(pendingWidget);
                advanceWidgetQueue();
            }
        }else{
            //show alert if profile owner applied
            if(isOwnerLocked()){
                AUGApplication.Companion.getAppWidgetHost().deleteAppWidgetId(appWidgetId);
                showToast(getString(R.string.widget_permission_on_special_case));
            }else {
                //launch permission activity
                Intent pickWidget = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
                pickWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                pickWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, cn);
                addCustomExtras(pickWidget);
                startActivityForResult(pickWidget, WIDGETBINDREQ);
                return;
            }

            advanceWidgetQueue();
        }
    }

    private void showToast(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    // lets checked I/O failures escape without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable is thrown unchanged and callers need not
        // declare a checked exception; the RuntimeException return type lets a caller write it as
        // a throw statement.
        throw (T) thrown;
    }

}
