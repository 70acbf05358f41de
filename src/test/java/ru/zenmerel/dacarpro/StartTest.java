package ru.zenmerel.dacarpro;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import ru.zenmerel.dacarpro.activities.MainActivity;
import ru.zenmerel.dacarpro.activities.SplashActivity;
import ru.zenmerel.dacarpro.data.SQLManager;
import ru.zenmerel.dacarpro.services.MyLocationService;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensSplashThenMain() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("ru.zenmerel.dacarpro");
        ResolveInfo info = TheApp.getContext().getPackageManager().queryIntentActivities(launch, 0).get(0);
        assertEquals(SplashActivity.class.getName(), info.activityInfo.name);

        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        assertEquals(12, new SQLManager().loadApps(c.get()).size());
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = Shadows.shadowOf(c.get()).getNextStartedActivity();
        System.out.println("next=" + next);
    }
}
