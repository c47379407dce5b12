/*
 * Shows a contact's name and phone with a confirm button and a cancel button. name, phoneNumber,
 * parent and the label are set by whoever opens the pop-up, before the view is built, and
 * onCreateView reads them once. Confirm either hands this fragment to parent.sendPresentToServer,
 * which leads to paidSucces, or adds the contact through the friends screen's adapter.
 */
package com.belberen.app.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belberen.app.R;
import com.belberen.app.activity.friendsActivity;
import com.belberen.app.object.friend;

/**
 * Pop-up over a friend who is not in the app yet. With a parent (CreatePresent) confirming sends
 * the card to the phone number; without one (the friends screen) it invites the contact.
 */
public class PopUpPresentFragment extends Fragment {
    public CreatePresent parent;
    public String phoneNumber;
    public String name;
    /**
     * The default confirm text, used when setLabel is not called.
     */
    String label = "Пригласить";

    /**
     * Text of the confirm button; may be set before the view exists.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pop_up_present, container, false);
        ((TextView) rootView.findViewById(R.id.txtPopUpName)).setText(name + "\n" + phoneNumber);
        Button ok = (Button) rootView.findViewById(R.id.btnPopUpOk);
        ok.setText(label);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("wini", "popup " + phoneNumber);
                if (parent != null) {
                    // The pop-up is not closed here; paidSucces closes it after a successful send.
                    parent.sendPresentToServer(PopUpPresentFragment.this);
                } else {
                    friend f = new friend();
                    f.name = name;
                    f.phones = phoneNumber;
                    ((friendsActivity) getActivity()).adapter.addFriends(f);
                    close();
                }
            }
        });
        rootView.findViewById(R.id.btnPopUpCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        return rootView;
    }

    /**
     * send_congratulate succeeded: tells so and closes.
     */
    public void paidSucces() {
        // The alert is built on the Activity, so it stays on screen after close removes this
        // fragment below.
        new AlertDialog.Builder(getActivity())
                .setTitle("")
                .setMessage("Открытка успешно отправлена!")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
        close();
    }

    public void close() {
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
