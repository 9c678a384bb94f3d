/*
 * Shows the current user's attendance records in a ListViewEx and reloads them through
 * MobileAttendance.listAttendance when either spinner changes, when the refresh button is pressed,
 * or when AttendanceActivity returns. onCreate wires the controls and then calls loadData, which
 * creates bal and fills both spinners; their selection callbacks then load the list. Each load
 * builds a new AttendanceAdapter and a new multi-choice listener, so the adapter field always
 * matches the rows on screen. Deletions go through a confirm box, either for the rows checked in
 * the action mode or for one row through adapterItemMenuClick. In both cases the row leaves the
 * adapter before the stored record is deleted.
 */
package activities;

import adapters.AttendanceAdapter;

import aloof.peddle.R;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import business.MobileAttendance;

import com.google.android.gms.ads.AdSize;

import controls.ListViewEx;

import entities.EKeyValuePair;
import entities.EMobileAttendance;

import java.util.ArrayList;
import java.util.List;

import utilities.LogHelper;

/**
 * Lists the attendance records saved on this device, filtered by status and sorted by date, and
 * opens AttendanceActivity to record a new one. Records are kept locally only: the tree holds no
 * upload for attendance, so a "sync" pick from the row or action menu does nothing here.
 */
public class ListAttendanceActivity extends ActivityBase {
    /**
     * The selected keys of these two spinners are the filter status and the sort order for every
     * query.
     */
    Spinner spnFilter, spnSort;
    ImageView btnRefresh, btnAdd;
    ListViewEx lstAttendance;
    AttendanceAdapter adapter;
    /**
     * Holds the checked positions captured when Delete is picked in the action mode, so the later
     * confirm callback can still read them.
     */
    SparseBooleanArray selected;
    /**
     * Created in loadData and used by every load, delete and status lookup. It stays null until
     * then, so onDestroy checks it.
     */
    MobileAttendance bal;

