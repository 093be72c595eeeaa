/*
 * Second setup page, which obtains location permission before the host SetupActivity moves to page
 * three. If permission is already held, one tap advances. Otherwise the first tap requests
 * permission and the next tap advances.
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
import de.zenverio.freizeitparkcheck.util.PermissionUtil;

public class SetupPage2Fragment extends Fragment {

    public SetupActivity parent;
    /**
     * Set when permission was found already granted or once a request has been made; the flag does
     * not record the user's answer.
     */
    boolean permissionSet = false;

    public SetupPage2Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate( R.layout.fragment_setup_page_2, container, false);

        Button nextButton = rootView.findViewById(R.id.nextButton);

        if(getActivity() != null && getActivity() instanceof SetupActivity){
            parent = (SetupActivity) getActivity();
        }

        if(PermissionUtil.checkLocationPermission(getActivity())){
            permissionSet = true;
            nextButton.setText(R.string.Weiter);
        }

        nextButton.setOnClickListener(v ->{
            // On the first tap without permission, parent is skipped here because the flag is
            // still false. The request below then sets the flag, so the following tap advances
            // whatever the user chose.
            if(parent != null && permissionSet){
                parent.page2Done();
            }
            if(!permissionSet) {
                PermissionUtil.requestLocationPermission(this);
                nextButton.setText(R.string.Weiter);
                permissionSet = true;
            }
        });

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only forwards to the base class; the grant results are not inspected.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
