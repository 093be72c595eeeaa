/*
 * Inflates the Plus overview layout, shows a membership status text chosen by
 * Settings.isPremium(), and wires the subscribe button to start PlusSubscribeActivity. Once the
 * view exists, it asks the hosting activity to rebuild its options menu.
 */
package de.zenverio.freizeitparkcheck.main.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.plus.PlusSubscribeActivity;
import de.zenverio.freizeitparkcheck.settings.Settings;

import javax.annotation.Nonnull;

/**
 * Overview of what Plus offers, with the way to the subscription screen.
 */
public class PlusOverviewFragment extends ErrorFragment {

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_plus_overview, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView status = view.findViewById(R.id.plusStatusTextView);
        // The premium flag is read only here, so the text changes only when the view is created
        // again.
        status.setText(Settings.isPremium() ? R.string.plus_mitglied : R.string.standard_mitglied);

        view.findViewById(R.id.plusSubscribeButton).setOnClickListener(v -> startActivity(new Intent(getContext(), PlusSubscribeActivity.class)));

        // getActivity() is null while the fragment is detached; the guard skips the menu refresh
        // in that case.
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }
}
