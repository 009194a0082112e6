/*
 * Plays the app's alert sounds through one static MediaPlayer owned by a lazily created singleton.
 * Each play method opens a raw sound resource, stores its descriptor in that sound's static field
 * and hands it to prepareFileForPlaying. That method resets the player, loads the sound, closes
 * the descriptor, sets volume and looping, and prepares synchronously before the caller starts
 * playback. Because the player is shared, starting any sound replaces whatever was playing.
 * destroy clears the singleton, stops the player and closes any stored descriptors.
 */
package belmeria.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

import dalrotro.xtaxi.R;

import belmeria.preferences.PrefsActivity;
import belmeria.utils.XLogger;

public class AudioPlayer {

    private final static String TAG = "AUDIO_PLAYER";
    /**
     * Full volume on both the left and right channels.
     */
    private final static float BEEP_VOLUME = 1.0f;

    /**
     * Static and shared by every sound, so only one sound can play at a time.
     */
    private static MediaPlayer mediaPlayer;

    private Context context;
    private static AudioPlayer thisPointer;

    /**
     * Each field holds the descriptor most recently opened for its sound, so destroy can close any
     * that are still referenced.
     */
    private static AssetFileDescriptor fileGotReady,
            fileNewOrder,
            fileEmergencyStart,
            fileFPO,
            fileNoGPS,
            fileTaximeterOff,
            fileSonar,
            fileNoAvl;//file with sound in the resources folder

    /**
     * Only the first call's context is kept; later calls return the existing instance and ignore
     * their argument.
     */
    public static AudioPlayer getInstance(Context context) {
        if (thisPointer==null) {
            thisPointer = new AudioPlayer(context);
        }
        return thisPointer;
    }

    private AudioPlayer(Context context) {

        XLogger.getInstance().d(TAG, "Creating Audio Player", true);
        this.context = context;
        mediaPlayer = new MediaPlayer();
        // Audio attributes are used from API 21 on, and the legacy stream type below that; both
        // mark the sound as music.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        mediaPlayer.setOnCompletionListener(beepListener);

    }

