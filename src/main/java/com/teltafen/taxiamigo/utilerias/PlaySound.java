/*
 * Plays one sound URI with MediaPlayer through an AsyncTask. playAsync builds the player on the
 * caller's thread and registers a completion hook that stops it, then runs the task, whose
 * background step starts playback. stopAsync stops and releases the player, clears it, and cancels
 * the task. doInBackground and stopAsync are synchronized on the instance, so playback cannot
 * start while a stop is releasing the player. An AsyncTask can execute only once, so each instance
 * plays a single sound.
 */
package com.teltafen.taxiamigo.utilerias;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;

public class PlaySound extends AsyncTask<Uri, String, Void> {


    private MediaPlayer player;
    private Context _Context;

    public PlaySound(Context  p_Context) {
        _Context = p_Context;
    }


    //This is the method that is being run on the other thread
    @Override
    protected synchronized Void doInBackground(Uri... params) {

        // The player may already be null if stopAsync ran before the background thread got here;
        // then nothing plays.
        if (params.length > 0 && player != null)
        {
            player.start();
        }

        return null;
    }



    public void playAsync(Uri p_Sound)
    {
        player = MediaPlayer.create(_Context, p_Sound );
        // A sound that ends on its own releases its player.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p_Player) {
                stopAsync();
            }
        });
        // execute is allowed once per AsyncTask instance, which is why Util creates a fresh
        // PlaySound for each sound.
        execute(p_Sound);
    }

    public synchronized void stopAsync(){

        // Clearing the field after release makes a second stop, from completion or from
        // Util.stopSound, skip the player work.
        if(player != null){
            player.stop();
            player.release();
            player = null;
        }
        this.cancel(true);
    }


    /**
     * Returns null once the sound has been stopped or has finished.
     */
    public MediaPlayer getSound(){
        return player;
    }


}
