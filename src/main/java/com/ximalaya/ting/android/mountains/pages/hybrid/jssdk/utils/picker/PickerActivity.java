/*
 * Shows a plain, code-built multi-choice list of media-store files and returns the checked ones to
 * the caller. onCreate reads the limits first, then fills medias, and only then builds the
 * adapter, so list position i always matches medias.get(i). The checked state itself lives in the
 * ListView, and getSelected reads it back by walking the positions. The click listener enforces
 * the count and byte limits after each toggle, and the done button returns the selection with
 * RESULT_OK.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.utils.picker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.utils.picker.models.Media;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's images (select_mode 100) or images and videos, newest first, and returns
 * the checked ones as "select_result", up to max_select_count items and max_select_size bytes.
 */
public class PickerActivity extends Activity {
    /**
     * Any other select_mode value lists both images and videos.
     */
    public static final int PICKER_IMAGE = 100;

    private final List<Media> medias = new ArrayList<>();
    private ListView listView;
    private Button doneButton;
    private int maxCount;
    /**
     * Without the extras, the defaults allow one item and no byte limit at all.
     */
    private long maxSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxCount = getIntent().getIntExtra("max_select_count", 1);
        maxSize = getIntent().getLongExtra("max_select_size", Long.MAX_VALUE);
        loadMedias(getIntent().getIntExtra("select_mode", PICKER_IMAGE));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(this);
        List<String> names = new ArrayList<>();
        for (Media media : medias) {
            names.add(media.name);
        }
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView has already toggled the item before this listener runs, so the counts
                // include it: with maxCount 2, checking a third item gives 3 > 2 and it is
                // unchecked again. The same happens when the new total passes maxSize.
                if (getSelected().size() > maxCount || selectedSize() > maxSize) {
                    listView.setItemChecked(position, false);
                    Toast.makeText(PickerActivity.this, "最多选择" + maxCount + "项", Toast.LENGTH_SHORT).show();
                }
                doneButton.setText("完成(" + getSelected().size() + "/" + maxCount + ")");
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // The click listener above reads doneButton, which is safe only because clicks cannot
        // arrive before onCreate assigns it here.
        doneButton = new Button(this);
        doneButton.setText("完成(0/" + maxCount + ")");
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // Media is Parcelable, so the list travels in the intent; with nothing checked, an
                // empty list is returned.
                data.putParcelableArrayListExtra("select_result", getSelected());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        root.addView(doneButton);
        setContentView(root);
    }

    private void loadMedias(int mode) {
        Uri uri = MediaStore.Files.getContentUri("external");
        String selection = mode == PICKER_IMAGE
                ? MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                + "," + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";
        String[] columns = {MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE};
        Cursor cursor = null;
        try {
            // Newest first by DATE_ADDED. A failing query, for example one without storage
            // permission, is caught and simply leaves the list empty, as does a null cursor.
            cursor = getContentResolver().query(uri, columns, selection, null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                // Column indexes follow the columns array (path, name, size, id, type), which is
                // also the order of Media's constructor arguments.
                medias.add(new Media(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3), cursor.getInt(4)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Rebuilt from every position on each call, so one click walks the whole list several times.
     */
    private ArrayList<Media> getSelected() {
        ArrayList<Media> selected = new ArrayList<>();
        for (int i = 0; i < medias.size(); i++) {
            if (listView.isItemChecked(i)) {
                selected.add(medias.get(i));
            }
        }
        return selected;
    }

    private long selectedSize() {
        long size = 0;
        for (Media media : getSelected()) {
            size += media.size;
        }
        return size;
    }
}
