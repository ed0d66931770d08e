/*
 * Shows the signed-in account's name and avatar from AppData.userData, read once when the view is
 * created. If there is no user yet, the layout's defaults stay, and later sign-ins are not
 * reflected until the view is built again.
 */
package com.quarevex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.AppData;
import com.like.analyzer.R;
import com.utils.AvatarLoader;

import org.json.JSONObject;

/** Tab 4: the signed-in account. */
public class SettingsFragment extends Fragment {

    /**
     * "tab_index" is put in the arguments but never read in this class.
     */
    public static SettingsFragment newInstance(int tabIndex) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("tab_index", tabIndex);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        JSONObject userData = AppData.getInstance().userData;
        // userData is set by LoginActivity after the account reply; before that it is null and
        // nothing is filled in.
        if (userData != null) {
            ((TextView) view.findViewById(R.id.account_name)).setText(userData.optString("name"));
            AvatarLoader.getInstance().showAvatar(userData, view.findViewById(R.id.account_avatar));
        }
        return view;
    }
}
