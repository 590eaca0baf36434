/*
 * Holds process-wide driver session state for the app: the current direction, several on/off flags
 * and a list of saved directions. The saved list is kept as JSON in the "Driver42a" preferences
 * under the key "directions". It is read lazily by loadDirections on first use and written back by
 * saveDirections after each change made through these methods. The constructor wraps the default
 * uncaught-exception handler so crashes are logged before the earlier handler runs.
 */
package org.quavilia.taxi42.taxi.passenger;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Driver42a
    extends Application
{

    /**
     * Null means no direction is set. It is only changed by setCurrentDirection and resetSession
     * and is never persisted, unlike the list in directions.
     */
    private Direction currentDirection;
    private boolean active = false;
    private boolean inForeground = true;
    private boolean notificationsEnabled = true;
    private boolean playServicesAvailable = false;

    /**
     * A LinkedHashMap keeps insertion order, so iterating it yields ALERT, PRIZE, WINNER, SOS, DC
     * in that order, each mapped to its raw sound resource id.
     */
    public static final Map<String,Integer> sounds = new LinkedHashMap<>();
    static{
        sounds.put("ALERT",R.raw.alert);
        sounds.put("PRIZE",R.raw.prize);
        sounds.put("WINNER",R.raw.winner);
        sounds.put("SOS",R.raw.sos);
        sounds.put("DC",R.raw.dc);
    }

    public Driver42a() {
        super();
        // The handler that was installed before this one is captured here so it can be called
        // after logging; without this, the crash would be logged but the earlier handler would
        // never see it.
        final Thread.UncaughtExceptionHandler platformHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.d("TaxiDriver","Uncaught exception",e);
                if (platformHandler != null) {
                    platformHandler.uncaughtException(t, e);
                }
            }
        });
    }


    /**
     * Stays null until the first loadDirections call and is non-null from then on.
     */
    private List<Direction> directions;


    /**
     * Reads preferences only while the list is null, so after the first load the in-memory list is
     * the source of truth and stored changes made elsewhere are not re-read.
     */
    private void loadDirections(){

        if(directions == null) {
            SharedPreferences settings = getSharedPreferences("Driver42a", MODE_PRIVATE);
            String currentDir = settings.getString("directions", null);
            if(currentDir != null && !"".equals(currentDir)) {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass carries the generic List<Direction> type, so
                // Gson builds Direction elements rather than generic maps.
                Type type = new TypeToken<List<Direction>>() {}.getType();
                directions = gson.fromJson(currentDir, type);
            }
        }
        if(directions == null) directions = new ArrayList<>();

    }

    public List<Direction> getDirections(){
        loadDirections();
        return directions;
    }

    /**
     * Does nothing when the direction equals the current one. Passing null clears the current
     * direction without touching the list, and a new direction is appended and saved only if no
     * equal element is already stored.
     */
    public void setCurrentDirection(Direction direction){

        if(currentDirection == null || !currentDirection.equals(direction)){
            this.currentDirection = direction;
            if(this.currentDirection != null){
                loadDirections();
                if(!directions.contains(direction)) {
                    directions.add(direction);
                    saveDirections();
                }
            }
        }

    }

    public void setActive(boolean active){
        this.active = active;
    }

    /**
     * A null or empty list removes the key, so a later load falls back to an empty list. apply()
     * runs in finally, so the editor is applied even if serialization throws.
     */
    public void saveDirections(){
        SharedPreferences settings = getSharedPreferences("Driver42a", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        try {
            if(directions != null && directions.size() != 0) {
                Gson gson = new Gson();
                Type type = new TypeToken<List<Direction>>() {}.getType();
                String currentDir = gson.toJson(directions, type);
                editor.putString("directions", currentDir);
            }else{
                editor.remove("directions");
            }
        }finally {
            editor.apply();
        }
    }
    public boolean isCurrentDirection(Direction direction){
        // Null never counts as current, even when no direction is set.
        return direction == null?false:direction.equals(currentDirection);
    }

    /**
     * Unlike setCurrentDirection, this appends without checking for duplicates.
     */
    public void addDirection(Direction direction){
        loadDirections();
        directions.add(direction);
        saveDirections();
    }


    public boolean hasCurrentDirection(){
        return currentDirection != null;
    }
    public Direction getCurrentDirection(){
        return currentDirection;
    }
    public void removeDirection(Direction direction){
        if(direction != null){
            loadDirections();
            // List.remove drops only the first element that is equal, so duplicates added through
            // addDirection can remain.
            directions.remove(direction);
            saveDirections();
        }
    }

    public boolean isActive(){
        return active;
    }

    public void enterBackground(){
        inForeground = false;
    }
    public void enterForeground(){
        inForeground = true;
    }

    public boolean isInForeground(){
        return inForeground;
    }

    public void disableNotifications(){
        notificationsEnabled = false;
    }
    public void enableNotifications(){
        notificationsEnabled = true;
    }

    public boolean areNotificationsEnabled(){
        return notificationsEnabled;
    }

    public boolean isPlayServicesAvailable(){
        return playServicesAvailable;
    }
    public void setPlayServicesAvailable(boolean available){
        playServicesAvailable = available;
    }

    /**
     * Clears only the current direction and the foreground flag; the saved list and the other
     * flags keep their values.
     */
    public void resetSession(){
        currentDirection = null;
        enterForeground();
    }

    /**
     * Below API 23, permissions are granted at install time, so these checks return true without
     * asking.
     */
    public boolean hasLocationPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }
    public boolean hasCameraPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
    }
}
