package ru.zenmerel.dacarpro.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import ru.zenmerel.dacarpro.R;

/**
 * Shown by Utils.showDiagHelp in place of a diagnostic feature that has not been purchased.
 */
public class DiagHelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diag_help);
    }

    public void onCloseClick(View v) {
        finish();
    }
}
