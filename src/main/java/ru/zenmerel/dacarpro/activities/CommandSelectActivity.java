/*
 * Shows the selectable OBD commands in a vertical RecyclerView and returns the picked one to the
 * caller. The activity itself is passed to ODBCommandAdapter as its click listener. onCommandClick
 * sends back RESULT_OK with the command type and the "cmdIndex" slot read in onCreate, then
 * finishes.
 */
package ru.zenmerel.dacarpro.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import ru.zenmerel.dacarpro.R;
import ru.zenmerel.dacarpro.TheApp;
import ru.zenmerel.dacarpro.adapters.ODBCommandAdapter;

public class CommandSelectActivity extends AppCompatActivity implements ODBCommandAdapter.OnCommandClickListener
{
    /**
     * Slot number from the "cmdIndex" extra (0 when absent), echoed back so the caller knows which
     * slot to fill.
     */
    private int index;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_command_select);

        RecyclerView rvCommands = (RecyclerView) findViewById(R.id.rvCommands);
        rvCommands.setLayoutManager(new LinearLayoutManager(this));
        rvCommands.setAdapter(new ODBCommandAdapter(this));

        index = getIntent().getIntExtra("cmdIndex",0);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }



    private void showSubscriptions()
    {
        ((TheApp) getApplication()).showSubscriptions(this);
    }

    @Override
    public void onCommandClick(int cmdType) {
        Intent intent = new Intent();
        intent.putExtra("cmdIndex",index);
        intent.putExtra("cmd",cmdType);
        setResult(Activity.RESULT_OK,intent);
        finish();
    }
}
