/*
 * Plays the app's alert sounds through one shared SoundPool held by a lazily created singleton.
 * init must run first: it builds the pool with five streams, stores the context used for loading,
 * and installs a listener that plays each sample as soon as its load finishes. Each play method
 * loads its sample on the first call and leaves playback to that listener; on later calls it plays
 * the cached sample id directly. Order and emergency sounds loop until their stop method is
 * called, and the rest play once. destroy unloads every loaded sample and releases the pool, after
 * which init is needed again.
 */
package lorbetro.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import lorbetro.log.Log;
import lorbetro.xbt2.R;

public class XbtAudioManager
{
  public static final String TAG = "XbtAudioManager";
  
  /**
   * Created on the first getInstance call, with no locking.
   */
  private static XbtAudioManager thisPointer = null;
  
  private Context context;
  private SoundPool sp;
  
  /**
   * The global flag gates every play method, and the queue flag additionally gates
   * playIncomingQueue. Stop methods ignore both, so a loop can still be stopped after sound is
   * turned off.
   */
  private boolean settingGlobalSound = true;  private boolean settingQueueSound = true;  private boolean settingChatSound = true;
  
  private final int MAX_STREAMS = 5;
  
  /**
   * Sample ids returned by SoundPool.load. 0 marks a sample not loaded yet, so the next play call
   * loads it instead of playing it, and destroy resets them to 0.
   */
  private int aidBeep = 0;
  private int aidNotReady = 0;
  private int aidNewOrder = 0;
  private int aidGotReady = 0;
  private int aidFpoAvailable = 0;
  private int aidNoGps = 0;
  private int aidSonar = 0;
  private int aidNoAvl = 0;
  private int aidEmergency = 0;
  private int aidScreamAndDie = 0;
  
  /**
   * Stream ids of the two looping sounds, kept so they can be stopped. They are not cleared after
   * stopping.
   */
  private int streamNewOrder = 0;
  private int streamEmergency = 0;
  
  
  public static XbtAudioManager getInstance()
  {
    if (thisPointer == null)
    {
      thisPointer = new XbtAudioManager();
    }
    return thisPointer;
  }
  
  public void setUpdateSettingGlobalSound(boolean globalSound)
  {
    Log.d(TAG, "set global sound = " + globalSound);
    settingGlobalSound = globalSound;
  }
  
  public void setUpdateSettingQueueSound(boolean queueSound)
  {
    Log.d(TAG, "set queue sound = " + queueSound);
    settingQueueSound = queueSound;
  }
  
  public void setUpdateSettingChatSound(boolean chatSound)
  {
    Log.d(TAG, "set chat sound = " + chatSound);
    settingChatSound = chatSound;
  }
  
  public void init(Context context)
  {
    Log.d(TAG, "init()");
    
    // SoundPool.Builder and AudioAttributes exist only from Lollipop on, so older releases use the
    // constructor with the music stream.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      AudioAttributes attrs = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
      sp = new SoundPool.Builder().setMaxStreams(MAX_STREAMS).setAudioAttributes(attrs).build();
    }
    else
    {
      sp = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
    }
    
