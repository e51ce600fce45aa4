/*
 * Keeps the game's preferences in memory and mirrors each change to the SharedPreferences file
 * "MyPrefsFile". The constructor opens the file, and loadSettings then copies each stored value
 * into a field, using a default when a key is absent. Each setter updates its field and commits
 * right away, while getters only return the cached field. getInstance keeps one instance but
 * rebuilds it, rereading storage, whenever it is passed a different Context object. playerTwoColor
 * is never written to storage; it is derived as the opposite of playerOneColor.
 */
package com.belvetia.chess.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class GameSettings {

        /**
         * Shared instance; getInstance replaces it whenever a different Context is supplied.
         */
        private static GameSettings instance = null;
        private SharedPreferences prefs = null;
        /**
         * The initializers in this block are overwritten by loadSettings during construction, so
         * the loadSettings defaults are what callers see. For example, soundEnabled reads true and
         * difficultyLevel reads 0.5 on a fresh install.
         */
        private boolean soundEnabled = false;
        private boolean rotateBoard = false;
        private boolean moveClock = false;
        private long initialTime = 5;
        private long timeAddition = 0;
        private long thinkTime = 5;
        private String playerOneName = "";
        private String playerTwoName = "";
        private int targetScreen = 0;
        private int gameMode = 0;
        private int playerOneColor = 1;
        /**
         * Kept as the opposite of playerOneColor by loadSettings and setPlayerOneColor rather than
         * stored.
         */
        private int playerTwoColor = 0;
        private float difficultyLevel = 0.0f;
        private long playerOneTime = 0;
        private long playerTwoTime = 0;
        private int playerOneWinCount = 0;
        private int playerTwoWinCount = 0;
        private boolean gameSaved = false;
      
        /**
         * Held for the life of the instance, and getInstance compares it by reference to decide
         * whether to rebuild.
         */
        private Context context = null;

        /**
         * The file must be opened before loadSettings runs, since loadSettings reads every field
         * from prefs. MODE_MULTI_PROCESS asks the framework to recheck the file for changes made
         * by other processes when getSharedPreferences is called.
         */
        private GameSettings(Context context) {
                this.context = context;
                prefs = this.context.getSharedPreferences("MyPrefsFile",
                                Context.MODE_MULTI_PROCESS);
                loadSettings();
        }

        /**
         * Synchronized, so concurrent callers see one creation at a time. The check uses != on the
         * Context, so passing a different Activity object builds a fresh instance that rereads
         * storage. Callers still holding the old instance keep its cached values.
         */
        public static synchronized GameSettings getInstance(Context context) {

                if (instance == null) {

                        instance = new GameSettings(context);
                } else if (instance.context != context) {

                        instance = new GameSettings(context);
                }

                return instance;
        }
        
        /**
         * Each key string must match its setter exactly, including case. Several keys are all
         * lower case ("thinktime", "gamesaved", "playeronewincount", "playertwowincount") while
         * the rest are camel case. A mismatch silently falls back to the default here.
         */
        private void loadSettings() {

                this.soundEnabled = prefs.getBoolean("soundEnabled", true);
                this.rotateBoard = prefs.getBoolean("rotateBoard", true);
                this.moveClock = prefs.getBoolean("moveClock", false);

                this.initialTime = prefs.getLong("initialTime", 5);
                this.thinkTime = prefs.getLong("thinktime", 5);
                this.timeAddition = prefs.getLong("timeAddition", 0);
                this.playerOneName = prefs.getString("playerOneName", "");
                this.playerTwoName = prefs.getString("playerTwoName", "");
                this.targetScreen = prefs.getInt("targetScreen", 0);
                this.gameMode = prefs.getInt("gameMode", 0);
                this.playerOneColor = prefs.getInt("playerOneColor", 1);
                
                // Stored 0 gives player two 1, and stored 1 gives player two 0. Any other stored
                // value also gives player two 0 while player one keeps that value; for example,
                // stored 5 gives 5 and 0.
                if (playerOneColor == 0) {
                        playerTwoColor = 1;
                } else {
                        playerTwoColor = 0;
                }

                this.difficultyLevel = prefs.getFloat("difficultyLevel", 0.5f);
                this.playerOneTime = prefs.getLong("playerOneTime", 0);
                this.playerTwoTime = prefs.getLong("playerTwoTime", 0);
                this.gameSaved = prefs.getBoolean("gamesaved", false);
                this.playerOneWinCount = prefs.getInt("playeronewincount", 0);
                this.playerTwoWinCount = prefs.getInt("playertwowincount", 0);  

        }
        
        /**
         * When defaulted is true and the name is null, empty or only whitespace, returns "Player
         * 1". When defaulted is false, the stored value comes back unchanged, even if it is empty.
         */
        public String getPlayerOneDisplayName(boolean defaulted) {
               
                if (defaulted && (playerOneName == null || playerOneName.trim().equals(""))) {
                       
                        return "Player 1";
                } else {
                        
                        return playerOneName;
                }
        }
        
        /**
         * Shared setter pattern: the field changes first, then commit() writes to storage
         * synchronously on the calling thread. commit's boolean result is not checked, so a failed
         * write leaves memory and storage out of step until the next load. Most setters wrap this
         * in START/END debug log lines.
         */
        public void setDifficultyLevel(float difficultyLevel) {
               
                Log.d("CHESS", "settingsUpdate - START");

                this.difficultyLevel = difficultyLevel;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("difficultyLevel", this.difficultyLevel);
                editor.commit();

                Log.d("CHESS", "settingsUpdate - END");
        }

        public void setGameMode(int gameMode) {
                               
                Log.d("CHESS", "settingsUpdate - START");

                this.gameMode = gameMode;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("gameMode", this.gameMode);
                editor.commit();

                Log.d("CHESS", "settingsUpdate - END");
        }

        public void setInitialTime(long initialTime) {
                
                Log.d("CHESS", "settingsUpdate - START");

                this.initialTime = initialTime;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("initialTime", this.initialTime);
                editor.commit();

                Log.d("CHESS", "settingsUpdate - END");
        }

        public void setPlayerOneName(String playerOneName) {
                
                Log.d("CHESS", "settingsUpdate - START");

                this.playerOneName = playerOneName;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("playerOneName", this.playerOneName);
                editor.commit();

                Log.d("CHESS", "settingsUpdate - END");
        }
        
        public boolean isMoveClock() {
                return moveClock;
        }

        /**
         * Only used for the fallback name. gameMode 0 yields "Computer" and any other mode yields
         * "Player 2". For example, a blank name in mode 1 returns "Player 2", while a non-blank
         * name is returned as stored whatever the mode.
         */
        public String getPlayerTwoDisplayName(boolean defaulted) {
               
                if (defaulted && (playerTwoName == null || playerTwoName.trim().equals(""))) {
                       
                        if (gameMode == 0) {
                               
                                return "Computer";
                        } else {
                                
                                return "Player 2";
                        }
                } else {
                        
                        return playerTwoName;
                }
        }
        
        /**
         * Only 0 and 1 change the colors, and each sets player two to the opposite. Any other
         * value leaves both fields as they were but still rewrites the current playerOneColor to
         * storage. Only player one's color is saved; loadSettings recovers player two's color.
         */
        public void setPlayerOneColor(int playerOneColor) {
               
                Log.d("CHESS", "settingsUpdate - START");
             
                if (playerOneColor == 1) {
                       
                        this.playerOneColor = 1;
                        this.playerTwoColor = 0;
                } else if (playerOneColor == 0) {
                       
                        this.playerOneColor = 0;
                        this.playerTwoColor = 1;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("playerOneColor", this.playerOneColor);
                editor.commit();

                Log.d("CHESS", "settingsUpdate - END");
       }

        public void setPlayerOneTime(long playerOneTime) {

                Log.d("CHESS", "settingsUpdate - START");

                this.playerOneTime = playerOneTime;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("playerOneTime", this.playerOneTime);
                editor.commit();

                Log.d("CHESS", "settingsUpdate - END");
        }

        /**
         * A null name is kept in memory, and getPlayerTwoDisplayName treats null like a blank name
         * when defaulted is true.
         */
        public void setPlayerTwoName(String playerTwoName) {
                
                Log.d("CHESS", "settingsUpdate - START");

                this.playerTwoName = playerTwoName;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("playerTwoName", this.playerTwoName);
                editor.commit();

                Log.d("CHESS", "settingsUpdate - END");
        }

        public boolean isRotateBoard() {
                return rotateBoard;
        }

        /**
         * Stored under the lower-case key "playeronewincount", which loadSettings reads.
         */
        public void setPlayerOneWinCount(int playerOneWinCount) {
               
                Log.d("CHESS", "settingsUpdate - START");
                       
                this.playerOneWinCount = playerOneWinCount;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("playeronewincount", this.playerOneWinCount);
                editor.commit();

                Log.d("CHESS", "settingsUpdate - END");
        }

        public void setPlayerTwoTime(long playerTwoTime) {
                
                Log.d("CHESS", "settingsUpdate - START");

                this.playerTwoTime = playerTwoTime;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("playerTwoTime", this.playerTwoTime);
                editor.commit();

                Log.d("CHESS", "settingsUpdate - END");
        }

        public void setMoveClock(boolean moveClock) {
                
                Log.d("CHESS", "settingsUpdate - START");

                this.moveClock = moveClock;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("moveClock", this.moveClock);
                editor.commit();

                Log.d("CHESS", "settingsUpdate - END");
        }

        public boolean isGameSaved() {
                return gameSaved;
        }

        public float getDifficultyLevel() {
                return difficultyLevel;
        }

        /**
         * Stored under the lower-case key "playertwowincount", which loadSettings reads.
         */
        public void setPlayerTwoWinCount(int playerTwoWinCount) {
             
                Log.d("CHESS", "settingsUpdate - START");
                
                this.playerTwoWinCount = playerTwoWinCount;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("playertwowincount", this.playerTwoWinCount);
                editor.commit();

                Log.d("CHESS", "settingsUpdate - END");
        }

        /**
         * Same write-through as the other setters but without the START/END log lines. Its key is
         * the lower-case "thinktime", unlike the camel-case field name.
         */
        public void setThinkTime(long thinkTime) {
             
                this.thinkTime = thinkTime;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("thinktime", this.thinkTime);
                editor.commit();
        }

        public void setRotateBoard(boolean rotateBoard) {
                
                Log.d("CHESS", "settingsUpdate - START");

                this.rotateBoard = rotateBoard;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("rotateBoard", this.rotateBoard);
                editor.commit();

                Log.d("CHESS", "settingsUpdate - END");
        }

        public int getGameMode() {
                return gameMode;
        }

        public void setTargetScreen(int targetScreen) {

                Log.d("CHESS", "settingsUpdate - START");

                this.targetScreen = targetScreen;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("targetScreen", this.targetScreen);
                editor.commit();

                Log.d("CHESS", "settingsUpdate - END");
        }

        public void setTimeAddition(long timeAddition) {
               
                Log.d("CHESS", "settingsUpdate - START");

                this.timeAddition = timeAddition;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("timeAddition", this.timeAddition);
                editor.commit();

                Log.d("CHESS", "settingsUpdate - END");
        }

        public void setSoundEnabled(boolean soundEnabled) {
                
                Log.d("CHESS", "settingsUpdate - START");

                this.soundEnabled = soundEnabled;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("soundEnabled", this.soundEnabled);
                editor.commit();
                
                Log.d("CHESS", "settingsUpdate - END");
        }

        public long getInitialTime() {
                return initialTime;
        }

        /**
         * Stored under the lower-case key "gamesaved", which loadSettings reads.
         */
        public void setGameSaved(boolean gameSaved) {
               
                Log.d("CHESS", "settingsUpdate - START");

                this.gameSaved = gameSaved;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("gamesaved", this.gameSaved);
                editor.commit();

                Log.d("CHESS", "settingsUpdate - END");
        }

        public int getPlayerOneColor() {
                return playerOneColor;
        }

        public long getPlayerOneTime() {
                return playerOneTime;
        }

        public int getPlayerOneWinCount() {
                return playerOneWinCount;
        }

        /**
         * Derived value: always 0 or 1, computed from playerOneColor rather than loaded from
         * storage.
         */
        public int getPlayerTwoColor() {
                return playerTwoColor;
        }

        public long getPlayerTwoTime() {
                return playerTwoTime;
        }

        public int getPlayerTwoWinCount() {
                return playerTwoWinCount;
        }

        public int getTargetScreen() {
                return targetScreen;
        }

        public long getThinkTime() {
                return thinkTime;
        }

        public long getTimeAddition() {
                return timeAddition;
        }

        public boolean isSoundEnabled() {
                return soundEnabled;
        }

}
