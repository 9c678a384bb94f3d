package activities;

import aloof.peddle.R;

import android.os.Bundle;

public class ItemApprovalActivity extends ActivityBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Failures while inflating the layout are printed and shown in a message box.
        try {
            super.onCreate(savedInstanceState, R.layout.inv_modify_item_master);

        } catch (Exception e) {
            e.printStackTrace();
            showMessageBox(e.getMessage());
        }
    }
}
