/*
 * Shows a fixed list of community links in a ListView: the portal forum, email, several social and
 * video channels, and two affiliate shops. The entries are built once from string resources in
 * onCreateView and kept in a field, so later view recreations reuse them. onViewCreated hands the
 * list, together with the fragment itself, to the community adapter. callMainBoardFragment
 * replaces the home content with the portal WebView fragment and puts the change on the back
 * stack.
 */
package de.zenverio.freizeitparkcheck.main.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.CommunityContent;
import de.zenverio.freizeitparkcheck.community.CommunityAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

public class MainCommunityFragment extends ErrorFragment {

    /**
     * Lives as long as the fragment instance, not its view, so entries built once survive view
     * recreation.
     */
    private List<CommunityContent> communityList;

    public MainCommunityFragment() {
        communityList = new ArrayList<>();
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning null here means the fragment gets no view.
        if(getContext() == null)
            return null;

        Resources res = getContext().getResources();

        // onCreateView runs again each time the fragment returns from the back stack. Without this
        // guard, every return would append another full set of nine entries.
        if (communityList.size() <= 0) {
            CommunityContent website = new CommunityContent(res.getString(R.string.CommunityTitleWebsite), res.getString(R.string.CommunityWebsite), "https://www.parkportal.example", R.drawable.ic_forum);
            // Only the website entry is flagged as the app's own forum; the other eight are plain
            // links.
            website.setOwnForum();
            communityList.add(website);
            communityList.add(new CommunityContent(res.getString(R.string.CommunityTitleEmail), res.getString(R.string.CommunityEmail), "mailto:app@parkportal.example", R.drawable.ic_email));
            communityList.add(new CommunityContent(res.getString(R.string.CommunityTitleYoutube), res.getString(R.string.CommunityYoutube), "https://www.youtube.com/channel/YOUTUBE_CHANNEL_ID", R.drawable.ic_youtube));
            communityList.add(new CommunityContent(res.getString(R.string.CommunityTitleTwitter), res.getString(R.string.CommunityTwitter), "https://twitter.com/parkportal", R.drawable.ic_twitter));
            communityList.add(new CommunityContent(res.getString(R.string.CommunityTitleInstagram), res.getString(R.string.CommunityInstagram), "https://www.instagram.com/parkportal/", R.drawable.ic_instagram));
            communityList.add(new CommunityContent(res.getString(R.string.CommunityTitleFacebook), res.getString(R.string.CommunityFacebook), "https://www.facebook.com/parkportal", R.drawable.ic_facebook));
            communityList.add(new CommunityContent(res.getString(R.string.CommunityTitleTwitch), res.getString(R.string.CommunityTwitch), "https://twitch.tv/parkportaltv", R.drawable.ic_twitch_logo));
            communityList.add(new CommunityContent(res.getString(R.string.CommunityTitleAmazon), res.getString(R.string.CommunityAmazon), "https://www.amazon.de/?tag=AMAZON_PARTNER_TAG&linkCode=ur1", R.drawable.ic_amazon));
            communityList.add(new CommunityContent(res.getString(R.string.CommunityTitleBooking), res.getString(R.string.CommunityBooking), "https://www.booking.com/index.html?aid=BOOKING_AFFILIATE_ID", R.drawable.ic_booking));
        }

        return inflater.inflate(R.layout.fragment_main_community, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView communityListView = view.findViewById(R.id.communityList);
        // Objects.requireNonNull throws a NullPointerException if the fragment has no context at
        // this point. The fragment itself is passed in as the last argument.
        communityListView.setAdapter(new CommunityAdapter(Objects.requireNonNull(getContext()), R.layout.cell_community, communityList, this));

        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    /**
     * Opens the portal WebView fragment in place of the current home content.
     */
    public void callMainBoardFragment() {
        FragmentManager supportFragmentManager = getFragmentManager();
        MainBoardFragment mainBoardFragment = new MainBoardFragment();
        String tag = MainBoardFragment.class.getName();

        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        // The fragment is registered under a fixed tag rather than its class name, so
        // findFragmentByTag can locate it by that tag. The class name is used only as the back
        // stack entry name.
        fragmentTransaction.replace(R.id.scrollViewHomeContent, mainBoardFragment, "FRAGMENT_HANDLES_BACK_PRESS");
        // Because the transaction is on the back stack, popping it restores this community
        // fragment.
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
    }
}
