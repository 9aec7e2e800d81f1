/*
 * Runs the learn mode screen. The user picks a song from bundled assets or external storage, it is
 * parsed into a LearningSong, and a background thread walks its chord events, dropping their notes
 * into the drop area at a steady interval. onActivityResult loads the song and calls startPlaying,
 * which shows the title and author, shifts the keyboard to the song's left key and starts the
 * ChordGenerator. When the worker thread exits, it posts MSG_PLAYBACK_END so that song state is
 * reset on the UI thread. Arrow highlight requests also go through the same Handler and never
 * touch the Navigator directly.
 */
package com.zaldavio.pianopro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;

/**
 * Reports a single-keyboard mode with no recording to its KeyboardsModeHelper callers. It listens
 * for preference changes so that mSpeedRatio stays current.
 */
public class LearnModeActivity extends Activity implements KeyboardsModeHelper,
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Menu item ids are chained from the group id, giving the values 2 to 7, so every item id is
     * distinct.
     */
    private static final int MENU_GROUP = 1;
    private static final int MENU_NORMAL = MENU_GROUP + 1;
    private static final int MENU_HELP = MENU_NORMAL + 1;
    private static final int MENU_OPEN = MENU_HELP + 1;
    private static final int MENU_OPEN_EX = MENU_OPEN + 1;
    private static final int MENU_DOWNLOAD = MENU_OPEN_EX + 1;
    private static final int MENU_SETTINGS = MENU_DOWNLOAD + 1;

    /**
     * Message codes for myHandler, which runs each one on the UI thread.
     */
    private static final int MSG_PLAYBACK_END = 1;
    private static final int MSG_FILE_BROKEN = 2;
    private static final int MSG_START_PLAY = 3;
    private static final int MSG_CLEAR_HIGHLIGHT_ARROW = 4;
    private static final int MSG_HIGHLIGHT_LEFT_ARROW = 5;
    private static final int MSG_HIGHLIGHT_RIGHT_ARROW = 6;

    PianoView mPiano;
    KeyBoards keyboards;
    Navigator mNavigator;
    DropArea mDropArea;
    ChordGenerator mChordGenerator;
    LearningSong mSong;

    TextView mSongInfo;

    private CMIDIPlayer mMidiPlayer;

    /**
     * Multiplier from Prefs, applied to the song's chord interval to get milliseconds between
     * events. For example, an interval of 500 with a ratio of 1.5 gives 750 ms.
     */
    float mSpeedRatio;

    /**
     * Set from the API level alone (11 and up), not from screen size.
     */
    boolean isTablet;
    /**
     * Set by startPlaying and cleared only by onPlayBackStop. It decides whether Back stops
     * playback and whether stopPlaying signals the generator.
     */
    boolean mPlaying;

    /**
     * Passed to startActivityForResult and matched again in onActivityResult to tell which picker
     * answered.
     */
    public static final int REQUEST_PRELOAD_SONGS = 1;
    public static final int REQUEST_EXTERNAL_SONGS = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("LearnModeActivity", "onCreate: " + Build.VERSION.SDK_INT);
        // requestWindowFeature must run before setContentView, so the pre-11 title and fullscreen
        // setup comes first.
        if (Build.VERSION.SDK_INT < 11) {
            isTablet = false;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            isTablet = true;
        }

        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mMidiPlayer = CMIDIPlayer.getInstance(getApplicationContext());

        setContentView(R.layout.learn_layout);

        // The current ratio is read first, then the listener is registered so later edits refresh
        // it.
        mSpeedRatio = Prefs.getSpeedRatio(this);
        Prefs.setPrefChangeListener(this, this);

        // Must follow setContentView, because the findViewById calls need the inflated layout.
        initViews();
    }

    void initViews() {
        initAdWhirl();

        mPiano = (PianoView) this.findViewById(R.id.piano);

        // Uses the keyboard object owned by the piano view, so moving it here moves what the piano
        // draws.
        keyboards = mPiano.mKeyboards;
        keyboards.setKeyboardTag(1);

        mNavigator = (Navigator) mPiano.findViewById(R.id.navigator);

        mDropArea = (DropArea) findViewById(R.id.drop_area);
        // Binds the drop area to the same keyboards that updateKeyboards later shifts.
        mDropArea.bindKeyboards(keyboards);

        mSongInfo = (TextView) this.findViewById(R.id.song_title);
    }

    void initAdWhirl() {
        // The ad configuration expires after 1000 * 60 * 8 = 480000 ms, which is eight minutes.
        AdWhirlManager.setConfigExpireTimeout(1000L * 60 * 8);
        AdWhirlTargeting.setTestMode(false);

        int width = 320;
        int height = 52;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        // Converts the 320 by 52 dp ad size to pixels. For example, a density of 1.5 gives 480 by
        // 78.
        width = (int) (width * density);
        height = (int) (height * density);

        AdWhirlLayout adWhirlLayout = (AdWhirlLayout) findViewById(R.id.adwhirl_layout);
        adWhirlLayout.setMaxWidth(width);
        adWhirlLayout.setMaxHeight(height);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("LearnModeActivity", "onStart");

        // Keeps the screen awake while visible; onStop clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Signals the generator so its thread ends; its end message still arrives through the
        // Handler and resets state.
        stopPlaying();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("LearnModeActivity", "onDestroy");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(MENU_GROUP, MENU_OPEN, 0, R.string.menu_local_songs).setIcon(
                R.drawable.ic_list);
        menu.add(MENU_GROUP, MENU_OPEN_EX, 0, R.string.menu_external_songs).setIcon(
                R.drawable.ic_menu_sdcard);
        menu.add(MENU_GROUP, MENU_DOWNLOAD, 0, R.string.menu_download).setIcon(
                R.drawable.ic_menu_download);
        menu.add(MENU_GROUP, MENU_NORMAL, 0, R.string.menu_play).setIcon(R.drawable.ic_menu_revert);
        menu.add(MENU_GROUP, MENU_SETTINGS, 0, R.string.menu_settings).setIcon(
                R.drawable.settings);
        menu.add(MENU_GROUP, MENU_HELP, 0, R.string.menu_help).setIcon(R.drawable.ic_menu_help);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        // Back during playback only stops the song and consumes the key; otherwise it takes the
        // default path and leaves the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && mPlaying) {
            stopPlaying();
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        boolean flag = true;

        switch (item.getItemId()) {
            case MENU_NORMAL:
                // Closes this screen and returns to whatever started it.
                finish();
                break;
            case MENU_OPEN:
                i = new Intent(getApplicationContext(), FileManagerActivity.class);
                i.putExtra(FileManagerActivity.TYPE, FileManagerActivity.TYPE_SONG);
                startActivityForResult(i, REQUEST_PRELOAD_SONGS);
                break;
            case MENU_OPEN_EX:
                i = new Intent(getApplicationContext(), FileManagerActivity.class);
                i.putExtra(FileManagerActivity.TYPE, FileManagerActivity.TYPE_EXTERNAL_SONG);
                startActivityForResult(i, REQUEST_EXTERNAL_SONGS);
                break;
            case MENU_DOWNLOAD:
                String download_uri = "http://www.songsite.example/download/songs";
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(download_uri));
                // Opens the download page in a separate task so the browser does not stack onto
                // this activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                break;
            case MENU_HELP:
                i = new Intent(getApplicationContext(), HelpActivity.class);
                startActivity(i);
                break;
            case MENU_SETTINGS:
                i = new Intent(getApplicationContext(), Settings.class);
                startActivity(i);
                break;
            default:
                flag = super.onOptionsItemSelected(item);
                break;
        }
        return flag;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String filename;

        // Cancelled picks are ignored, and the current song, if any, keeps playing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_EXTERNAL_SONGS) {
                // The external picker returns a filename string, while the preload picker returns
                // an index into Preload_Songs_name.
                filename = data.getExtras().getString(FileManagerActivity.SONG_KEY);
                mSong = FileOperationHelper.parseSongFromExternalStorage(this, filename);
                if (mSong == null) {
                    // A null parse result means the file could not be read. The user sees a toast
                    // and playback is not started.
                    myHandler.sendEmptyMessage(MSG_FILE_BROKEN);
                } else {
                    startPlaying();
                }
            } else if (requestCode == REQUEST_PRELOAD_SONGS) {
                int pos = data.getExtras().getInt(FileManagerActivity.SONG_KEY);
                Log.e("LearnModeActivity", "asset file is " + FileManagerActivity.Preload_Songs_name[pos]);
                mSong = FileOperationHelper.parseSongFromAssets(this,
                        FileManagerActivity.Preload_Songs_name[pos]);
                if (mSong == null) {
                    myHandler.sendEmptyMessage(MSG_FILE_BROKEN);
                } else {
                    startPlaying();
                }
            }

        }

    }

    @Override
    public int getKeyboardsMode() {
        return MainWindow.SINGLEMODE;
    }

    @Override
    public boolean isRecording() {
        return false;
    }

    @Override
    public Recording getRecording() {
        return null;
    }

    /**
     * Created during construction on the UI thread, so messages posted from the generator thread
     * are handled there.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PLAYBACK_END:
                    onPlayBackStop();
                    mNavigator.clearHighlightArrow();
                    break;
                case MSG_FILE_BROKEN:
                    Toast.makeText(LearnModeActivity.this, R.string.open_file_failed_prompt, 2000)
                            .show();
                    break;
                case MSG_START_PLAY:
                    startPlaying();
                    break;
                case MSG_CLEAR_HIGHLIGHT_ARROW:
                    mNavigator.clearHighlightArrow();
                    break;
                case MSG_HIGHLIGHT_LEFT_ARROW:
                    mNavigator.highlightFastBackwardArrow();
                    break;
                case MSG_HIGHLIGHT_RIGHT_ARROW:
                    mNavigator.highlightFastForwardArrow();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Requires mSong to be non-null. The generator object is reused across songs, and each start
     * spawns a new worker thread.
     */
    void startPlaying() {
        if (mChordGenerator == null) {
            mChordGenerator = new ChordGenerator();
        }
        updateSongInfo();
        updateKeyboards(mSong._left_key);
        mChordGenerator.start();
        mPlaying = true;
    }

    void updateSongInfo() {
        StringBuilder sb = new StringBuilder().append(mSong._title).append(" - ")
                .append(mSong._author);
        mSongInfo.setText(sb.toString());
    }

    /**
     * Only clears the generator's running flag. The thread leaves its loop after the current sleep
     * and then posts MSG_PLAYBACK_END.
     */
    void stopPlaying() {
        if (mChordGenerator != null && mPlaying) {
            mChordGenerator.stop();
        }
    }

    /**
     * Clearing mSong makes updateSpeed do nothing until the next song is loaded.
     */
    public void onPlayBackStop() { // Triggered by MSG_PLAYBACK_END
        mPlaying = false;
        mSong = null;

        Toast.makeText(this, R.string.playback_stop_prompt, 2000).show();

        mSongInfo.setText(R.string.default_title);
    }

    /**
     * left_side is a song tone id from 1 up. If it lies past TOTAL_KEYS minus the visible
     * white-key count plus 1, the layout is left unchanged. For example, with 10 visible white
     * keys, anything above TOTAL_KEYS - 9 is ignored.
     */
    void updateKeyboards(int left_side) {
        if (keyboards != null) {
            int keyboards_width = keyboards.getVisibleWhiteKeyNum();

            if (left_side > (KeyBoards.TOTAL_KEYS - keyboards_width + 1)) {
                return;
            }

            // Zero or negative ids skip the shift. Otherwise the tone is converted to a white-key
            // index for the new left edge, and the width stays the same.
            if (left_side > 0) {// Song ToneID from 1-88
                int leftWhite = KeyBoards.calculateWhiteKey(left_side);
                keyboards.updateKeyBoardsLeftAndWidth(leftWhite, keyboards_width);
            }
        }
    }

    /**
     * Posts a message instead of calling the Navigator, so any thread may call this and the other
     * two arrow methods.
     */
    public void clearHighlightArrow() {
        if (mNavigator != null) {
            myHandler.sendEmptyMessage(MSG_CLEAR_HIGHLIGHT_ARROW);
        }
    }

    public void highlightLeftArrow() {
        if (mNavigator != null) {
            myHandler.sendEmptyMessage(MSG_HIGHLIGHT_LEFT_ARROW);
        }
    }

    public void highlightRightArrow() {
        if (mNavigator != null) {
            myHandler.sendEmptyMessage(MSG_HIGHLIGHT_RIGHT_ARROW);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Updates only the stored ratio. A running generator picks it up only when start or
        // updateSpeed recomputes the interval.
        if (key.equals(Prefs.SPEED_RATIO)) {
            mSpeedRatio = Prefs.getSpeedRatio(this);
        }
    }

    class ChordGenerator {
        /**
         * Milliseconds between events. It is set at start, by type 4 events and by updateSpeed,
         * and read by the worker thread on each step.
         */
        private int mGeneratorInterval;

        private Thread mThread;
        private boolean isRunning;

        private float speed_;

        /**
         * Type 0 drops every note of the chord into the drop area. Type 3 ends the loop after the
         * current sleep. Type 4 sets the interval straight from the event data, ignoring the speed
         * ratio.
         */
        void handleEvent(LearningSong.ChordEvent event) {

            switch (event._eventType) {
                case 0: // key press
                    int num = event._notes.length;

                    for (int i = 0; i < num; i++) {
                        mDropArea.addNote(event._notes[i]);
                    }
                    break;

                case 3: // interrupt
                    this.isRunning = false;
                    break;
                case 4: // speed change
                    mGeneratorInterval = event._data;
                    break;
                default:
                    break;
            }
        }

        public void start() {
            isRunning = true;

            // For example, a chord interval of 400 with a ratio of 0.5 gives 200 ms between
            // events.
            mGeneratorInterval = (int) (mSong._chord_interval * mSpeedRatio);

            mThread = new Thread() {
                long _lastFrameTime;

                // Paces the loop so that consecutive events are mGeneratorInterval apart. With an
                // interval of 500 and 200 ms already spent, it sleeps 300. If the step already
                // overran, it does not sleep and only checks for interruption before resetting the
                // timestamp.
                private void sleepFixedTime() throws InterruptedException {

                    long now_time = System.currentTimeMillis();
                    if ((now_time - _lastFrameTime) >= mGeneratorInterval) {
                        if (isInterrupted()) {
                            Log.e("GameDrawThread", "sleepFixedTime Exception here");
                            throw new InterruptedException();
                        }
                        _lastFrameTime = now_time;
                    } else {
                        sleep(mGeneratorInterval - (now_time - _lastFrameTime));
                        _lastFrameTime = System.currentTimeMillis();
                    }
                }

                @Override
                public void run() {

                    // The event array is captured once, so the loop keeps its own reference and no
                    // longer reads mSong while it runs.
                    LearningSong.ChordEvent[] chord_events = mSong._events;
                    int event_num = chord_events.length;
                    int current_event = 0;
                    _lastFrameTime = System.currentTimeMillis();
                    try {
                        while (isRunning && current_event < event_num) {
                            LearningSong.ChordEvent event = chord_events[current_event];
                            Log.e("PlayEngine", "Handler event: " + current_event + " : "
                                    + event.toString());
                            // Each event is handled before the sleep, so the first chord drops
                            // immediately after start.
                            handleEvent(event);
                            current_event++;
                            sleepFixedTime();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        Log.e("PlayEngine", "Send End message");
                        // The finally block posts the end message on every exit, including normal
                        // completion, stop, a type 3 event or an interruption.
                        myHandler.sendEmptyMessage(MSG_PLAYBACK_END);
                    }
                }
            };
            mThread.start();
        }

        public void stop() {
            // Only clears the flag; the thread notices it at the top of its next loop pass.
            isRunning = false;
        }

        void updateSpeed() {
            // Recomputes the interval from the current ratio, but only while running with a song
            // loaded.
            if (isRunning && mSong != null) {
                mGeneratorInterval = (int) (mSong._chord_interval * mSpeedRatio);
            }
        }
    }
}
