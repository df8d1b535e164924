/*
 * Plays key-press sounds for the keyboard through one of two backends, which mAudioType picks at
 * construction: 1 gives one MediaPlayer per key kind, any other value gives a shared SoundPool.
 * Callers construct the object, call init() to load the sounds and read the ringer mode, then call
 * playSoundEffect for each key, and finally destroy(). Load, unload and play all lock
 * mSoundEffectsLock, so they are serialized across threads. Silent mode is cached, so
 * updateRingerMode must be called again whenever the ringer setting changes.
 */
package com.htc.android.htcime.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import com.htc.android.htcime.R;

public class AudioService {
    
    /**
     * Index 0 of the SoundPool tables; only this effect gets the lower SOUND_EFFECT_VOLUME.
     */
    public static final int FX_KEY_CLICK = 0;
    
    /**
     * In the SoundPool path these values index SOUND_EFFECT_FILES and SOUND_EFFECT_FILES_MAP
     * directly, so they must stay within 0..3. In the MediaPlayer path any other value plays the
     * standard click.
     */
    public static final int KEYPRESS_STANDARD = 0;
    public static final int KEYPRESS_ENTER = 1;
    public static final int KEYPRESS_DELETE = 2;
    public static final int KEYPRESS_SPACE = 3;
    
    private AudioManager mAudioManager;
    private final String TAG = "SIP_AudioService";
    /**
     * True whenever the ringer is silent or vibrate, that is, anything except RINGER_MODE_NORMAL.
     */
    private boolean mSilentMode;
    int mAudioType = 0;
    private boolean DEBUG = false;
    
    //SoundPool
    private Object mSoundEffectsLock = new Object(); 
    /**
     * Maximum number of streams the SoundPool plays at once.
     */
    private final int NUM_SOUNDPOOL_CHANNELS = 4;
    private SoundPool mSoundPool; 
    private final float SOUND_EFFECT_VOLUME = (float) 0.40;
    private final float SOUND_EFFECT_VOLUME_2 = (float) 0.60;
    
    
    /**
     * The order must match KEYPRESS_*: index 1 is the return sound, 2 delete, 3 space.
     */
    private final int[] SOUND_EFFECT_FILES = 
    { R.raw.effect_tick,
            R.raw.keypressreturn,
            R.raw.keypressdelete,
            R.raw.keypressspacebar };
    
    private final int NUM_SOUND_EFFECTS = 4;
    // Each entry: { pool slot, loaded sample id (-1 = not loaded) }
    private int[][] SOUND_EFFECT_FILES_MAP = { {0, -1}, {1, -1}, {2, -1}, {3, -1} }; 
    
    //Media Player
    private MediaPlayer mStandardKeyPlayer;
    private MediaPlayer mEnterKeyPlayer;
    private MediaPlayer mDelKeyPlayer;
    private MediaPlayer mSpaceKeyPlayer;

    /**
     * MediaPlayer volumes for the left and right channels; space plays at full volume, enter and
     * delete at 0.6.
     */
    private final float StandardVol = (float) 0.4;
	private final float EnterVol = (float) 0.6;
	private final float DelVol = (float) 0.6;
	private final float SpaceVol = (float) 1.0;
	
	Context mContext;
    
    public AudioService(Context con) {
        // The one-argument constructor selects the MediaPlayer backend.
        this(con, 1);
    }
    
    public AudioService(Context con, int audioType) {
        mContext = con;
        mAudioType = audioType;
    }

    public void init() {
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        
        // Until this runs, no sounds are loaded and play calls do nothing, because the players and
        // pool are null.
        loadSoundEffects();
        updateRingerMode();
    }
    
    public void destroy() {
        unloadSoundEffects();
    }
    
