/*
 * Lets the user choose light, dark or follow-system mode. The choice is applied app-wide through
 * AppCompatDelegate and kept in Settings under DESIGN_TYPE. onCreate reads the stored mode,
 * falling back to the current default night mode. It checks the matching radio button before
 * attaching the listener, so setting up the screen does not count as a user change.
 */
package de.zenverio.freizeitparkcheck.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import de.zenverio.freizeitparkcheck.R;

public class DarkModeSettingsActivity extends AppCompatActivity {
    private int darkModeStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_darkmode_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.darkmode));
        
        darkModeStatus = readDesignType();
        RadioGroup radioGroup = findViewById(R.id.DarkModeDesign);
        
        // Any stored value other than MODE_NIGHT_NO or MODE_NIGHT_YES selects the system option.
        switch (darkModeStatus) {
            case AppCompatDelegate.MODE_NIGHT_NO:
                radioGroup.check(R.id.darkModeOff);
                break;
            case AppCompatDelegate.MODE_NIGHT_YES:
                radioGroup.check(R.id.darkModeOn);
                break;
            default:
                radioGroup.check(R.id.darkModeSystem);
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The choice is decided by the checked child's position, not its id: index 0 is
                // system, 1 is off and 2 is on. Reordering the buttons in the layout changes the
                // meaning, and an index of -1 from a missing child falls to follow-system.
                int radioButtonId = group.indexOfChild(group.findViewById(checkedId));

                switch (radioButtonId) {
                    case 1:
                        // setDefaultNightMode is called only when the mode actually changes, so
                        // reselecting the current option applies nothing.
                        if (darkModeStatus != AppCompatDelegate.MODE_NIGHT_NO) {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                            darkModeStatus = AppCompatDelegate.MODE_NIGHT_NO;
                        }
                        break;
                    case 2:
                        if (darkModeStatus != AppCompatDelegate.MODE_NIGHT_YES) {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                            darkModeStatus = AppCompatDelegate.MODE_NIGHT_YES;
                        }
                        break;
                    case 0:
                    default:
                        if (darkModeStatus != AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                            darkModeStatus = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
                        }
                }

                // The mode is written on every change event, even when it was already stored.
                saveDesignType(darkModeStatus);
            }
        });
    }

    private int readDesignType() {
        // The value is stored as a Long and narrowed to int here. When nothing is stored, the
        // current default night mode is used.
        return Settings.getInstance().getSettings(this, Settings.DESIGN_TYPE, Long.valueOf(AppCompatDelegate.getDefaultNightMode())).intValue();
    }

    private void saveDesignType(int type) {
        Settings.getInstance().saveSettings(this, Settings.DESIGN_TYPE, type);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
