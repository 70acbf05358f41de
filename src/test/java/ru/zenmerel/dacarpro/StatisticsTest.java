/*
 * Checks the statistics screen: per-weekday bar charts, a live RPM line chart fed by a stub ELM327
 * server, and the weekly totals fragment tagged "measurements". Most tests write values per
 * weekday index with SQLManager and then build the screen, so what it shows comes from the
 * database at creation; the live tests instead run the OBD link and wait on the inherited pump
 * helper until a condition holds. Pages are read through the activity's private mFragments array,
 * and bar labels through the chart's own axis and value formatters, so the strings match what the
 * user sees.
 */
package ru.zenmerel.dacarpro;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.zenmerel.dacarpro.activities.StatisticsActivity;
import ru.zenmerel.dacarpro.data.SQLHelper;
import ru.zenmerel.dacarpro.data.SQLManager;
import ru.zenmerel.dacarpro.io.ObdGatewayService;
import stubs.Elm327Server;

import static org.junit.Assert.*;

/** The statistics screen, its weekday charts, the live RPM chart and the weekly totals. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest extends ObdHost {
    /**
     * The statistics store the tests seed and read, by key and weekday index.
     */
    private final SQLManager db = new SQLManager();
    /**
     * DAY_OF_WEEK is 1 for Sunday and 2 for Monday, so Monday gives (2 + 5) % 7 = 0 and Sunday (1
     * + 5) % 7 = 6.
     */
    private final int day = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday 0, as the app counts
    private StatisticsActivity a;

    @Before
    public void freshDb() {
        // Nulls SQLHelper's static mInstance before each test, so a reference held from an earlier
        // test does not carry over.
        ReflectionHelpers.setStaticField(SQLHelper.class, "mInstance", null);
    }

    private void open() {
        // Built with an explicit intent, then idled so the pages and the totals fragment have
        // their views.
        a = Robolectric.buildActivity(StatisticsActivity.class, new Intent(ctx, StatisticsActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private View page(int i) {
        // Page views come from the fragments kept in the activity's private mFragments array; a
        // page not yet created has no view.
        return ReflectionHelpers.<Fragment[]>getField(a, "mFragments")[i].getView();
    }

    private void click(String label) {
        // Taps every touchable TextView whose text equals the label, e.g. the Next or Prev button.
        for (View b : a.findViewById(android.R.id.content).getTouchables())
            if (b instanceof TextView && ((TextView) b).getText().toString().equals(label)) b.performClick();
        ShadowLooper.idleMainLooper();
    }

    private void next() {
        click("Next");
    }

    /** What a bar chart shows: "day value unit" for each bar, through the chart's own formatters. */
    private static List<String> bars(View page) {
        BarChart c = page.findViewById(R.id.chart);
        // Only the first data set is read, the one each bar chart draws.
        BarDataSet set = c.getData().getDataSetByIndex(0);
        List<String> out = new ArrayList<>();
        for (BarEntry e : set.getValues())
            out.add(c.getXAxis().getFormattedLabel(e.getX()) + " "
                    + set.getValueFormatter().getFormattedValue(e.getY(), e, 0, null));
        return out;
    }

    private View totals() {
        return a.getSupportFragmentManager().findFragmentByTag("measurements").getView();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void averageSpeedPerWeekdayFromEitherSourceAndReset() {
        // Wednesday, index 2, gets 63 from OBD and 41.5 from GPS.
        db.saveStatisticsValueForDay("statistics_speed_obd", 2, 63, ctx);
        db.saveStatisticsValueForDay("statistics_speed", 2, 41.5f, ctx);
        open();
        View p = page(0);
        // The average over all 7 days uses the OBD figure: 63 / 7 = 9.0.
        assertEquals("9.0", text(totals(), R.id.tvAvgSpeedValue));
        assertEquals("Average speed (OBD)", text(p, R.id.tvTitle));
        assertEquals("Wed 63.0 kmh", bars(p).get(2));
        assertEquals(7, bars(p).size());
        // Tapping the source label switches the chart from OBD to GPS figures.
        p.findViewById(R.id.tvSpeedSource).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Average speed (GPS)", text(p, R.id.tvTitle));
        assertEquals("Wed 41.5 kmh", bars(p).get(2));

        p.findViewById(R.id.tvReset).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The reset asks first; the negative button must leave the stored value untouched.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // asks first: cancel keeps all
        ShadowLooper.idleMainLooper();
        assertEquals(41.5f, db.getStatisticsValueForDay("statistics_speed", 2, ctx), 0);
        p.findViewById(R.id.tvReset).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming zeroes the shown day and the stored OBD figure.
        assertEquals("Wed 0.0 kmh", bars(p).get(2));
        assertEquals(0f, db.getStatisticsValueForDay("statistics_speed_obd", 2, ctx), 0);
        assertEquals("0.0", text(totals(), R.id.tvAvgSpeedValue)); // the totals follow STATISTIC_REFRESH
    }

    @Test
    public void liveRpmChartWithItsMinAndMaxLines() throws Exception {
        // A stub car on a free port, serving the readings in the car-state file.
        car = Elm327Server.start("stubs/car-state.txt", 0);
        wifi(car.getPort());
        open();
        LineChart c = page(1).findViewById(R.id.chartRPM);
        Utils.startOBD(ctx);
        // Waits until the RPM chart has at least two points.
        pump(() -> c.getData().getEntryCount() >= 2);
        car.set("rpm", "3020");
        // The first limit line follows the highest reading once the car reports 3020.
        pump(() -> c.getAxisLeft().getLimitLines().get(0).getLimit() == 3020);
        car.set("rpm", "800");
        int n = c.getData().getEntryCount();
        // Waits for at least two new points after the drop to 800, so a reading taken after the
        // change has reached the chart.
        pump(() -> c.getData().getEntryCount() > n + 1);
        List<LimitLine> lines = c.getAxisLeft().getLimitLines();
        assertEquals("3020", lines.get(0).getLabel());
        assertEquals("800", lines.get(1).getLabel()); // the lowest reading
        assertEquals(1726, c.getData().getDataSetByIndex(0).getValues().get(0).getY(), 0);
        // The first point keeps its earlier reading while the last one follows the new 800.
        assertEquals(800, c.getData().getDataSetByIndex(0).getValues().get(c.getData().getEntryCount() - 1).getY(), 0);
        // the day's OBD figures, written by the status receivers every 5 s, reach the speed chart and the totals
        pump(() -> bars(page(0)).get(day).endsWith(" 63.0 kmh") && text(totals(), R.id.tvAvgSpeedValue).equals("9.0"));
        // Finishes the screen so its receivers stop listening.
        a.finish();
    }

    @Test
    public void engineTimeCountedOnceHoweverManyReceiversListen() throws Exception {
        // Several receivers listen to the same results, so a double count would show up as engine
        // time growing faster than the clock.
        open();   // the screen and its pages each register a status receiver
        long first = nextWrite();
        long since = System.currentTimeMillis();
        long second = nextWrite();
        // The engine time added between two writes must match the wall time between them within
        // 1000 ms.
        assertEquals(System.currentTimeMillis() - since, second - first, 1000);
    }

    /** Sends speed results as the OBD service does until the day's engine time changes; returns the new time. */
    private long nextWrite() throws InterruptedException {
        // Engine time is stored as a float; the cast makes whole-number comparisons exact.
        long was = (long) db.getStatisticsValueForDay("statistics_runtime_obd", day, ctx);
        // Keeps broadcasting a speed result every 20 ms for at most 8 s until the stored time
        // changes.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ctx.sendBroadcast(new Intent(ObdGatewayService.SERVICE_JOB_RESULT).putExtra("cmdId", "SPEED")
                    .putExtra("cmdResult", "60").putExtra("cmdFormattedResult", "60").putExtra("cmdResultUnit", "km/h"));
            ShadowLooper.idleMainLooper();
            long now = (long) db.getStatisticsValueForDay("statistics_runtime_obd", day, ctx);
            if (now != was) return now;
        }
        throw new AssertionError("no write");
    }

    @Test
    public void mileageEngineTimeAndFuelPages() {
        // Monday, index 0, gets 120.4 km, 5,400,000 ms of engine time and 7.25 l of fuel.
        db.saveStatisticsValueForDay("statistics_mileage", 0, 120.4f, ctx);
        db.saveStatisticsValueForDay("statistics_runtime_obd", 0, 5_400_000, ctx);
        db.saveStatisticsValueForDay("statistics_oil", 0, 7.25f, ctx);
        open();
        // Two Next taps lead from the speed page past the RPM page to the mileage page.
        next();
        next();
        assertEquals("Mon 120.4 km", bars(page(2)).get(0));
        assertEquals("Tue 0.0 km", bars(page(2)).get(1));
        next();
        // 5,400,000 ms is 1.5 hours.
        assertEquals("Mon 1.5 hrs", bars(page(3)).get(0));
        next();
        // 7.25 is shown with one decimal as 7.3.
        assertEquals("Mon 7.3 l", bars(page(4)).get(0));
        assertEquals("Sun 0.0 l", bars(page(4)).get(6));
        // Four Prev taps lead from page 4 back to page 0.
        for (int i = 0; i < 4; i++) click("Prev"); // back to the first page, rebuilt from its saved state
        assertEquals(0, ((android.support.v4.view.ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        // No speed was seeded, so Monday shows 0.0.
        assertEquals("Mon 0.0 kmh", bars(page(0)).get(0));
        next();
        next();
        assertEquals("Mon 120.4 km", bars(page(2)).get(0));
    }

    @Test
    public void weeklyTotals() {
        db.saveStatisticsValueForDay("statistics_mileage", 0, 100, ctx);
        db.saveStatisticsValueForDay("statistics_mileage", 3, 40.5f, ctx);
        db.saveStatisticsValueForDay("statistics_runtime_obd", 0, 3_600_000, ctx);
        db.saveStatisticsValueForDay("statistics_runtime_obd", 3, 1_800_000, ctx);
        db.saveStatisticsValueForDay("statistics_speed_obd", 0, 70, ctx);
        db.saveStatisticsValueForDay("statistics_speed_obd", 3, 35, ctx);
        open();
        View t = a.getSupportFragmentManager().findFragmentByTag("measurements").getView();
        // Mileage adds up over the week: 100 + 40.5 = 140.5.
        assertEquals("140.5", text(t, R.id.tvMileageValue));
        assertEquals("km", text(t, R.id.tvMileageMetrics));
        // Engine time adds up: 3,600,000 + 1,800,000 ms = 5,400,000 ms = 1.5 hours.
        assertEquals("1.5", text(t, R.id.tvTotalTimeValue));
        // The OBD speeds add to 70 + 35 = 105, divided by 7 days = 15.0.
        assertEquals("15.0", text(t, R.id.tvAvgSpeedValue)); // over the 7 days of the week
        assertEquals("km/h", text(t, R.id.tvAvgSpeedMetrics));
    }
}
