/*
 * Builds a dialog that cannot be cancelled from an FSGUIEvent and reports the user's choice
 * through a ResultCallback. newInstance copies the event into the fragment's argument Bundle and
 * keeps the callback in a static map under a name the caller picks. onCreateDialog reads the
 * arguments back, finds the callback by that name, and uses the low byte of the event type to pick
 * a message, input, formatted-text or list layout. Buttons come from the event's button bit mask.
 * Each button, and each list row, reports through one listener that turns the click into an action
 * code, an item index and the typed text.
 */
package com.norledor.forscancore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norledor.forscancore.model.FSGUIEvent;

import java.util.HashMap;

public class ActionDialogFragment extends DialogFragment  {
    /**
     * Callbacks are keyed by the name passed to newInstance. The Bundle holds only that name, so a
     * dialog rebuilt from its arguments finds the same callback here while the process lives.
     * Later newInstance calls with the same name replace or remove an entry; the dialog itself
     * never does.
     */
    private static HashMap<String, ResultCallback> pendingCallbacks = new HashMap<>();
    /**
     * Set only for input dialogs. The button listener reads its text at click time, and passes
     * null when this field stays unset.
     */
    private EditText inputField = null;
    private ResultCallback callback = null;

    public interface ResultCallback {
        /**
         * action is 0 for negative, 1 for positive or a chosen row, and 2 for neutral. index is
         * the row position or -1. Both callers in this class pass 0 as extra.
         */
        void onResult(int action, int index, int extra, String value);
    }

    public static ActionDialogFragment newInstance(FSGUIEvent event, String callbackName, ResultCallback callback) {
        ActionDialogFragment frag = new ActionDialogFragment();

        // A null or empty name leaves the map untouched, so such a dialog never finds a callback.
        // A name given with a null callback clears any stale entry.
        if (callbackName != null && !callbackName.isEmpty()) {
            if (callback != null) pendingCallbacks.put(callbackName, callback);
            else pendingCallbacks.remove(callbackName);
        }

        Bundle args = new Bundle();
        args.putString("TAG", callbackName);
        args.putInt("TYPE", event.mType);
        args.putString("LABEL", event.mLabel);
        // TEXT and INFO are stored as styled CharSequences rendered with a fixed colour. Each is
        // left out of the Bundle when its event field is null, and the layout code tests for that
        // absence.
        if (event.mText != null) args.putCharSequence("TEXT", AppUtils.buildStyledText(event.mText, 0xFFCDCDCD));
        if (event.mInfo != null) args.putCharSequence("INFO", AppUtils.buildStyledText(event.mInfo, 0xFFCDCDCD));
        args.putInt("BUTTONS", event.mButtons);
        args.putStringArray("ITEMS", event.mnItems);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Each set bit adds its button. The builder has one negative, one positive and one neutral
     * slot, so when several flags target the same slot the later call here replaces the earlier
     * one; for example, CANCEL plus NO shows only No.
     */
    private void addButtons(AlertDialog.Builder builder, int buttons, DialogInterface.OnClickListener listener) {
        if ((buttons & FSGUIEvent.F_BUTTON_CANCEL) == FSGUIEvent.F_BUTTON_CANCEL)
            builder.setNegativeButton(AppResources.StringIds.button_cancel, listener);

        if ((buttons & FSGUIEvent.F_BUTTON_CLOSE) == FSGUIEvent.F_BUTTON_CLOSE)
            builder.setNegativeButton(AppResources.StringIds.button_close, listener);

        if ((buttons & FSGUIEvent.F_BUTTON_NO) == FSGUIEvent.F_BUTTON_NO)
            builder.setNegativeButton(AppResources.StringIds.button_no, listener);

        if ((buttons & FSGUIEvent.F_BUTTON_YES) == FSGUIEvent.F_BUTTON_YES)
            builder.setPositiveButton(AppResources.StringIds.button_yes, listener);

        if ((buttons & FSGUIEvent.F_BUTTON_OK) == FSGUIEvent.F_BUTTON_OK)
            builder.setPositiveButton(AppResources.StringIds.button_ok, listener);

        if ((buttons & FSGUIEvent.F_BUTTON_DONT_KNOW) == FSGUIEvent.F_BUTTON_DONT_KNOW)
            builder.setNeutralButton(AppResources.StringIds.button_dont_know, listener);

        if ((buttons & FSGUIEvent.F_BUTTON_FORGET) == FSGUIEvent.F_BUTTON_FORGET)
            builder.setNeutralButton(AppResources.StringIds.button_forget, listener);

        if ((buttons & FSGUIEvent.F_BUTTON_ACK_RISK) == FSGUIEvent.F_BUTTON_ACK_RISK)
            builder.setPositiveButton(AppResources.StringIds.button_acknowledge_risk, listener);

        if ((buttons & FSGUIEvent.F_BUTTON_REFUSE_RISK) == FSGUIEvent.F_BUTTON_REFUSE_RISK)
            builder.setNegativeButton(AppResources.StringIds.button_refuse_risk, listener);
    }

    private void addInputView(AlertDialog.Builder builder, Bundle args) {
        // Kept in the field so the shared click listener can read what the user typed.
        inputField = new EditText(getActivity());
        inputField.setText(args.getCharSequence("TEXT"));
        View finalView;

        // Without INFO the edit box is the whole view. With INFO, a clickable info text is stacked
        // above the box in a vertical layout.
        if (args.getCharSequence("INFO") == null) {
            finalView = inputField;
        } else {
            TextView infoView = (TextView) LayoutInflater.from(getActivity()).inflate(AppResources.LayoutIds.alert_text_view, null);
            infoView.setText(args.getCharSequence("INFO"));
            infoView.setMovementMethod(LinkMovementMethod.getInstance());
            LinearLayout pair = new LinearLayout(getActivity());
            pair.setOrientation(LinearLayout.VERTICAL);
            pair.addView(infoView);
            pair.addView(inputField);
            finalView = pair;
        }

        builder.setView(finalView);
    }
    /**
     * Without INFO, the builder's own item list is used, and its clicks reach the shared listener
     * with which set to the row position. With INFO, a custom ListView is stacked under the info
     * text and handles its own clicks.
     */
    private void addItemsView(AlertDialog.Builder builder, Bundle args, DialogInterface.OnClickListener listener) {
        CharSequence info = args.getCharSequence("INFO");
        if (info == null) {
            builder.setItems(args.getStringArray("ITEMS"), listener);
            return;
        }

        TextView infoView = (TextView) LayoutInflater.from(getActivity()).inflate(AppResources.LayoutIds.alert_text_view, null);
        infoView.setText(info);
        infoView.setMovementMethod(LinkMovementMethod.getInstance());

        ListView list = (ListView) LayoutInflater.from(getActivity()).inflate(AppResources.LayoutIds.alert_list_view, null);

        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, args.getStringArray("ITEMS")));
        // Rows in a custom view do not close the dialog by themselves. So this handler reports (1,
        // position, 0, null) only when a listener was built, and then dismisses the dialog itself.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int action = 1;
                int index = position;

