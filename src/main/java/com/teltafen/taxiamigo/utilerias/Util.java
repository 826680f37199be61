/*
 * Context-bound helpers: a persistent device identifier, a connectivity check that also shows a
 * toast, a blocking progress dialog, notifications, sound playback through PlaySound, a foreground
 * check and the version name. The context lives in a static field, so each new Util replaces the
 * context that every instance uses. Each instance owns its own progress dialog and its last
 * PlaySound. Preferences come through UtileriasPreferences, and variant-specific icons and ids
 * come from InfoAplicacion.
 */
package com.teltafen.taxiamigo.utilerias;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.teltafen.taxiamigo.MainActivity;
import com.teltafen.taxiamigo.R;
import com.teltafen.taxiamigo.enumeradores.Notificaciones;
import com.teltafen.taxiamigo.enumeradores.Sonidos;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public class Util {


	private ProgressDialog _ProgressDialog = null;
	/**
	 * Static, so the most recently constructed Util decides which context every instance uses.
	 */
	private static Context _Context;
	private PlaySound _playSound;
	private ActivityManager _ActivityManager;


	public Util(Context context) {
		Util._Context = context;
		_ProgressDialog = new ProgressDialog(_Context);
	}
	
	/**
	 * The first stored value wins. Otherwise the telephony device id is used, and if that is blank
	 * a random id is generated. The result is saved under "IMEI", so later calls return the same
	 * string. A generated id is 20 random lowercase letters, then a number from 65 to 79, then a
	 * 17-digit timestamp: 39 characters.
	 */
	public String GetIMEIPhone() {
		final UtileriasPreferences utileriasPreferences = new UtileriasPreferences(_Context);
		String sIMEI = utileriasPreferences.ObtienePreferenceStringByKey("IMEI", "");
		
		if(sIMEI == null || sIMEI.trim().length() == 0 )
		{
			TelephonyManager telephonyManager = (TelephonyManager) _Context.getSystemService(Context.TELEPHONY_SERVICE); //Gets an instance of the TelephonyManager
			sIMEI = telephonyManager.getDeviceId();
			if( sIMEI == null || sIMEI.trim().length() == 0 )
			{
			   char[] chArray = "abcdefghijklmnopqrstuvwxyz".toCharArray();
			   StringBuilder sb = new StringBuilder();
			   
	           Random random = new Random();
	           for (int x = 0; x < 20; x++)
	           {
	                char c = chArray[random.nextInt(chArray.length)];
	               sb.append(c);
	           }
			   // nextInt(15) gives 0..14, so this appends a two-digit number from 65 to 79, not a
			   // letter.
			   int value = (new Random().nextInt(15)+65); // 65 ascii equivlent of 'A'; 
			   sb.append(String.valueOf(value));
			   SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
			   Date now = new Date();
			   sb.append( sdfDate.format(now) );
			   sIMEI = sb.toString();
			}
			
			utileriasPreferences.GuardarPreferencia("IMEI", sIMEI);
			
		}

		return sIMEI;
	}

	public boolean IsConnect() {

		ConnectivityManager connectivityManager = (ConnectivityManager) _Context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		boolean isConnected = true;

		// No active network, or one that is not connected or not available, counts as offline and
		// shows a toast.
		if ((networkInfo == null) || (!networkInfo.isConnected())
				|| (!networkInfo.isAvailable())) {
			isConnected = false;
			ToastShow("No tiene acceso a internet");
		}

		return isConnected;
	}

	public void ToastShow(String p_Message) {
		Toast.makeText(_Context, p_Message, Toast.LENGTH_SHORT).show();
	}
	
	public void cargando(String sT)
	{
		cargando(sT,"Por favor espere...");
	}

	public void cargando(String sT, String sM)
	{

		_ProgressDialog.setTitle(sT);
		_ProgressDialog.setMessage(sM);
		// The dialog cannot be dismissed by the user, so every cargando call needs a matching
		// cargandoFin.
		_ProgressDialog.setCancelable(false);
		_ProgressDialog.setCanceledOnTouchOutside(false);
        _ProgressDialog.show();
	}

	public void cargandoFin()
	{
		// Dismisses only while showing, so calling this again, or without a dialog up, does
		// nothing.
		if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
			_ProgressDialog.dismiss();
		}
	}

	public void notificacion(String p_Text,Notificaciones p_Notificacion) {

		Uri oSound = null;

		// Each value maps to a raw resource URI; any other value leaves the sound null, so the
		// notification carries no sound of its own.
		switch (p_Notificacion) {

			case CUSTOM:
				oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + R.raw.custom);
				break;
			case ALERTA:
				oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + R.raw.alerta);
				break;

			case LLEGANDO:
				oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + R.raw.llegando);
				break;
			case EN_LUGAR:
				oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + R.raw.enlugar);
				break;
			case COSMIC:
				oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + R.raw.cosmic);
				break;
			case SOS:
				oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + R.raw.sos);
				break;

			case SERVICIO:
				oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + R.raw.soundtaxi);
				break;

			default: break;
		}




		NotificationCompat.Builder oBuilder =
				new NotificationCompat.Builder(_Context)
						.setSmallIcon(InfoAplicacion.getIcon())
						.setContentTitle(Constantes.AppSistema.toString())
						.setContentText(p_Text)
						.setAutoCancel(true)
						.setSound(oSound)
						.setTicker(Constantes.AppSistema.toString());


		Intent oIntent = new Intent();

		oIntent.setClass(_Context, MainActivity.class);
		// CLEAR_TOP reuses an existing MainActivity and closes whatever is above it. With request
		// code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is updated instead of a new one
		// being stacked.
		oIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent oPendingIntent = PendingIntent.getActivity(_Context, 0, oIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		oBuilder.setContentIntent(oPendingIntent);

		NotificationManager oNotificationManager = (NotificationManager) _Context.getSystemService(Context.NOTIFICATION_SERVICE);
		// With a fixed id per variant, each call replaces the previous notification instead of
		// adding a new one.
		oNotificationManager.notify(InfoAplicacion.getIdNotificaciones(), oBuilder.build());

	}


	/**
	 * Returns the sound's length in milliseconds, which lets callers time follow-up actions, or 0
	 * when the value has no mapped sound. The duration is read right after playAsync, while the
	 * player still exists.
	 */
	public int playSound(Sonidos p_Sonido) {

		 Uri oSound = null;

		 switch (p_Sonido) {

			 case CUSTOM:
				 oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + R.raw.custom);
				 break;

			 case LIBRE:
				 oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + R.raw.libre);
				 break;

			 case OCUPADO:
				 oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + R.raw.ocupado);
				 break;

			 case PASAJERO:
				 oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + R.raw.newpasajero);
				 break;

			 case TAXISTA:
				 oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + R.raw.newtaxista);
				 break;

			 case RIDE:
				 oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + R.raw.newride);
				 break;

			 case ALERTA:
				 oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + R.raw.alerta);
				 break;

			 case LLEGANDO:
				 oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + R.raw.llegando);
				 break;
			 case EN_LUGAR:
				 oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + R.raw.enlugar);
				 break;
			 case COSMIC:
				 oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + R.raw.cosmic);
			 	 break;
			 case SOS:
				 oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + R.raw.sos);
				 break;

			 case SERVICIO:
				 oSound = Uri.parse("android.resource://" + _Context.getPackageName() + "/" + R.raw.soundtaxi);
				 break;
			 default: break;
	 	}
		int milliseconds = 0;
	 	if(oSound != null){
			 // A new PlaySound each time, because a task can run only once; the field keeps only
			 // the latest one for stopSound.
			 _playSound = new PlaySound(_Context);
			 _playSound.playAsync(oSound);
			 milliseconds = _playSound.getSound().getDuration();

		}
		return milliseconds;
	}

	public void stopSound() {
		if (_playSound != null) {
			_playSound.stopAsync();
			_playSound = null;
		}

	}

	/**
	 * Returns true on the first package that equals myPackage. From KITKAT_WATCH onward it scans
	 * foreground processes; before that it checks the package of the top task.
	 */
	public boolean isForeground(String myPackage) {

		boolean bForeground = false;

		_ActivityManager = (ActivityManager) _Context.getSystemService(Context.ACTIVITY_SERVICE);
		String[] activePackages;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			activePackages = getActivePackages();

		} else {
			activePackages = getActivePackagesCompat();
		}
		if (activePackages != null) {
			for (String activePackage : activePackages) {

				if (activePackage.equals(myPackage)) {
					bForeground = true;
					return bForeground;
				} else {
					bForeground = false;
				}
			}
		}

		return bForeground;
	}


	/**
	 * Returns the manifest versionName, or an empty string if the app's own package cannot be
	 * looked up.
	 */
	public String getVersionApp(){

		String version ="";
		try {
			PackageInfo pInfo = _Context.getPackageManager().getPackageInfo(_Context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "";
			e.printStackTrace();
		}

		return version;
	}


	@SuppressWarnings("deprecation")
	private String[] getActivePackagesCompat() {

		// Asking for one task returns only the top task, so the result holds exactly one package.
		final List<ActivityManager.RunningTaskInfo> taskInfo = _ActivityManager.getRunningTasks(1);

		final ComponentName componentName = taskInfo.get(0).topActivity;
		final String[] activePackages = new String[1];
		activePackages[0] = componentName.getPackageName();


		return activePackages;

	}

	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	private String[] getActivePackages() {

		final Set<String> activePackages = new HashSet<String>();
		final List<ActivityManager.RunningAppProcessInfo> processInfos = _ActivityManager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
			// Only processes with foreground importance count. The set removes duplicate package
			// names shared between processes.
			if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				activePackages.addAll(Arrays.asList(processInfo.pkgList));
			}
		}


		return activePackages.toArray(new String[activePackages.size()]);
	}


}
