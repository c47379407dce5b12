/*
 * Inflates its layout, wires btnGetBonus to parent.addBonus in each onStart, and refreshes the
 * balance and the action bar title in each onResume. parent and getBonusCount come from
 * ThirdLevelSettingsMain.
 */
package com.belberen.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belberen.app.R;

/**
 * "Earn bonuses" screen that BonusFragment opens over itself; shows the balance in bonusText3 and
 * claims the points for actions through the parent's addBonus.
 */
public class FreeBonus extends ThirdLevelSettingsMain {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_free_bonus, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The button is looked up in the Activity's whole view tree, so this waits for onStart,
        // when the fragment's view is attached. A tap while parent is null does nothing.
        getActivity().findViewById(R.id.btnGetBonus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (parent != null) {
                    parent.addBonus();
                }
            }
        });
    }

    /**
     * Sets the title and refreshes the balance each time the screen comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        // With no Activity attached, neither getBonusCount nor the title lookup runs.
        if (getActivity() == null)
            return;
        getBonusCount();
        TextView tv = (TextView) getActivity().findViewById(R.id.txtActbarTitle);
        tv.setText("Заработать бонусы");
    }
}