    // a sample is played as soon as its first load completes
    sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
    {
      @Override
      public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
      {
        Log.d(TAG, "onLoadComplete, sampleId = " + sampleId + ", status = " + status);
        
        // Status 0 means the load succeeded. The looping samples have their stream ids saved so
        // stopNewOrder and stopEmergency can end them, and loop -1 repeats forever.
        if (status == 0)
        {
          if (sampleId == aidNewOrder)
            streamNewOrder = sp.play(sampleId, 1.0f, 1.0f, 0, -1, 1.0f);  // do loop
          else if (sampleId == aidEmergency)
            streamEmergency = sp.play(sampleId, 1.0f, 1.0f, 0, -1, 1.0f);  // do loop
          else
            sp.play(sampleId, 1.0f, 1.0f, 0, 0, 1.0f);  // do not repeat
        }
        else {
          Log.e(TAG, "cannot play, status not 0!!!");
        }
      }
    });
    
    // Before init, sp is null, so every play and stop method returns early through
    // isSoundPoolAvailable.
    this.context = context;
  }
  
  public void destroy()
  {
    Log.d(TAG, "destroy()");
    if (sp != null)
    {
      // Each sample is unloaded only if it was loaded, and its id is reset to 0 so a later init
      // and play loads it again.
      if (aidBeep != 0)
      {
        sp.unload(aidBeep);
        aidBeep = 0;
      }
      if (aidNotReady != 0)
      {
        sp.unload(aidNotReady);
        aidNotReady = 0;
      }
      if (aidNewOrder != 0)
      {
        sp.unload(aidNewOrder);
        aidNewOrder = 0;
      }
      if (aidGotReady != 0)
      {
        sp.unload(aidGotReady);
        aidGotReady = 0;
      }
      if (aidFpoAvailable != 0)
      {
        sp.unload(aidFpoAvailable);
        aidFpoAvailable = 0;
      }
      if (aidNoGps != 0)
      {
        sp.unload(aidNoGps);
        aidNoGps = 0;
      }
      if (aidSonar != 0)
      {
        sp.unload(aidSonar);
        aidSonar = 0;
      }
      if (aidNoAvl != 0)
      {
        sp.unload(aidNoAvl);
        aidNoAvl = 0;
      }
      if (aidEmergency != 0)
      {
        sp.unload(aidEmergency);
        aidEmergency = 0;
      }
      if (aidScreamAndDie != 0)
      {
        sp.unload(aidScreamAndDie);
        aidScreamAndDie = 0;
      }
      // After the pool is released and nulled, isSoundPoolAvailable fails, so every play and stop
      // call returns early until init runs again.
      sp.release();
      sp = null;
    }
  }
  
  public void playTick()
  {
    Log.d(TAG, "playTick()");
    
    if (!settingGlobalSound) return;
    
    if (!isSoundPoolAvailable()) return;
    
    // The first call only starts an asynchronous load, and the load-complete listener plays the
    // sample. A call made while that load is still pending goes straight to play with the returned
    // id.
    if (aidBeep == 0)
    {
      aidBeep = sp.load(context, R.raw.tick, 1);
      Log.d(TAG, "load aidBeep = " + aidBeep);
    }
    else {
      sp.play(aidBeep, 1.0f, 1.0f, 0, 0, 1.0f);  // do not repeat
    }
  }
  
  public void playNewOrder()
  {
    Log.d(TAG, "playNewOrder()");
    
    if (!settingGlobalSound) return;
    
    if (!isSoundPoolAvailable()) return;
    
    if (aidNewOrder == 0)
    {
      aidNewOrder = sp.load(context, R.raw.order, 1);
      Log.d(TAG, "load aidNewOrder = " + aidNewOrder);
    }
    else {
      // Stopping the previous stream first keeps at most one copy of the loop playing, because
      // stopNewOrder only knows the newest stream id.
      if (streamNewOrder != 0) sp.stop(streamNewOrder);
      streamNewOrder = sp.play(aidNewOrder, 1.0f, 1.0f, 0, -1, 1.0f);  // do loop
    }
  }
  
  public void playEmergency()
  {
    Log.d(TAG, "playEmergency()");
    
    if (!settingGlobalSound) return;
    
    if (!isSoundPoolAvailable()) return;
    
    if (aidEmergency == 0)
    {
      aidEmergency = sp.load(context, R.raw.emergency_start, 1);
      Log.d(TAG, "load aidEmergency = " + aidEmergency);
    }
    else {
      // Same restart rule as playNewOrder, applied to the emergency loop.
      if (streamEmergency != 0) sp.stop(streamEmergency);
      streamEmergency = sp.play(aidEmergency, 1.0f, 1.0f, 0, -1, 1.0f);  // do loop
    }
  }
  
  public void stopNewOrder()
  {
    Log.d(TAG, "stopNewOrder()");
    
    if (!isSoundPoolAvailable()) return;
    
    // 0 means this loop was never started. A stream id that has already been stopped is passed to
    // stop as is.
    if (streamNewOrder != 0)
    {
      sp.stop(streamNewOrder);
    }
  }
  
  public void stopEmergency()
  {
    Log.d(TAG, "stopEmergency()");
    
    if (!isSoundPoolAvailable()) return;
    
    if (streamEmergency != 0)
    {
      sp.stop(streamEmergency);
    }
  }
  
  public void playIncomingQueue()
  {
    Log.d(TAG, "playIncomingQueue()");
    
    // Needs both the global and the queue flag. If either is off, the call only logs.
    if (settingGlobalSound && settingQueueSound)
    {
      if (!isSoundPoolAvailable()) return;
      
      if (aidGotReady == 0)
      {
        aidGotReady = sp.load(context, R.raw.ready, 1);
        Log.d(TAG, "load aidGotReady = " + aidGotReady);
      }
      else {
        sp.play(aidGotReady, 1.0f, 1.0f, 0, 0, 1.0f);  // do not repeat
      }
    }
  }
  
  public void playFpoAvailable()
  {
    Log.d(TAG, "playFpoAvailable()");
    
    if (!settingGlobalSound) return;
    
    if (!isSoundPoolAvailable()) return;
    
    if (aidFpoAvailable == 0)
    {
      aidFpoAvailable = sp.load(context, R.raw.fpo, 1);
      Log.d(TAG, "load aidFpoAvailable = " + aidFpoAvailable);
    }
    else {
      sp.play(aidFpoAvailable, 1.0f, 1.0f, 0, 0, 1.0f);  // do not repeat
    }
  }
  
  public void playNoGps()
  {
    Log.d(TAG, "playNoGps()");
    
    if (!settingGlobalSound) return;
    
    if (!isSoundPoolAvailable()) return;
    
    if (aidNoGps == 0)
    {
      aidNoGps = sp.load(context, R.raw.nogps, 1);
      Log.d(TAG, "load aidNoGps = " + aidNoGps);
    }
    else {
      sp.play(aidNoGps, 1.0f, 1.0f, 0, 0, 1.0f);  // do not repeat
    }
  }
  
  public void playSonar()
  {
    Log.d(TAG, "playSonar()");
    
    if (!settingGlobalSound) return;
    
    if (!isSoundPoolAvailable()) return;
    
    if (aidSonar == 0)
    {
      aidSonar = sp.load(context, R.raw.sonarl, 1);
      Log.d(TAG, "load aidSonar = " + aidSonar);
    }
    else {
      sp.play(aidSonar, 1.0f, 1.0f, 0, 0, 1.0f);  // do not repeat
    }
  }
  
  public void playNoAvl()
  {
    Log.d(TAG, "playNoAvl()");
    
    if (!settingGlobalSound) return;
    
    if (!isSoundPoolAvailable()) return;
    
    if (aidNoAvl == 0)
    {
      aidNoAvl = sp.load(context, R.raw.no_avl, 1);
      Log.d(TAG, "load aidNoAvl = " + aidNoAvl);
    }
    else {
      sp.play(aidNoAvl, 1.0f, 1.0f, 0, 0, 1.0f);  // do not repeat
    }
  }
  
  public void playScreamAndDie()
  {
    Log.d(TAG, "playScreamAndDie()");
    
    if (!settingGlobalSound) return;
    
    if (!isSoundPoolAvailable()) return;
    
    if (aidScreamAndDie == 0)
    {
      aidScreamAndDie = sp.load(context, R.raw.not_ready, 1);
      Log.d(TAG, "load aidScreamAndDie = " + aidScreamAndDie);
    }
    else {
      sp.play(aidScreamAndDie, 1.0f, 1.0f, 0, 0, 1.0f);  // do not repeat
    }
  }
  
  /**
   * Logs an error when the pool is missing, which happens before init or after destroy.
   */
  private boolean isSoundPoolAvailable()
  {
    if (sp == null)
    {
      Log.e(TAG, "sound pool is null");
    }
    return sp != null;
  }
  
}
