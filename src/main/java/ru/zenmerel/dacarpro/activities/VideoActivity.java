/*
 * Opens activity_video and plays the intent's data uri in its VideoView right away.
 */
package ru.zenmerel.dacarpro.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.VideoView;

import ru.zenmerel.dacarpro.R;

/**
 * Plays the video whose uri comes as the intent data.
 */
public class VideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        // The uri has to be set before start(); playback begins once the view has prepared it.
        videoView.setVideoURI(getIntent().getData());
        videoView.start();
    }
}