                if (position < 0) {
                    index = -1;
                    action = 0;
                }
                if (listener != null) callback.onResult(action, index, 0, null);
                dismiss();
            }
        });

        LinearLayout pair = new LinearLayout(getActivity());
        pair.setOrientation(LinearLayout.VERTICAL);
        pair.addView(infoView);
        pair.addView(list);
        builder.setView(pair);
    }

    /**
     * The callback lookup must come before the listener is built. The listener exists only when
     * the type has F_TYPE_FB_REQUIRED and a callback was found; otherwise every button gets a null
     * listener and just closes the dialog without reporting.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String tag = args.getString("TAG");
        if (pendingCallbacks.containsKey(tag)) {
            callback = pendingCallbacks.get(tag);
        }

        int type = args.getInt("TYPE");
        DialogInterface.OnClickListener listener = null;

        if ((type & FSGUIEvent.F_TYPE_FB_REQUIRED) == FSGUIEvent.F_TYPE_FB_REQUIRED && callback != null) {
            listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    int action = 0;
                    int index = -1;

                    // Positive gives action 1 and neutral gives 2. Negative, whose constant is
                    // below zero, stays at 0 with index -1. A builder list row (which >= 0) gives
                    // action 1 with the row index, so tapping the second item reports (1, 1, 0,
                    // null).
                    if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                        action = 1;
                    } else if (whichButton == DialogInterface.BUTTON_NEUTRAL)
                        action = 2;
                    else {
                        if (whichButton >= 0) {
                            action = 1;
                            index = whichButton;
                        }
                    }

                    callback.onResult(action, index, 0, inputField != null ? inputField.getText().toString() : null);
                }
            };
        }

        // Only the low 8 bits are compared with the layout kinds below; any higher bits are
        // dropped here.
        type &= 0xFF;
        // A plain label becomes the message and the dialog gets no title. Every other kind uses
        // the label as its title.
        if (type == FSGUIEvent.F_TYPE_LABEL) builder.setMessage(args.getString("LABEL"));
        else {
            builder.setTitle(args.getString("LABEL"));

            if (type == FSGUIEvent.F_TYPE_INPUT) {
                addInputView(builder, args);
            } else if (type == FSGUIEvent.F_TYPE_TEXT_FORMATTED) {
                TextView infoView = (TextView) LayoutInflater.from(getActivity()).inflate(AppResources.LayoutIds.alert_text_view, null);
                infoView.setText(args.getCharSequence("TEXT"));
                infoView.setMovementMethod(LinkMovementMethod.getInstance());
                builder.setView(infoView);
            } else if (type == FSGUIEvent.F_TYPE_LIST) {
                addItemsView(builder, args, listener);
            } else
                builder.setMessage(args.getCharSequence("TEXT"));
        }

        addButtons(builder, args.getInt("BUTTONS"), listener);

        AlertDialog dialogWindow = builder.create();

        // Neither the back key nor a touch outside closes the dialog, so it ends only through a
        // button or a list row.
        dialogWindow.setCancelable(false);
        dialogWindow.setCanceledOnTouchOutside(false);

        return dialogWindow;
    }
}