    /**
     * If an earlier IOException left the player null, this returns at once and every play method
     * then skips start until destroy lets getInstance build a new player.
     */
    private void prepareFileForPlaying(AssetFileDescriptor fileName, boolean loop) {
        try {

            Log.w(TAG, "    Preparing to play file : "+fileName.toString());

            if (mediaPlayer == null) {
                return;
            }
            // reset returns the player to its idle state, which setDataSource requires even when
            // another sound is loaded or playing.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(fileName.getFileDescriptor(), fileName.getStartOffset(),
                    fileName.getLength());
            // MediaPlayer lets the caller close the descriptor once setDataSource has returned.
            fileName.close();

            mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
            mediaPlayer.setLooping(loop);
            // Synchronous prepare blocks the calling thread until the sound is ready, so the start
            // that follows can run immediately.
            mediaPlayer.prepare();

        } catch (IOException ioe) {
            Log.w(TAG, "    Cannot create Audio Player: "+ioe.getMessage());
            // Dropping the player makes every later play call silent.
            mediaPlayer = null;
        }
        catch (IllegalStateException ise){
            // Logs the exception message, or a fixed text when there is none, then resets the
            // player so the next play can load again.
            XLogger.getInstance().e(TAG, ise.getMessage()==null?"SD Card failed":ise.getMessage(), true);
            mediaPlayer.reset();
        }
    }

    public static void destroy(){
        XLogger.getInstance().d(TAG, "Destroying Audio Player", true);
        try {
            // Cleared first so the next getInstance builds a fresh player.
            thisPointer=null;
            if (mediaPlayer!=null)
                mediaPlayer.stop();
            if (fileGotReady!=null) {
                fileGotReady.close();
            }
            if (fileNewOrder!=null){
                fileNewOrder.close();
            }
            if (fileEmergencyStart!=null)
                fileEmergencyStart.close();

            if(fileFPO!=null)
                fileFPO.close();

            if(fileNoGPS!=null)
                fileNoGPS.close();

            if(fileTaximeterOff!=null)
                fileTaximeterOff.close();

            if(fileSonar!=null)
                fileSonar.close();

            if(fileNoAvl!=null)
                fileNoAvl.close();

        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Rewinds to the beginning after a non-looping sound ends. Looping sounds never reach
     * completion and have to be ended with stop.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion( MediaPlayer mp ) { mediaPlayer.seekTo(0); }
    };

    /**
     * Unlike the other sounds, this ignores the sound preference, and it loops until stop is
     * called.
     */
    public void playEmergencyStart() {
        fileEmergencyStart = context.getResources().openRawResourceFd(R.raw.emergency_start);
        prepareFileForPlaying(fileEmergencyStart, true);
        Log.w(TAG, "    Start playing");
        if (mediaPlayer != null) {
            Log.w(TAG, "    playing");
            mediaPlayer.start();
        }
    }

    public void playNewOrder() {
        // Plays only when sound is enabled, and loops until stop is called.
        if (PrefsActivity.getEnableSound(context)) {
            fileNewOrder = context.getResources()
                    .openRawResourceFd(R.raw.order);
            prepareFileForPlaying(fileNewOrder, true);
            Log.w(TAG, "    Start playing");
            if (mediaPlayer != null) {
                Log.w(TAG, "    playing");
                mediaPlayer.start();
            }
        }
    }

    public void playFPOAvailable() {
        if (PrefsActivity.getEnableSound(context)) {
            fileFPO = context.getResources()
                    .openRawResourceFd(R.raw.fpo);
            prepareFileForPlaying(fileFPO, false);
            Log.w(TAG, "    Start playing");
            if (mediaPlayer != null) {
                Log.w(TAG, "    playing");
                mediaPlayer.start();
            }
        }

    }

    public void playGPSAbsenceNotification() {
        if (!PrefsActivity.getEnableSound(context))
            return;

        fileNoGPS = context.getResources()
                .openRawResourceFd(R.raw.nogps);
        prepareFileForPlaying(fileNoGPS, false);
        Log.w(TAG, "    Start playing");
        if (mediaPlayer != null) {
            Log.w(TAG, "    playing");
            mediaPlayer.start();
        }
    }

    public void playTaximeterOff() {
        if (!PrefsActivity.getEnableSound(context))
            return;

        fileTaximeterOff = context.getResources()
                .openRawResourceFd(R.raw.submarine);
        // Loops like the new-order sound, so it keeps playing until stop.
        prepareFileForPlaying(fileTaximeterOff, true);
        Log.w(TAG, "    Start playing");
        if (mediaPlayer != null) {
            Log.w(TAG, "    playing");
            mediaPlayer.start();
        }
    }

    public void playGotReady() {
        // Uses the same sound and the same preference checks as the incoming-queue alert.
        playIncomingQueue();
    }

    public void playIncomingQueue() {
        // Needs both the general sound preference and the queue sound preference.
        if (PrefsActivity.getEnableSound(context) &&
                PrefsActivity.getEnableQueueSound(context)) {
            fileGotReady = context.getResources()
                    .openRawResourceFd(R.raw.ready);
            prepareFileForPlaying(fileGotReady, false);
            Log.w(TAG, "    Start playing");
            if (mediaPlayer != null) {
                Log.w(TAG, "    playing");
                mediaPlayer.start();
            }

        }
    }

    public void playSonar(){

        if (!PrefsActivity.getEnableSound(context))
            return;


        fileSonar = context.getResources()
                .openRawResourceFd(R.raw.sonarl);
        prepareFileForPlaying(fileSonar, false);
        Log.w(TAG, "    Start playing");
        if (mediaPlayer != null) {
            Log.w(TAG, "    playing");
            mediaPlayer.start();
        }

    }

    public void playNoAVL(){
        if (!PrefsActivity.getEnableSound(context))
            return;


        fileNoAvl = context.getResources()
                .openRawResourceFd(R.raw.no_avl);
        prepareFileForPlaying(fileNoAvl, false);
        Log.w(TAG, "    Start playing");
        if (mediaPlayer != null) {
            Log.w(TAG, "    playing");
            mediaPlayer.start();
        }
    }

    /**
     * After stop the player must be prepared again before it can start, which each play method
     * does through reset and prepare.
     */
    public void stop() {
        Log.w(TAG, "    Stop playing");
        if (mediaPlayer != null) {
            Log.w(TAG, "    stopping");
            mediaPlayer.stop();
        }
    }
}
