/*
 * Static helpers used across the app: date and time formatting, launching pickers and screens,
 * reading music, artists and albums from MediaStore, sending control intents to ObdGatewayService,
 * mapping command ids to fresh ObdCommand objects, preparing folders under the app's files
 * directory, screen brightness, a per-weekday statistics reset and fuel-economy arithmetic.
 * Everything is a static method, and the two projection arrays are the only shared state. Some
 * methods form chains: getAllArtists supplies the Artist whose id getAlbums queries, an Album from
 * getAlbums can filter loadAudio, and realtimeKMPL feeds KMPL2LPKM and then LPKM2100KM.
 */
package ru.zenmerel.dacarpro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AlbumColumns;
import android.provider.MediaStore.Audio.ArtistColumns;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ru.zenmerel.dacarpro.activities.CarServiceActivity;
import ru.zenmerel.dacarpro.activities.DiagHelpActivity;
import ru.zenmerel.dacarpro.activities.SettingsActivity;
import ru.zenmerel.dacarpro.classes.Album;
import ru.zenmerel.dacarpro.classes.Artist;
import ru.zenmerel.dacarpro.classes.Audio;
import ru.zenmerel.dacarpro.data.SQLManager;
import ru.zenmerel.dacarpro.io.ObdGatewayService;
import ru.zenmerel.dacarpro.libextension.obd.commands.CalibrationIdCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.CalibrationVerificationCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.DesignOBDCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.EcuNameCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.SpeedCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.control.DistanceMILOnCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.control.DistanceSinceCCCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.control.DtcNumberCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.control.IgnitionMonitorCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.control.ModuleVoltageCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.control.TroubleCodesCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.control.VinCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.control.WarmUpsCCCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.engine.AbsoluteLoadCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.engine.AcceleratorPositionD;
import ru.zenmerel.dacarpro.libextension.obd.commands.engine.AcceleratorPositionE;
import ru.zenmerel.dacarpro.libextension.obd.commands.engine.LoadCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.engine.MassAirFlowCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.engine.RPMCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.engine.RuntimeCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.engine.ThrottlePositionCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.fuel.AirFuelRatioCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.fuel.ConsumptionRateCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.fuel.FindFuelTypeCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.fuel.FuelLevelCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.fuel.WidebandAirFuelRatioCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.pressure.BarometricPressureCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.pressure.FuelRailPressureCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.pressure.IntakeManifoldPressureCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.protocol.AvailablePidsCommand_01_20;
import ru.zenmerel.dacarpro.libextension.obd.commands.temperature.AirIntakeTemperatureCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.temperature.AmbientAirTemperatureCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.temperature.CatalystTemperature11Command;
import ru.zenmerel.dacarpro.libextension.obd.commands.temperature.CatalystTemperature12Command;
import ru.zenmerel.dacarpro.libextension.obd.commands.temperature.EngineCoolantTemperatureCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Holds no instance state; the two private projection arrays are read by the MediaStore queries
 * below and never reassigned in this class.
 */
public class Utils {
    /**
     * Request codes passed to startActivityForResult by selectImage, selectVideo and openSettings;
     * the calling Activity's onActivityResult tells the results apart by these values.
     */
    public static final int IMAGE_SELECT = 1006;
    public static final int VIDEO_SELECT = 1005;
    public static final int REQUEST_SETTINGS = 1007;
	/**
	 * Font size levels as consecutive ints from 0 to 2.
	 */
	public static final int SMALL_FONT = 0;
    public static final int MEDIUM_FONT = 1;
    public static final int LARGE_FONT = 2;

    /**
     * Columns requested by getAllArtists, which reads each one by name to build an Artist.
     */
    private static String[] artistsProjection = new String[] {
            BaseColumns._ID, ArtistColumns.ARTIST_KEY, ArtistColumns.ARTIST, ArtistColumns.NUMBER_OF_ALBUMS, ArtistColumns.NUMBER_OF_TRACKS
    };
    
    /**
     * Columns requested by getAlbums; each cursor row positioned on these columns goes straight
     * into the Album constructor.
     */
    private static String[] albumsProjection = new String[] {
            BaseColumns._ID, AlbumColumns.ALBUM, AlbumColumns.ARTIST, AlbumColumns.ALBUM_ART, AlbumColumns.NUMBER_OF_SONGS, AlbumColumns.ALBUM_KEY
    };

