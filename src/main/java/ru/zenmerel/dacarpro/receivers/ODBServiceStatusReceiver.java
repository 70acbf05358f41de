package ru.zenmerel.dacarpro.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

import ru.zenmerel.dacarpro.Utils;
import ru.zenmerel.dacarpro.data.SQLManager;

/**
 * Keeps the latest speed, MAF, RPM, manifold pressure and intake temperature, and formats fuel
 * consumption from them. It also adds runtime, average speed and fuel to per-day statistics.
 */
public class ODBServiceStatusReceiver extends BroadcastReceiver {

  private static long lastUpdateTime=Calendar.getInstance().getTimeInMillis();
  /** The day's mileage at the last statistics write, -1 before the first; fuel is added for the mileage since. */
  private static float lastMileage=-1;
  private long lastUpdateOil=Calendar.getInstance().getTimeInMillis();
  private IOBDStatusListener obdStatusListener;
  private int speed=0;
  /**
   * Last consumption figure. It is -1 until a positive rate arrives and again after a non-positive
   * one.
   */
  private float aFrc=-1;
  // Дополнительные переменные для расчета  FUEL_CONSUMPTION_RATE методами 1 и 2
  float maf=0;
  float rpm=0;
  /**
   * These defaults stand until the first readings arrive. Received intake temperatures are stored
   * in kelvin.
   */
  float map=(float)14.7;
  float iat=(float)10;
  private final static String TAG = "ServiceStatusReceiver";

  // Для упрощения перевода скорости в км/ч в метры в секунду
  float kmhToms=(float)0.2777778;

  public ODBServiceStatusReceiver(IOBDStatusListener obdStatusListener) {
    this.obdStatusListener = obdStatusListener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null || intent.getAction() == null)
      return;

