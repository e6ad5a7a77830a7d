/*
 * Shows a single-choice dialog of the states stored for one classification. When the user picks
 * one, the change is sent to the server as an ackable MTYPE 14 message and also written into the
 * local kast row. The constructor fixes the classification and the kast's server id, and
 * updateStatus can be called again with whatever state is current.
 */
package com.peldeto.ngage.classification;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;

import com.peldeto.ngage.core.KastDatabase;
import com.peldeto.ngage.core.LKApp;

/**
 * Lets the user move a classified kast to another state of its classification.
 */
public class ClassificationService {
    /** The message type of a state change. */
    public static final int MTYPE = 14;

    private final Context context;
    private final long classificationId;
    private final long kastServerId;

    public ClassificationService(Context context, long classificationId, long kastServerId) {
        this.context = context;
        this.classificationId = classificationId;
        this.kastServerId = kastServerId;
    }

    /** Offers the classification's states, the current one checked; the one picked is sent and stored. */
    public void updateStatus(long currentStateId) {
        final KastDatabase database = new KastDatabase(context);
        Cursor states = database.getClassificationStates(classificationId);
        final long[] ids = new long[states.getCount()];
        String[] names = new String[states.getCount()];
        // Stays -1 when currentStateId is not among the stored states, and the dialog then shows
        // no item checked.
        int checked = -1;
        while (states.moveToNext()) {
            // Column 0 is stateid and column 1 is statename, as getClassificationStates selects
            // them; the cursor position indexes both arrays.
            ids[states.getPosition()] = states.getLong(0);
            names[states.getPosition()] = states.getString(1);
            if (ids[states.getPosition()] == currentStateId) {
                checked = states.getPosition();
            }
        }
        states.close();
        new AlertDialog.Builder(context).setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sent with ackable true, so AppSettings gives it a fresh UID and stores it in
                // PendingAcks before trying to send it.
                LKApp.instance.settings.sendMessage("<lkkast><mtype>" + MTYPE + "</mtype><deviceid>"
                        + LKApp.instance.settings.deviceId + "</deviceid><kastid>" + kastServerId + "</kastid><clsid>"
                        + classificationId + "</clsid><stateid>" + ids[which] + "</stateid></lkkast>",
                        MTYPE, "KAST_STATE_UPDATE", true, "");
                Bundle state = new Bundle();
                state.putLong("serverkastid", kastServerId);
                state.putLong("stateid", ids[which]);
                // Stored locally right after the send call, whether or not the message has left
                // yet; updateKastState maps "stateid" onto KastClassificationStatusID of the kast
                // with this server id.
                database.updateKastState(state);
                dialog.dismiss();
            }
        }).show();
    }
}
