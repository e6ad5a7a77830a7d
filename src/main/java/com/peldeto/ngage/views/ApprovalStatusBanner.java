/*
 * Reads ApprovalStatus once from the kast's row at construction and closes the cursor. It then
 * writes the matching text into the banner view and makes the banner visible.
 */
package com.peldeto.ngage.views;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.peldeto.ngage.R;
import com.peldeto.ngage.core.KastDatabase;

/**
 * Shows the kast's approval status from its row: 1 waiting, 2 approved, 3 rejected.
 */
public class ApprovalStatusBanner {

    public ApprovalStatusBanner(Activity activity, View rootView, long kastId) {
        Cursor kast = new KastDatabase(activity).getKastCursor(kastId);
        int status = kast.getInt(kast.getColumnIndexOrThrow("ApprovalStatus"));
        kast.close();
        TextView banner = (TextView) rootView.findViewById(R.id.f_poll_approval_banner);
        // Values outside 1 to 3 are shown raw, so 0 gives "Approval status 0".
        banner.setText(status == 1 ? "Waiting for approval" : status == 2 ? "Approved"
                : status == 3 ? "Rejected" : "Approval status " + status);
        banner.setVisibility(View.VISIBLE);
    }
}