    /**
     * One listener serves both spinners, so a change to either the filter or the sort reruns
     * loadAttendance with both current selections.
     */
    AdapterView.OnItemSelectedListener spnFilterSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                loadAttendance();
            } catch (Exception ex) {
                // A failed load is logged and its message is shown in a box; the list keeps its
                // previous contents.
                LogHelper.writeLog(ex);
                ListAttendanceActivity.this.showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };
    /**
     * Reloads the list with the current spinner selections, for example to pick up records saved
     * elsewhere.
     */
    View.OnClickListener btnRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                loadAttendance();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                ListAttendanceActivity.this.showMessageBox(ex.getMessage());
            }
        }
    };
    View.OnClickListener btnAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                Intent intent = new Intent(ListAttendanceActivity.this, AttendanceActivity.class);
                // Request code 1 is what onActivityResult checks to reload the list after the new
                // record is saved.
                startActivityForResult(intent, 1);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                ListAttendanceActivity.this.showMessageBox(ex.getMessage());
            }
        }
    };

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // super.onDestroy runs first. If it or bal.destroy throws, the error is logged and
            // shown.
            if (bal != null) {
                bal.destroy();
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            this.showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // close comes from ActivityBase and replaces the default back handling.
        super.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The visit list screen has the same controls, so its layout is shared.
            super.onCreate(savedInstanceState, R.layout.list_visit_screen);
            // The ad unit id is the receipt voucher list's string resource.
            super.loadAds(this.findViewById(R.id.adContainer), R.string.list_receipt_voucher_ad_unit_id, AdSize.SMART_BANNER);
            spnFilter = (Spinner) this.findViewById(R.id.spnFilter);
            spnFilter.setOnItemSelectedListener(spnFilterSelectedListener);
            spnSort = (Spinner) this.findViewById(R.id.spnSort);
            spnSort.setOnItemSelectedListener(spnFilterSelectedListener);
            btnRefresh = (ImageView) this.findViewById(R.id.btnRefresh);
            btnRefresh.setOnClickListener(btnRefreshClickListener);
            // The list uses the lstVisit id from the shared layout.
            lstAttendance = (ListViewEx) this.findViewById(R.id.lstVisit);
            btnAdd = (ImageView) this.findViewById(R.id.btnAdd);
            btnAdd.setOnClickListener(btnAddClickListener);
            // loadData runs last, because the spinner callbacks it triggers need every view and
            // listener above to be in place.
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            this.showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception {
        // bal must exist before the spinner adapters are set, because the resulting selection
        // callbacks call loadAttendance, which uses bal.
        bal = new MobileAttendance(this);
        this.loadFilters();
        this.loadSorts();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // Request code 1 is the one btnAdd uses. AttendanceActivity returns result 1 with a
            // MESSAGE extra once the record is saved.
            if (requestCode == 1) {
                // The toast appears only for result 1 with a MESSAGE extra, but the list reloads
                // for any result code, including a cancel.
                if (resultCode == 1 && data != null && data.getStringExtra("MESSAGE") != null) {
                    this.showMessageToast(data.getStringExtra("MESSAGE"));
                }
                this.loadAttendance();
            }
        } catch (Exception ex) {
            // Errors here are only logged; no message box is shown.
            LogHelper.writeLog(ex);
        }
    }

    /**
     * Keys are numeric strings because loadAttendance parses them with Byte.parseByte. For
     * example, "Failed Attendance" gives filterId 1. A non-numeric key would throw
     * NumberFormatException there.
     */
    private void loadFilters() {
        List<EKeyValuePair> list = new ArrayList<>();
        list.add(new EKeyValuePair(String.valueOf(0), "New Attendance"));
        list.add(new EKeyValuePair(String.valueOf(1), "Failed Attendance"));
        list.add(new EKeyValuePair(String.valueOf(2), "Synced Attendance"));
        ArrayAdapter<EKeyValuePair> adapter = new ArrayAdapter<>(this, R.layout.gen_spinner_item, list);
        spnFilter.setAdapter(adapter);
    }

    /**
     * Each key is passed unchanged to listAttendance as the sort argument.
     */
    private void loadSorts() {
        List<EKeyValuePair> list = new ArrayList<>();
        list.add(new EKeyValuePair("Asc", "Asc"));
        list.add(new EKeyValuePair("Desc", "Desc"));
        ArrayAdapter<EKeyValuePair> adapter = new ArrayAdapter<>(this, R.layout.gen_spinner_item, list);
        spnSort.setAdapter(adapter);
    }

    /**
     * Both spinners share one listener, so this runs on any filter or sort change. Nothing loads
     * until both have a selection.
     */
    private void loadAttendance() throws Exception {
        EKeyValuePair selectedFilter = (EKeyValuePair) spnFilter.getSelectedItem();
        EKeyValuePair selectedSort = (EKeyValuePair) spnSort.getSelectedItem();
        if (selectedFilter != null && selectedSort != null) {
            // cache comes from ActivityBase and supplies the signed-in user's id.
            loadAttendances(cache.getUserId(), Byte.parseByte(selectedFilter.Key), selectedSort.Key);
        }
    }

    private void loadAttendances(long userId, byte filterId, String sort) throws Exception {
        List<EMobileAttendance> data = bal.listAttendance(userId, filterId, sort);
        // A null result becomes an empty list, so the adapter always gets a list and the screen
        // shows no rows instead of failing.
        adapter = new AttendanceAdapter(this, lstAttendance, data == null ? new ArrayList<EMobileAttendance>() : data);
        lstAttendance.setAdapter(adapter);
        // In multiple-modal mode a long press starts an action mode, and further taps check or
        // uncheck rows.
        lstAttendance.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstAttendance.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean b) {
                // The title shows the list's own checked count. toggleSelection keeps the
                // adapter's separate selection in step, and that selection is what getSelectedIds
                // later returns.
                actionMode.setTitle(lstAttendance.getCheckedItemCount() + " items(s) selected");
                adapter.toggleSelection(i);
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // Clears the adapter's selection whenever the action mode ends, including through
                // actionMode.finish in the delete case.
                adapter.removeSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                // The menu is shared with the voucher lists. Only the delete id is handled below;
                // any other item returns false.
                actionMode.getMenuInflater().inflate(R.menu.voucher_list_action_menu, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {
                try {
                    switch (menuItem.getItemId()) {
                        case R.id.delete:
                            // The selection is read before actionMode.finish() below, because
                            // finishing the action mode clears the adapter's selection.
                            selected = adapter.getSelectedIds();
                            ListAttendanceActivity.this.showConfirmBox("Are you sure to delete the selected Attendance?", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        // From the highest checked position down, so each removal
                                        // leaves the lower keys pointing at their own rows.
                                        for (int j = selected.size() - 1; j >= 0; j--) {
                                            if (selected.valueAt(j)) {
                                                // keyAt gives a list position, and getItem resolves
                                                // it against the current adapter.
                                                EMobileAttendance item = adapter.getItem(selected.keyAt(j));
                                                adapter.remove(item);
                                                // If a delete throws, the loop stops: rows already
                                                // handled stay removed, and the rest stay listed and
                                                // stored.
                                                bal.deleteAttendance(cache.getUserId(), item.MID);
                                            }
                                        }
                                        // The success toast appears only after every checked row
                                        // has been processed without an exception.
                                        ListAttendanceActivity.this.showMessageToast("Attendance deleted successfully.");
                                    } catch (Exception ex) {
                                        LogHelper.writeLog(ex);
                                        ListAttendanceActivity.this.showMessageBox(ex.getMessage());
                                    }
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            });
                            // The action mode ends while the confirm box is still open, so the
                            // deletion depends entirely on the captured field rather than on the
                            // live selection.
                            actionMode.finish();
                            return true;
                        default:
                            return false;
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    ListAttendanceActivity.this.showMessageBox(ex.getMessage());
                }
                // Reached only after an exception has been logged and shown.
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }
        });
    }

    /**
     * Receives a row-menu item id and the row position. Ids other than delete and error are
     * ignored, and any exception is logged and shown.
     */
    public void adapterItemMenuClick(int itemId, int position) {
        try {
            switch (itemId) {
                case R.id.delete:
                    deleteAttendance(position);
                    break;
                case R.id.error:
                    showError(position);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            this.showMessageBox(ex.getMessage());
        }
    }

    /**
     * Only a record with status 1 has an error to show; any other status shows nothing.
     */
    private void showError(int position) {
        // The position indexes the current adapter, and MID is then used to read the stored status
        // and error through bal.
        long id = adapter.getItem(position).MID;
        if (bal.getStatus(id) == 1) {
            this.showMessageBox(bal.getError(id));
        }
    }

    private void deleteAttendance(int position) {
        // The item is captured before the dialog opens, so confirming removes that exact object
        // even if positions have shifted.
        final EMobileAttendance attendance = adapter.getItem(position);
        showConfirmBox(String.format("Are you sure to delete the Attendance \"MID-%s\"?", attendance.MID), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    // The row leaves the adapter before the stored record is deleted. If the
                    // delete throws, the row stays hidden until the next reload.
                    adapter.remove(attendance);
                    bal.deleteAttendance(cache.getUserId(), attendance.MID);
                    showMessageToast(String.format("Attendance \"MID-%s\" deleted successfully.", attendance.MID));
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    ListAttendanceActivity.this.showMessageBox(ex.getMessage());
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancelling only closes the dialog; the record and its row are left as they were.
                dialogInterface.cancel();
            }
        });
    }
}
