package com.teltafen.taxiamigo.utilerias;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;

public class PlaySound extends AsyncTask<Uri, String, Void> {


    private MediaPlayer player;
    private static Context _Context;

    public PlaySound(Context  p_Context) {
        _Context = p_Context;
    }


    //This is the method that is being run on the other thread
    @Override
    protected Void doInBackground(Uri... params) {

        if (params.length > 0)
        {
            player.start();
        }

        return null;
    }



    public void playAsync(Uri p_Sound)
    {
        player = MediaPlayer.create(_Context, p_Sound );
        execute(p_Sound);
    }

    public  void stopAsync(){

        if(player != null){
            player.stop();
            player.release();
            player = null;
        }
        this.cancel(true);
    }


    public MediaPlayer getSound(){
        return player;
    }


}
