/*
 * Keeps one MainDataProvider inside a retained fragment; callers get it through getDataProvider
 * once onCreate has run.
 */
package co.com.valvolia.djmobile.ui.main;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class MainDataProviderFragment extends Fragment {

    private MainDataProvider mDataProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance, and so its provider, across configuration changes instead of
        // rebuilding it.
        setRetainInstance(true);

        mDataProvider = new MainDataProvider();
    }

    /**
     * Returns null until onCreate runs.
     */
    public AbstractExpandableDataProvider getDataProvider() {
        return mDataProvider;
    }
}