    if (obdStatusListener != null) {
      switch (intent.getAction()) {
        case "ru.zenmerel.cardashboard.io.SERVICE_JOB_RESULT":
          String cmdId = intent.getStringExtra("cmdId");
          String cmdResult = intent.getStringExtra("cmdResult");
          String formattedResult = intent.getStringExtra("cmdFormattedResult");
          String cmdResultUnit = intent.getStringExtra("cmdResultUnit");

          // A result missing its id, formatted text or unit skips parsing and statistics but still
          // reaches the listener below.
          if (formattedResult!=null && cmdResultUnit!=null && cmdId!=null) {

            // Для решения проблемы расчета FUEL_CONSUMPTION_RATE мы обрабатываем все поступающие параметры
            // Для расчета переменной TripOdometer в любой из 2х методов расчета нужна скорость

            if (cmdId.equals("SPEED")) {
              if (cmdResult != null) {
                Log.d(TAG, "SPEED received " + cmdResult);
                // Integer.valueOf throws on a decimal or non-numeric result. Float.valueOf below
                // throws on non-numeric text.
                speed = Integer.valueOf(cmdResult);
              }
            }
            if (cmdId.equals("MAF")) {
              if (cmdResult != null) {
                maf = Float.valueOf(cmdResult);
              }
            }
            if (cmdId.equals("INTAKE_MANIFOLD_PRESSURE")) {
              if (cmdResult != null) {
                map = Float.valueOf(cmdResult);
                // A zero reading is replaced by 101.3529.
                if (map==0)
                  map=(float)101.3529;
              }
            }
            if (cmdId.equals("ENGINE_RPM")) {
              if (cmdResult != null) {
                rpm = Float.valueOf(cmdResult);
              }
            }
            if (cmdId.equals("AIR_INTAKE_TEMP")) {
              if (cmdResult != null) {
                // Celsius to kelvin: 20 °C becomes 293.15 K.
                iat = Float.valueOf(cmdResult);
                // Переводим градусы Цельсия в Кельвины
                iat= iat+ 273.15f;
              }
            }
            // РАСЧЕТ РАСХОДА ТОПЛИВА
            if (cmdId.equals("FUEL_CONSUMPTION_RATE")) {
              if (cmdResult != null) {
                // Method 0 is the default. An unknown method leaves formattedResult as received.
                int fcrMethod=0;
                if (intent.hasExtra("fcrMethod"))
                  fcrMethod=intent.getIntExtra("fcrMethod",0);
                switch (fcrMethod){
                  case 0:
                      // По идее таким методом объем расчитывается правильно, данные в среднем на 10-15% выше,
                      // но когда стоишь в пробке, то скорость нулевая и предполагаемые расходы стремятся к бесконечности
                      // а реально расходуется тоже какое-то количество топлива.
                      int sSpeed=speed;
                      // Zero speed counts as 1 so the division stays finite; at a standstill the
                      // figure is the rate times 100.
                      if (speed==0)
                        sSpeed=1;
                      Float fcr = Float.parseFloat(cmdResult);
                      if (fcr>0) {
                        // A rate of 6 at speed 60 gives 6 / 60 * 100 = 10.
                        Float lKm= ((1 * fcr) / sSpeed) * 100;
                        formattedResult = String.format("%2.2f", (lKm));
                        Log.v(TAG, "FUEL_CONSUMPTION_RATE: " + lKm + "l/100km");
                        aFrc=lKm;
                      } else {
                        // A non-positive rate shows "--".
                        formattedResult = "--";
                        aFrc=-1;
                      }
                      break;
                    case 1:
                      // Method #1 - use MAF
                      //Теоретически, потребление топлива с этим методом всегда должно быть выше, чем в обоих верхних методах,
                      // Хотя рабочий АФР не всегда 14.7:1 (для бензиновых двигателей с прямым впрыском), а для дизельных двигателей
                      // АФР может быть до (25-65):1
                      float kmplRealtime = Utils.realtimeKMPL(0, maf, speed);
                      float lpkmRealtime = Utils.KMPL2LPKM(kmplRealtime);
                      float l100kmRealtime = Utils.LPKM2100KM(lpkmRealtime);
                      aFrc=l100kmRealtime;
                      formattedResult= String.format("%2.2f", (l100kmRealtime));
                      break;
                    case 2:
                      // Method #2 - MAF рассчитывается по оборотам, давлению и температуре впуска
                      if (iat<=0)
                        break;
                      // Speed-density estimate, skipped above when iat is not positive. It
                      // overwrites the stored MAF reading. 28.97 is the molar mass of air and
                      // 8.314 the gas constant. With rpm 2000, map 100 and iat 300 the result is
                      // about 30.8.
                      maf = rpm * map / iat / 2 / 60 * 1.59f * 28.97f / 8.314f;
                      kmplRealtime = Utils.realtimeKMPL(0, maf, speed);
                      lpkmRealtime = Utils.KMPL2LPKM(kmplRealtime);
                      l100kmRealtime = Utils.LPKM2100KM(lpkmRealtime);
                      aFrc=l100kmRealtime;
                      formattedResult= String.format("%2.2f", (l100kmRealtime));
                      break;
                }
              }
            }
            // Runs on every complete result, not just SPEED. The method itself limits writes to
            // once per 5 s.
            if (speed>=0) {
              updateSpeedStatistics(context);
            }
          }
          // formattedResult may now hold the computed consumption instead of the service's text.
          obdStatusListener.onResult(cmdId,cmdResult,formattedResult,cmdResultUnit);
          break;
        case "ru.zenmerel.cardashboard.io.SERVICE_JOB_NOT_SUPPORTED":
          obdStatusListener.onNotSupported(intent.getStringExtra("cmdId"));
          break;
        case "ru.zenmerel.cardashboard.io.STATISTIC_REFRESH":
          obdStatusListener.onStatUpdated();
          break;
        default:
          // Any other action is passed on as a raw status string.
          obdStatusListener.onStatusReceived(intent.getAction());

      }
    }
  }



  /**
   * Статистика скорости (время и расход) проходит здесь
   */
  private void updateSpeedStatistics(Context context){
    // Пересчитываем расход каждые 5 сек
    if (Calendar.getInstance().getTimeInMillis()-lastUpdateTime< 5000)
      return;

    // получаем текущий день недели
    Calendar cal = Calendar.getInstance();
    // Monday 0 to Sunday 6, the same mapping as in LocationReceiver.
    int day = cal.get(Calendar.DAY_OF_WEEK) - 2;
    if (day < 0)
      day = 6;

    SQLManager sqlManager = new SQLManager();
      //получаем предыдущие значения рантайма и скорости
      long currentRuntime=(long) sqlManager.getStatisticsValueForDay("statistics_runtime_obd", day, context);
      float currentSpeed=sqlManager.getStatisticsValueForDay("statistics_speed_obd", day, context);
      // время, которое раз в 5 сек надо добавить к имеющемуся значению рантайма
      long iterationTime = (cal.getTimeInMillis()-lastUpdateTime);
      // The timestamp moves only when the 5 s gate passes, so iterationTime covers the whole gap
      // since the last write.
      lastUpdateTime=cal.getTimeInMillis();
      // получаем пройденный путь
      float runtimeDistance = (kmhToms * currentSpeed * (currentRuntime/1000));
      float iterationDistance = (kmhToms * speed * (iterationTime/1000));
      // Total metres over total seconds, converted back to km/h. 60 km/h for 3600 s plus 30 km/h
      // for 5 s gives about 59.96. Under one second in total makes the divisor 0.
      float averageSpeed=(runtimeDistance+iterationDistance)/((float)((currentRuntime+iterationTime)/1000))/kmhToms;
      float currentMileage = sqlManager.getStatisticsValueForDay("statistics_mileage", day, context);
      // None before the first write and when a new day has zeroed the mileage.
      float iterationMileage = lastMileage < 0 || currentMileage < lastMileage ? 0 : currentMileage - lastMileage;
      lastMileage = currentMileage;
      sqlManager.saveStatisticsValueForDay("statistics_runtime_obd", day, (currentRuntime+iterationTime), context);
      sqlManager.saveStatisticsValueForDay("statistics_speed_obd", day, (averageSpeed), context);
      if (aFrc > 0 && !Float.isInfinite(aFrc) && !Float.isNaN(aFrc)) {
        if (currentMileage>0) {
          // aFrc - расход топлива в л/100км при текущей скорости  и пробега больше 0
          // litres for the mileage since the last write: aFrc*iterationMileage/100
          float statFrc = aFrc * iterationMileage / 100;
          Log.d(TAG, "statFcr = "+statFrc+" aFcr = "+aFrc);
          float currentFrc = sqlManager.getStatisticsValueForDay("statistics_oil", day, context);
          currentFrc=currentFrc+statFrc;
          // A NaN or infinite total is never saved.
          if (!Float.isNaN(currentFrc) && !Float.isInfinite(currentFrc))
            if (currentMileage>0) {
              sqlManager.saveStatisticsValueForDay("statistics_oil", day, currentFrc, context);
            }
        }
      }
      // Обновляем статистику: the one write per interval for the whole app, so every registered receiver hears of it
      context.sendBroadcast(new Intent("ru.zenmerel.cardashboard.io.STATISTIC_REFRESH"));
  }

  public interface IOBDStatusListener {
    void onResult(String cmdId,String cmdResult,String formattedResult,String cmdResultUnit);
    void onNotSupported(String cmdId);
    void onStatusReceived(String status);
    void onStatUpdated();
  }
}