    /**
     * A new SimpleDateFormat is built on every call because the class is not thread-safe, so a
     * shared instance could garble output across threads; the 24-hour pattern turns 2:05 PM into
     * 14:05.
     */
    public static String calendarToTime(Calendar cd) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return sdf.format(cd.getTime());
    }

    /**
     * Full weekday and month names come from the device's default locale, so the text changes with
     * the system language.
     */
    public static String calendarToDate(Calendar cd) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault());
        return sdf.format(cd.getTime());
    }

    /**
     * Opens any app that can return an image; the chosen content arrives in onActivityResult under
     * IMAGE_SELECT, and if no app handles the intent the exception is only printed, so nothing
     * opens and nothing crashes.
     */
    public static void selectImage(Activity activity) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        try {
            activity.startActivityForResult(intent, IMAGE_SELECT);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
 
 /**
  * Same picker flow as selectImage but for video under VIDEO_SELECT; there is no catch here, so an
  * ActivityNotFoundException reaches the caller.
  */
 public static void selectVideo(Activity activity) {
  Intent intent_upload = new Intent();
  intent_upload.setType("video/*");
  intent_upload.setAction(Intent.ACTION_GET_CONTENT);
 	activity.startActivityForResult(intent_upload, VIDEO_SELECT);
 }


	/**
	 * With a null album every music track is returned; otherwise all music rows are still read and
	 * kept only when both the album key and the artist name equal the album's, so the filtering
	 * happens in Java rather than in the query's selection.
	 */
	public static ArrayList<Audio> loadAudio(Context context, Album album) {
	    ContentResolver contentResolver = context.getContentResolver();
	
	    Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	    // IS_MUSIC is non-zero only for files MediaStore marks as music, which keeps other audio
	    // out of the list.
	    String selection = MediaStore.Audio.Media.IS_MUSIC + "!= 0";
	    // Sorting by album, then track number, then title keeps each album's tracks together and
	    // in play order.
	    String sortOrder = MediaStore.Audio.Media.ALBUM_ID + " ASC, " +
									MediaStore.Audio.Media.TRACK + " ASC, " +
									MediaStore.Audio.Media.TITLE + " ASC";
	    Cursor cursor = contentResolver.query(uri, null, selection, null, sortOrder);
	    ArrayList<Audio> audioList = new ArrayList<>();
	
	    // An empty or null cursor yields an empty list rather than null.
	    if (cursor != null && cursor.getCount() > 0) {
	        while (cursor.moveToNext()) {
	        	
	        	if (album == null) {
		            String data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
		            String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
		            String album_name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
		            String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
		            long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
		
		            Audio audio = new Audio(data, title, album_name, artist, duration);
		            audioList.add(audio);
	        	} else {
	        		// Both values must match; a row that matches only the album key or only the
	        		// artist is skipped.
	        		if (cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_KEY)).equals(album.getKey()) && 
	        				cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)).equals(album.getArtist())) {
	        			
	    	            String data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
	    	            String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
	    	            String album_name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
	    	            String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
	    	            long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
	    	
	    	            Audio audio = new Audio(data, title, album_name, artist, duration);
	    	            audioList.add(audio);	        			
	        		}
	        		
	        	}
	        }
	    }
	    // Closed after the loop whether or not any rows matched.
	    if (cursor != null) cursor.close();
	
	    return audioList;
	}
	
	/**
	 * Works in two passes: first one query for all artists, then, for each artist that has tracks,
	 * a second query over that artist's albums to pick cover art, so the cost grows with the
	 * number of artists.
	 */
	public static List<Artist> getAllArtists(ContentResolver resolver) {
		List<Artist> artists = new ArrayList<Artist>();
		Cursor cursor = resolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, artistsProjection, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Artist artist = new Artist(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)),
						cursor.getString(cursor.getColumnIndex(ArtistColumns.ARTIST)),
						cursor.getString(cursor.getColumnIndex(ArtistColumns.ARTIST_KEY)),
						cursor.getString(cursor.getColumnIndex(ArtistColumns.NUMBER_OF_ALBUMS)),
						cursor.getString(cursor.getColumnIndex(ArtistColumns.NUMBER_OF_TRACKS)));
		        artists.add(artist);
			}
			cursor.close();
		}
		
		// take the first album art found for each artist that has tracks
		for (Artist artist : artists) {
			// The track count is stored on Artist as a string, so it is parsed back to an int
			// before the check.
			int numbertracks = Integer.parseInt(artist.getNumberOfTracks());
			if (numbertracks > 0) {
				// Albums are ordered by album key, so the art chosen is the first non-empty
				// ALBUM_ART in that order, and break stops the scan at once.
				Cursor artCursor = resolver.query(
					    MediaStore.Audio.Artists.Albums.getContentUri("external", artist.getId()),
					    new String[] {
					        BaseColumns._ID,
					        AlbumColumns.ALBUM,
					        AlbumColumns.ARTIST,
					        AlbumColumns.NUMBER_OF_SONGS,
					        AlbumColumns.FIRST_YEAR,
					        AlbumColumns.ALBUM_ART
					    },
					    null, 
					    null,
					    AlbumColumns.ALBUM_KEY);
				if (artCursor != null) {
					while (artCursor.moveToNext()) {
	                    String art = artCursor.getString(artCursor.getColumnIndex(AlbumColumns.ALBUM_ART));
	                    if (art != null && !art.isEmpty()) {
	                    	artist.setArt(art);
	                    	break;
	                    }
				    }
					artCursor.close();
				}
			}
		}
		return artists;
	}

	/**
	 * Any exception during the query or while building albums is caught and printed, and the list
	 * collected up to that point, possibly empty, is returned.
	 */
	public static List<Album> getAlbums(ContentResolver resolver, Artist currentArtist) {
		List<Album> albums = new ArrayList<Album>();
		
		try {
			Cursor artCursor = resolver.query(
				    MediaStore.Audio.Artists.Albums.getContentUri("external", currentArtist.getId()),
				    albumsProjection,
				    null, 
				    null,
				    AlbumColumns.ALBUM_KEY);
			if (artCursor != null) {
				while (artCursor.moveToNext()) {
					// Album reads its fields from the cursor's current row, so it must be built
					// before moveToNext advances.
					Album album = new Album(artCursor);
			        albums.add(album);
				}
				artCursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return albums;
	}
	
	/**
	 * Splits the duration into whole minutes and leftover seconds for the track_time_string
	 * format; for 125000 ms, toMinutes gives 2 and toSeconds gives 125, minus 120 leaves 5, so 2
	 * and 5 are passed.
	 */
	public static String millisecondsToTimeString(Context aContext, long aMilliseconds) {
	    return String.format(aContext.getResources().getString(R.string.track_time_string),
				TimeUnit.MILLISECONDS.toMinutes(aMilliseconds),
				TimeUnit.MILLISECONDS.toSeconds(aMilliseconds) - 
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(aMilliseconds))
				);
	}

	/**
	 * Each OBD helper sends an explicit intent to ObdGatewayService with startService and tells
	 * the service what to do through the action string. These action strings must match the ones
	 * the service checks. Here the command id travels in the cmdId extra.
	 */
	public static void addCommand(Context context, String cmdId) {
		Intent intent = new Intent(context, ObdGatewayService.class);
		intent.setAction("ru.zenmerel.cardashboard.io.ACTION_ADD_COMMAND");
		intent.putExtra("cmdId", cmdId);
		context.startService(intent);
	}

	/**
	 * Passes the activity name to the service in the activity extra.
	 */
	public static void setOBDActivity(Context context, String activity) {
		Intent intent = new Intent(context, ObdGatewayService.class);
		intent.setAction("ru.zenmerel.cardashboard.io.ACTION_SET_ACTIVITY");
		intent.putExtra("activity", activity);
		context.startService(intent);
	}

	/**
	 * Carries only the stop action and no extras.
	 */
	public static void stopOBD(Context context) {
		Intent intent = new Intent(context, ObdGatewayService.class);
		intent.setAction("ru.zenmerel.cardashboard.io.ACTION_STOP");
		context.startService(intent);
	}

	/**
	 * Uses the restart action, so calling it on a running service goes through the same path as a
	 * fresh start.
	 */
	public static void startOBD(Context context) {
		Intent intent = new Intent(context, ObdGatewayService.class);
		intent.setAction("ru.zenmerel.cardashboard.io.ACTION_RESTART");
		context.startService(intent);
	}

    /**
     * Matches the id against each constant's name() and returns that constant's display value; an
     * id with no matching constant returns an empty string.
     */
    public static String getCommandLabelOnId(String cmdId) {
        for(AvailableCommandNames item : AvailableCommandNames.values()) {
            if (cmdId.equals(item.name()))
                return item.getValue();
        }
        return "";
    }

	/**
	 * Tests the id against each constant's toString() from top to bottom and returns a new
	 * instance for the first match, so callers never share a command object. Ids that match
	 * nothing fall back to a new SpeedCommand, so null is never returned.
	 */
	public static ObdCommand getCommandOnId( String id) {
		if (id.equals(AvailableCommandNames.AIR_INTAKE_TEMP.toString())) return new AirIntakeTemperatureCommand();
		if (id.equals(AvailableCommandNames.AMBIENT_AIR_TEMP.toString())) return new AmbientAirTemperatureCommand();
		if (id.equals(AvailableCommandNames.ENGINE_COOLANT_TEMP.toString())) return new EngineCoolantTemperatureCommand();
		if (id.equals(AvailableCommandNames.BAROMETRIC_PRESSURE.toString())) return new BarometricPressureCommand();
		if (id.equals(AvailableCommandNames.INTAKE_MANIFOLD_PRESSURE.toString())) return new IntakeManifoldPressureCommand();
		if (id.equals(AvailableCommandNames.ENGINE_LOAD.toString())) return new LoadCommand();
		if (id.equals(AvailableCommandNames.ENGINE_RUNTIME.toString())) return new RuntimeCommand();
		if (id.equals(AvailableCommandNames.ENGINE_RPM.toString())) return new RPMCommand();
		if (id.equals(AvailableCommandNames.SPEED.toString())) return new SpeedCommand();
		if (id.equals(AvailableCommandNames.MAF.toString())) return new MassAirFlowCommand();
		if (id.equals(AvailableCommandNames.THROTTLE_POS.toString())) return new ThrottlePositionCommand();
		if (id.equals(AvailableCommandNames.TROUBLE_CODES.toString())) return new TroubleCodesCommand();
		if (id.equals(AvailableCommandNames.ACCELERATOR_POS_D.toString())) return new AcceleratorPositionD();
		if (id.equals(AvailableCommandNames.ACCELERATOR_POS_E.toString())) return new AcceleratorPositionE();
		if (id.equals(AvailableCommandNames.FUEL_LEVEL.toString())) return new FuelLevelCommand();
		if (id.equals(AvailableCommandNames.FUEL_TYPE.toString())) return new FindFuelTypeCommand();
		if (id.equals(AvailableCommandNames.FUEL_CONSUMPTION_RATE.toString())) return new ConsumptionRateCommand();
		if (id.equals(AvailableCommandNames.DTC_NUMBER.toString())) return new DtcNumberCommand();
		if (id.equals(AvailableCommandNames.DISTANCE_TRAVELED_AFTER_CODES_CLEARED.toString())) return new DistanceSinceCCCommand();
		if (id.equals(AvailableCommandNames.WARMUPS_AFTER_CODES_CLEARED.toString())) return new WarmUpsCCCommand();
		if (id.equals(AvailableCommandNames.CONTROL_MODULE_VOLTAGE.toString())) return new ModuleVoltageCommand();
		if (id.equals(AvailableCommandNames.FUEL_RAIL_PRESSURE.toString())) return new FuelRailPressureCommand();
		if (id.equals(AvailableCommandNames.VIN.toString())) return new VinCommand();
		if (id.equals(AvailableCommandNames.DISTANCE_TRAVELED_MIL_ON.toString())) return new DistanceMILOnCommand();
		if (id.equals(AvailableCommandNames.ABS_LOAD.toString())) return new AbsoluteLoadCommand();
		if (id.equals(AvailableCommandNames.AIR_FUEL_RATIO.toString())) return new AirFuelRatioCommand();
		if (id.equals(AvailableCommandNames.WIDEBAND_AIR_FUEL_RATIO.toString())) return new WidebandAirFuelRatioCommand();
		if (id.equals(AvailableCommandNames.IGNITION_MONITOR.toString())) return new IgnitionMonitorCommand();
		if (id.equals(AvailableCommandNames.Catalyst_Temperature11.toString())) return new CatalystTemperature11Command();
		if (id.equals(AvailableCommandNames.Catalyst_Temperature12.toString())) return new CatalystTemperature12Command();
		// These last ones are matched by fully qualified class name, not by an
		// AvailableCommandNames entry.
		if (id.equals(AvailablePidsCommand_01_20.class.getName())) return new AvailablePidsCommand_01_20();
		// TroubleCodesCommand is reachable both through TROUBLE_CODES above and through its class
		// name here.
		if (id.equals(TroubleCodesCommand.class.getName())) return new TroubleCodesCommand();
		if (id.equals(CalibrationVerificationCommand.class.getName())) return new CalibrationVerificationCommand();
		if (id.equals(CalibrationIdCommand.class.getName())) return new CalibrationIdCommand();
		if (id.equals(EcuNameCommand.class.getName())) return new EcuNameCommand();
		// Every earlier if returns, so this else is reached by any id that matched nothing above.
		if (id.equals(DesignOBDCommand.class.getName())) return new DesignOBDCommand();
		else return new SpeedCommand();
	}

    /**
     * Lives in the app's internal files directory, taken from TheApp's context rather than a
     * caller's.
     */
    private static String getMainFolder() {
        return TheApp.getContext().getFilesDir().getPath();
    }

    /**
     * Ends in a slash so callers can append a file name directly.
     */
    public static String getBackgroundsFolder() {
        return getMainFolder() + "/Backgrounds/";
    }

    /**
     * mkdir creates only the last path element and its result is ignored, so a missing parent
     * makes it quietly do nothing.
     */
    private static void createFolder(String folderName) {
        File dir = new File(folderName);
        if (!dir.exists()){
            dir.mkdir();
        }
    }

    /**
     * The main folder is created first because Backgrounds sits inside it and mkdir does not
     * create parents.
     */
    public static void createAllFolders() {
        createFolder(getMainFolder());
        createFolder(getBackgroundsFolder());
    }

	/**
	 * From API 23 on, changing system settings needs a separate user grant that canWrite reports;
	 * on older versions the method returns true.
	 */
	@TargetApi(23)
	private static boolean checkSystemWritePermission(Context c) {
		boolean retVal = true;
		if(Build.VERSION.SDK_INT >= 23)
			retVal = Settings.System.canWrite(c);
		return retVal;
	}

	/**
	 * Clamps the level to 0..255 (300 becomes 255, -5 becomes 0) and writes it only when the write
	 * permission is granted; otherwise it does nothing and reports nothing.
	 */
	public static void setBrightness(Context context, int i) {
		if (checkSystemWritePermission(context)) {
			if(i < 0) i = 0;
			else if(i > 255) i = 255;
			android.provider.Settings.System.putInt(context.getApplicationContext().getContentResolver(),
					android.provider.Settings.System.SCREEN_BRIGHTNESS, i);
		}
	}

	/**
	 * The result comes back under REQUEST_SETTINGS.
	 */
	public static void openSettings(Activity activity) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        activity.startActivityForResult(intent, REQUEST_SETTINGS);
	}


	/**
	 * Reverse of getCommandLabelOnId: maps a display value back to its constant name, and text
	 * that matches no value is returned unchanged.
	 */
	public static String LookUpCommand(String txt) {
		for (AvailableCommandNames item : AvailableCommandNames.values()) {
			if (item.getValue().equals(txt)) return item.name();
		}
		return txt;
	}

	public static void showDiagHelp(Activity activity) {
		Intent intent = new Intent(activity, DiagHelpActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Tries the store app's market scheme first and opens the web store page only when no app
	 * handles it; the fallback start is not guarded. NO_HISTORY keeps the store page off the back
	 * stack, and NEW_DOCUMENT with MULTIPLE_TASK opens it in its own task.
	 */
	public static void rateApp(Context context) {
		Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
			context.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
		}
	}

	/**
	 * Uses the system display density rather than the app's resources; at density 2.0, 16 dp gives
	 * 32.0 px.
	 */
	public static float dpToPx(int dp) {
		return (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Only a Russian default language opens the service screen; every other language gets an
	 * English dialog, which needs a context that can host a dialog, such as an Activity.
	 */
	public static void callCarServiceActivity(Context context) {
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		if (lang.equals("ru")) {
			Intent intent = new Intent(context, CarServiceActivity.class);
			context.startActivity(intent);
		} else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog.setTitle("Notification");
			alertDialog.setMessage("Currently not available in your region!");
			alertDialog.setPositiveButton("OK", null);
			alertDialog.show();
		}
	}

	/**
	 * Keeps one statistics slot per weekday and clears today's slot the first time it runs on a
	 * new day.
	 */
	public static void checkWeekDay(Context context) {
		Log.d("Utils", "checkWeekDay");
		// Monday = 0 ... Sunday = 6
		int dw = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 2;
		if (dw < 0) dw = 6;
		SQLManager sqlManager = new SQLManager();
		// The default of -1 never equals a real day, so the first run always saves the day and
		// clears the six values.
		int last_dw = sqlManager.getSetting("saved_dayweek", -1, context);
		// Only the day index is compared, so every run on the same weekday after the first leaves
		// the statistics alone.
		if (last_dw != dw) {
			sqlManager.saveSetting("saved_dayweek", dw, context);
			sqlManager.saveStatisticsValueForDay("statistics_mileage", dw, 0, context);
			sqlManager.saveStatisticsValueForDay("statistics_oil", dw, 0, context);
			sqlManager.saveStatisticsValueForDay("statistics_time", dw, 0, context);
			sqlManager.saveStatisticsValueForDay("statistics_speed", dw, 0, context);
			sqlManager.saveStatisticsValueForDay("statistics_speed_obd", dw, 0, context);
			sqlManager.saveStatisticsValueForDay("statistics_runtime_obd", dw, 0, context);
		}
    }

	// air-fuel ratio by fuel type code
	public static float fuelAFR(int fuel_type) {
		float AFR = (float) 14.7;
		switch (fuel_type) {
			case 0x01: AFR = (float) 14.7; break;
			case 0x04: AFR = (float) 14.6; break;
			case 0x05: AFR = (float) 17.2; break;
			case 0x02: AFR =  (float) 6.4; break;
			case 0x03: AFR =  (float) 9.0; break;
			case 0x07: AFR = (float) 15.5; break;
		}
		return AFR;
	}

	// fuel density by fuel type code
	public static float fuelDensity(int fuel_type) {
		float density = (float) 725.0;
		switch (fuel_type) {
			case 0x01: density = (float) 725.0; break;
			case 0x04: density = (float) 870.0; break;
		}
		return density;
	}


	/**
	 * Turns mass air flow into fuel volume per hour (air mass per hour divided by AFR, then by
	 * density) and divides speed by it. For code 0x01, MAF 10 and speed 60: 36000 / 14.7 ≈ 2449, /
	 * 725 ≈ 3.378, so 60 / 3.378 ≈ 17.8. A MAF of 0 makes the rate 0, so float division yields
	 * Infinity, or NaN when speed is also 0.
	 */
	public static float realtimeKMPL(int fuel_type, float MAF, float vehicle_speed) {
		float density = fuelDensity(fuel_type);
		float AFR = fuelAFR(fuel_type);
		float engineFuelRate = 3600 * MAF / AFR / density;
		float kmpl = vehicle_speed/(engineFuelRate);

		return kmpl;
	}

	/**
	 * Scales a per-kilometre figure to per 100 km, for example 0.0563 becomes 5.63.
	 */
	public static float LPKM2100KM(float LPKM) {
		return LPKM * 100;
	}

	/**
	 * The reciprocal of realtimeKMPL's result, for example 17.8 becomes about 0.0562; an input of
	 * 0 gives Infinity rather than an exception.
	 */
	public static float KMPL2LPKM(float KMPL) {
		return 1/KMPL;
	}
}
