/*
 * Fills the kasted-by line in the given root view. When the author type is nonzero and the host is
 * a KastActivity, it also makes that line open a one-item popup; tapping the popup closes it and
 * calls KastActivity.openChat. Otherwise no popup or click handler is set and popup stays null,
 * which hasActions reports as false.
 */
package com.peldeto.ngage.views;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.peldeto.ngage.R;
import com.peldeto.ngage.activities.KastActivity;

/**
 * Shows who kasted the kast; when its author can be reached, a tap offers a chat with them.
 */
public class ActionPanel {
    public Popup popup;
    private final boolean canChat;

    public ActionPanel(final Activity activity, View rootView, long kastId, int authorType, String kastedBy,
                       String extra, long kastServerId, long userId, String originChannel) {
        TextView line = (TextView) rootView.findViewById(R.id.f_poll_kastedby);
        // For example "Kasted by X in Y"; a null or empty origin channel drops the " in" part.
        line.setText("Kasted by " + kastedBy + (originChannel == null || originChannel.isEmpty() ? "" : " in " + originChannel));
        line.setVisibility(View.VISIBLE);
        // The KastActivity check guards the cast in the click handler below.
        canChat = authorType != 0 && activity instanceof KastActivity;
        if (canChat) {
            TextView chat = new TextView(activity);
            chat.setText("Chat with " + kastedBy);
            chat.setBackgroundColor(Color.WHITE);
            chat.setTextColor(Color.BLACK);
            chat.setPadding(24, 24, 24, 24);
            chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissed first, so showing is false before the chat opens.
                    popup.dismiss();
                    ((KastActivity) activity).openChat();
                }
            });
            popup = new Popup(chat, line);
            line.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popup.show();
                }
            });
        }
    }

    public boolean hasActions() {
        return canChat;
    }

    /** The actions, shown under the panel. */
    public static class Popup {
        /**
         * Tracks only calls to show and dismiss; a window closed any other way leaves it true.
         */
        public boolean showing = false;
        private final PopupWindow window;
        private final View anchor;

        Popup(View content, View anchor) {
            // The last argument makes the window focusable.
            window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            this.anchor = anchor;
        }

        public void show() {
            window.showAsDropDown(anchor);
            showing = true;
        }

        public void dismiss() {
            window.dismiss();
            showing = false;
        }
    }
}
