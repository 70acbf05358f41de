package ru.zenmerel.dacarpro.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.zenmerel.dacarpro.R;

/**
 * How to diagnose the car with an OBD-II adapter; plain text.
 */
public class DiagInstructionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diag_instructions);
    }
}
