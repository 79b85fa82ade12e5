/*
 * Checks row selection in RemoteFileAdapter and LocalFileAdapter by calling the adapters directly
 * and by binding real view holders and toggling their check boxes. Selection is reported as
 * adapter positions. In the remote list, select-all takes only data rows and skips date headers.
 * Checking boxes one by one reports select-all true once every data row is checked, and false when
 * one is unchecked again. Calls to setSelectAll or selectAll themselves add no event. In the
 * remote adapter, leaving edit mode empties the selection, and select-all does not carry over into
 * the next edit session.
 */
package com.valbenex.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.CheckBox;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.valbenex.R;
import com.valbenex.entity.BaseFileItem;
import com.valbenex.entity.FileItemData;
import com.valbenex.entity.FileItemHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectionTest {
    /**
     * Only used as the parent that onCreateViewHolder inflates rows into; it is never shown.
     */
    private final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
    /**
     * Collects every value passed to an adapter's select-all listener, in order, so a test can
     * compare the whole history as a string.
     */
    private final List<Boolean> selectAllEvents = new ArrayList<>();

    @Test
    public void remoteSelectAllTakesDataRowsOnlyAndFollowsTheRows() {
        // Headers sit at positions 0 and 2, so the data rows are at 1, 3 and 4.
        List<BaseFileItem> rows = new ArrayList<>(Arrays.asList(new FileItemHeader("2024-01-03"), data("a"),
                new FileItemHeader("2024-01-02"), data("b"), data("c")));
        RemoteFileAdapter adapter = new RemoteFileAdapter(null, rows);
        adapter.setOnSelectAllStateChangedListener(selectAllEvents::add);
        adapter.setEditMode(true);
        adapter.setSelectAll(true);
        assertEquals("[1, 3, 4]", adapter.getSelectedItems().toString());
        adapter.setSelectAll(false);
        assertEquals(0, adapter.getSelectedItems().size());

        // Each box comes from a freshly bound holder, so toggling it goes through the adapter's
        // own check listener.
        CheckBox a = remoteBox(adapter, 1);
        CheckBox b = remoteBox(adapter, 3);
        CheckBox c = remoteBox(adapter, 4);
        a.setChecked(true);
        b.setChecked(true);
        // Two of the three data rows are checked, and the earlier setSelectAll calls reported
        // nothing, so the list is still empty.
        assertEquals("[]", selectAllEvents.toString());
        c.setChecked(true);
        assertEquals("[true]", selectAllEvents.toString());
        b.setChecked(false);
        assertEquals("[true, false]", selectAllEvents.toString());
        assertEquals("[1, 4]", adapter.getSelectedItems().toString());
        adapter.setEditMode(false);
        assertEquals(0, adapter.getSelectedItems().size());

        adapter.setEditMode(true);
        adapter.setSelectAll(true);
        adapter.setEditMode(false);
        adapter.setEditMode(true);
        // The first data row is bound again after edit mode was left and re-entered, and it shows
        // unchecked.
        assertFalse(remoteBox(adapter, 1).isChecked());
    }

    @Test
    public void localSelectAllFollowsTheRows() {
        // The local adapter has no headers, so positions 0 and 1 are both data rows.
        List<FileItemData> rows = new ArrayList<>(Arrays.asList(data("a"), data("b")));
        LocalFileAdapter adapter = new LocalFileAdapter(RuntimeEnvironment.getApplication(), rows);
        adapter.setOnSelectAllStateChangedListener(selectAllEvents::add);
        adapter.selectAll(true);
        assertEquals("[0, 1]", adapter.getSelectedItems().toString());
        adapter.selectAll(false);

        CheckBox a = localBox(adapter, 0);
        CheckBox b = localBox(adapter, 1);
        a.setChecked(true);
        b.setChecked(true);
        assertEquals("[true]", selectAllEvents.toString());
        a.setChecked(false);
        assertEquals("[true, false]", selectAllEvents.toString());
        assertEquals("[1]", adapter.getSelectedItems().toString());
    }

    private CheckBox remoteBox(RemoteFileAdapter adapter, int position) {
        // The holder is created with the row's own view type, so header positions would get the
        // header layout; only data positions are passed here.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView.findViewById(R.id.cb_chosen);
    }

    private CheckBox localBox(LocalFileAdapter adapter, int position) {
        // View type 0 is passed for every position, since the local rows in these tests are all
        // data rows.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, position);
        return holder.itemView.findViewById(R.id.cb_local);
    }

    private static FileItemData data(String name) {
        // Every item gets the same time and the same trailing arguments, so the tests depend only
        // on position and name.
        return new FileItemData("/SD/Normal/" + name + ".MP4", name + ".MP4", "2024-01-02 10:11:12", 1, false, false);
    }
}
