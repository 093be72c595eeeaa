/*
 * Last setup page; its button makes the host SetupActivity finish setup and open the main screen.
 */
package de.zenverio.freizeitparkcheck.setup.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.setup.SetupActivity;

public class SetupPage3Fragment extends Fragment {

    public SetupActivity parent;

    public SetupPage3Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate( R.layout.fragment_setup_page_3, container, false);

        Button nextButton = rootView.findViewById(R.id.nextButton);

        // Any other host leaves parent null, so the button then has no effect.
        if(getActivity() != null && getActivity() instanceof SetupActivity){
            parent = (SetupActivity) getActivity();
        }

        nextButton.setOnClickListener(v ->{
            if(parent != null){
                parent.page3Done();
            }
        });

        return rootView;
    }
}
