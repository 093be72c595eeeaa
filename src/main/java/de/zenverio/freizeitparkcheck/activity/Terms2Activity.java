package de.zenverio.freizeitparkcheck.activity;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.HttpClient;

/**
 * Zeigt die Nutzungsbedingungen des Servers; wie Privacy2Activity, nur mit anderer Seite.
 */
public class Terms2Activity extends Privacy2Activity {

    /**
     * Only title and page differ; toolbar, WebView and back handling come from Privacy2Activity.
     */
    @Override
    protected int getTitleRes() {
        return R.string.terms_title;
    }

    @Override
    protected String getPage() {
        return HttpClient.API_TERMS;
    }
}