    public void updateRingerMode() {
        // Fetches the AudioManager lazily, so this also works if called before init().
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) (mContext.getSystemService(Context.AUDIO_SERVICE));
        }
        if (mAudioManager != null) {
            if (DEBUG)
                Log.i(TAG, "updateRingerMode - mAudioManager.getRingerMode() - " + mAudioManager.getRingerMode());
            mSilentMode = ( mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL );
        }
    }
    
    /**
     * Returns true in every case, even when some sounds failed to load.
     */
    public boolean loadSoundEffects() {
        synchronized (mSoundEffectsLock) {
            if( mAudioType == 1 ) {
                loadMediaPlayer();
            } else {
                loadSoundPool();
            }
            return true;
        }
    }

    public void unloadSoundEffects() {
        synchronized (mSoundEffectsLock) {
            if( mAudioType == 1 ) {
                unloadMediaPlayer();
            } else {
                unloadSoundPool();
            }
        }
    }
    
    public void playSoundEffect(int effectType) {
        synchronized (mSoundEffectsLock) {
           // Sounds are dropped silently rather than queued while mSilentMode is true.
           if (!mSilentMode) {
               if( mAudioType == 1 ) {
                   playSoundEffectMP( effectType );
               } else {
                   playSoundEffectSP( effectType );
               }
           }
        }
    }

    private boolean loadSoundPool() {
        mSoundPool = new SoundPool(NUM_SOUNDPOOL_CHANNELS, AudioManager.STREAM_SYSTEM, 0); 
        if (mSoundPool == null) {
            return false;
        }
        
        int ID_MAP[] = new int[NUM_SOUNDPOOL_CHANNELS];
        
        for (int i = 0; i < NUM_SOUNDPOOL_CHANNELS; i++) {
            ID_MAP[i] = -1;
        }

        // Effects that share a pool slot load the sample once: the first effect for slot 0 finds
        // ID_MAP[0] == -1, loads it and records the id, and a later effect on slot 0 reuses that
        // id.
        for (int poolIdx = 0; poolIdx < NUM_SOUND_EFFECTS; poolIdx++) {

            if (SOUND_EFFECT_FILES_MAP[poolIdx][1] != 0) {

                if (ID_MAP[SOUND_EFFECT_FILES_MAP[poolIdx][0]] == -1) {

                    // SoundPool.load works asynchronously, so a play that comes right after init
                    // may not be heard.
                    int soundId = mSoundPool.load(mContext, SOUND_EFFECT_FILES[poolIdx], 0);

                    SOUND_EFFECT_FILES_MAP[poolIdx][1] = soundId;
                    ID_MAP[SOUND_EFFECT_FILES_MAP[poolIdx][0]] = soundId;
                } else {
                    SOUND_EFFECT_FILES_MAP[poolIdx][1] = ID_MAP[SOUND_EFFECT_FILES_MAP[poolIdx][0]];
                }
            }
        }
        
        return true;
    }

    private void playSoundEffectSP(int type) {
        if(DEBUG) Log.i("RRRLOG", "play sound effect sp, type - " + type);
        
         // A sample id of 0 or -1 means the sample is not loaded, and the effect is skipped.
         if (mSoundPool != null && SOUND_EFFECT_FILES_MAP[type][1] > 0) {
             // Same volume on both channels, priority 0, no looping, normal playback rate 1.0.
             mSoundPool.play(SOUND_EFFECT_FILES_MAP[type][1], (type == FX_KEY_CLICK ? SOUND_EFFECT_VOLUME : SOUND_EFFECT_VOLUME_2), (type == FX_KEY_CLICK ? SOUND_EFFECT_VOLUME : SOUND_EFFECT_VOLUME_2), 0, 0, 1.0f);            
         }
    }
    
    private void unloadSoundPool() {
        if (mSoundPool != null) {
            int ID_MAP[] = new int[NUM_SOUNDPOOL_CHANNELS];
            for (int i = 0; i < NUM_SOUNDPOOL_CHANNELS; i++) {
                ID_MAP[i] = 0;
            }
            // ID_MAP marks slots already unloaded, so a shared sample is unloaded once and every
            // entry goes back to -1.
            for (int i = 0; i < NUM_SOUND_EFFECTS; i++) {
                if (SOUND_EFFECT_FILES_MAP[i][1] > 0) {
                    if (ID_MAP[SOUND_EFFECT_FILES_MAP[i][0]] == 0) {
                        mSoundPool.unload(SOUND_EFFECT_FILES_MAP[i][1]);
                        SOUND_EFFECT_FILES_MAP[i][1] = -1;
                        ID_MAP[SOUND_EFFECT_FILES_MAP[i][0]] = -1;

                    }
                }
            }
            // Releasing frees the native pool; clearing the field makes a later unload or play a
            // no-op.
            mSoundPool.release();
            mSoundPool = null;
        }
    }

    private void loadMediaPlayer() {
         // MediaPlayer.create returns null on failure; play then skips that key kind instead of
         // throwing.
         mStandardKeyPlayer = MediaPlayer
         .create(mContext, R.raw.effect_tick);
         if (mStandardKeyPlayer != null) {
         mStandardKeyPlayer.setVolume(StandardVol, StandardVol);
         }
         
         mEnterKeyPlayer = MediaPlayer
         .create(mContext, R.raw.keypressreturn);
         if (mEnterKeyPlayer != null) {
         mEnterKeyPlayer.setVolume(EnterVol, EnterVol);
         }
         
         mDelKeyPlayer = MediaPlayer
         .create(mContext, R.raw.keypressdelete);
         if (mDelKeyPlayer != null) {
         mDelKeyPlayer.setVolume(DelVol, DelVol);
         }
         
         mSpaceKeyPlayer = MediaPlayer
         .create(mContext, R.raw.keypressspacebar);
         if (mSpaceKeyPlayer != null) {
         mSpaceKeyPlayer.setVolume(SpaceVol, SpaceVol);
         }
        
    }
    
    private void unloadMediaPlayer() {
         // Releases whichever players loadMediaPlayer managed to create.
         if (mStandardKeyPlayer != null) mStandardKeyPlayer.release();
         if (mEnterKeyPlayer != null) mEnterKeyPlayer.release();
         if (mDelKeyPlayer != null) mDelKeyPlayer.release();
         if (mSpaceKeyPlayer != null) mSpaceKeyPlayer.release();
         
         // Clearing the fields makes a second unload harmless, and play skips the released
         // players.
         mSpaceKeyPlayer = null;
         mDelKeyPlayer = null;
         mEnterKeyPlayer = null;
         mStandardKeyPlayer = null;
    }

    private void playSoundEffectMP(int type) {
         switch (type) {
         case KEYPRESS_ENTER:
             if (mEnterKeyPlayer != null)   mEnterKeyPlayer.start();
             break;
         case KEYPRESS_DELETE:
             if (mDelKeyPlayer != null)   mDelKeyPlayer.start();
             break;
         case KEYPRESS_SPACE:
             if (mSpaceKeyPlayer != null)   mSpaceKeyPlayer.start();
             break;
         default:
             if (mStandardKeyPlayer != null)   mStandardKeyPlayer.start();
             break;
         }
    }
}
