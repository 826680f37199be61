/*
 * Runs the map screen of a taxi app for passengers and drivers, and moves one trip through three
 * states: requesting (EN_SOLICITAR), waiting for pickup (EN_ESPERA) and in service (EN_SERVICIO).
 * Local broadcasts registered in onResume bring in GPS checks, positions, base status, trip
 * messages and fare updates. Button clicks and those broadcasts start ServiciosController
 * requests, and their callbacks move the state through setViewServicio, which saves the state and
 * sets the buttons, banner and map layers. Trip messages are numeric codes sent with emitMSG and
 * handled in showDialogNotificacion, so each side reacts to the codes the other side emits. While
 * in service, a taximeter fare is computed from distance and time and shown in a small panel.
 */
package com.teltafen.taxiamigo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltafen.taxiamigo.enumeradores.DialogResult;
import com.teltafen.taxiamigo.enumeradores.RequestMethod;
import com.teltafen.taxiamigo.enumeradores.Sonidos;
import com.teltafen.taxiamigo.enumeradores.StatusBanner;
import com.teltafen.taxiamigo.enumeradores.StatusInfoTaxista;
import com.teltafen.taxiamigo.enumeradores.StatusServicio;
import com.teltafen.taxiamigo.enumeradores.StatusTaxista;
import com.teltafen.taxiamigo.enumeradores.TipoAlertCustoms;
import com.teltafen.taxiamigo.enumeradores.TipoCobro;
import com.teltafen.taxiamigo.enumeradores.TipoDestino;
import com.teltafen.taxiamigo.enumeradores.TipoUsuario;
import com.teltafen.taxiamigo.enumeradores.UrlServicios;
import com.teltafen.taxiamigo.interfaces.IListenerClick;
import com.teltafen.taxiamigo.interfaces.IListenerDialogResult;
import com.teltafen.taxiamigo.interfaces.IListenerInfoPasajeroResult;
import com.teltafen.taxiamigo.interfaces.IListenerInfoTaxistaResult;
import com.teltafen.taxiamigo.interfaces.IListenerMapa;
import com.teltafen.taxiamigo.interfaces.IListenerResult;
import com.teltafen.taxiamigo.interfaces.IListenerResultMensajeError;
import com.teltafen.taxiamigo.interfaces.IListenerSolicitudServicio;
import com.teltafen.taxiamigo.interfaces.IListenerStatusBanner;
import com.teltafen.taxiamigo.model.Taximetro;
import com.teltafen.taxiamigo.model.Usuario;
import com.teltafen.taxiamigo.servicios.MapaController;
import com.teltafen.taxiamigo.servicios.PositionService;
import com.teltafen.taxiamigo.servicios.ServiciosController;
import com.teltafen.taxiamigo.utilerias.Util;
import com.teltafen.taxiamigo.utilerias.UtileriasPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Keeps all trip state in instance fields that the receivers, button listeners and request
 * callbacks share. setViewServicio also saves the service state in preferences, and
 * loadStatusServicio rebuilds it from the server each time the GPS check broadcast arrives.
 */
public class TrackingFragment extends Fragment  {

	/**
	 * Set in onCreateView. The receivers use it, and they are registered only in onResume, so it
	 * is already set when any of them runs.
	 */
	private Activity _Activity;
	private TextView lblCostoTotal;
	/**
	 * Holds the taximeter rates and the running fare. It can be null: getTarifaSugeridaTaximetro
	 * reloads it from preferences, getConsultarTaximetro replaces it with server data, and
	 * calificarTaxista resets it to zeros once a trip ends.
	 */
	private Taximetro mTaximetro;
	
	private IListenerClick _IListenerClick;
	
	private ImageButton btnSolicitar;
    private ImageButton btnAbordar;
    private ImageButton btnCancelar;
    private ImageButton btnLlegue;
    private ImageButton btnStatus;
    private ImageButton btnInfo;
    
    private ImageButton btnZoomIn;
    private ImageButton btnZoomOut;
    
    private Util _Util;
    private Usuario _Usuario;
    private MapaController _MapaController;
    private LinearLayout mLinearLayoutTaximetro;
    private UtileriasPreferences _UtileriasPreferences;
    /**
     * Kept so that calificarTaxista can dismiss the fare dialog if it is still open when the trip
     * ends.
     */
    private DialogTaximetro dialogTaximetro;
	/**
	 * Created again on every startTimerConfirmacion call and cancelled by stopTimerConfirmacion or
	 * by its own task once it fires.
	 */
	private Timer tmrConfirmacion;
	private TimerTask tskConfirmacion;
    
	/**
	 * Once the night factor has been applied during a trip, this flag keeps it applied even after
	 * the clock leaves the night window. The trip buttons and the EN_SOLICITAR and EN_ESPERA views
	 * clear it.
	 */
	private boolean existioHorarioNocturno;
    
    private IListenerStatusBanner _ListenerStatusBanner;
    
    /**
     * Stays None until loadPreference reads the logged-in user. onCreateView checks for None so
     * that it loads the user only once per fragment instance.
     */
    private TipoUsuario _TipoUsuario = TipoUsuario.None;
    /**
     * Current trip state. It decides which buttons show, which notification codes are acted on and
     * whether the fare is computed.
     */
    private StatusServicio _StatusServicio = StatusServicio.EN_SOLICITAR;
    private StatusTaxista _StatusTaxista = StatusTaxista.LIBRE;
    /**
     * Taken from the Tipo of the server status and overwritten by TipoOri on every notification.
     * emitMSG sends its ordinal as TipoDest.
     */
    private TipoDestino _TipoDestino = TipoDestino.MOVIL; 
    /**
     * Read from preferences in loadPreference. Most requests identify this device by it, and it
     * also goes in the passenger's service request.
     */
    private String _IMEI = "";
    private String _Referencia =  "";
    private String _Direccion =  "";
    /**
     * The passenger properties the map reports through onPasajeroLoaded. The info button shows
     * them to the driver, and the EN_SOLICITAR and EN_SERVICIO views clear them.
     */
    private String _PasajeroInfo =  "";
    private String _NombreUsuario = "";
    /**
     * Only replaced when a notification carries extras, or reset to empty when reading them fails.
     * emitMSG forwards whatever value is current.
     */
    private String _Extras = "";
    
    /**
     * Id of the other party: the driver for a passenger and the passenger for a driver. It comes
     * from the server status, from idOri in notifications, or from the driver the passenger chose.
     */
    private int _nIdDestino = 0;
    /**
     * 0 means no active service. crearServicio only accepts ids greater than 1 from the server.
     */
    private int _nIdServicio = 0;
    private int _nIdSOS = 0;
    /**
     * Set once the driver is within 100 m, or when the server reports Status 0 or a 1041/1042 code
     * arrives. It makes the board button visible and stops the 1042 message from being sent again.
     */
    private boolean _bUnidadCerca = false;
    /**
     * Set once the driver is within 30 m, so the 1041 arrival message goes out only once per trip.
     * The EN_SOLICITAR and EN_SERVICIO views reset it.
     */
    private boolean _bUnidadEnUbica = false;
    private boolean _bEnSOS = false;
    /**
     * False only after a balance check found a balance of 0 or less. While false, the status
     * button stays hidden in the requesting state.
     */
    private boolean _bValidacionSaldo = true;
    /**
     * False while the server reports the passenger as blocked with minutes left. It hides the
     * request button and stops DialogInfoTaxista from offering a request.
     */
    private boolean _bValidacionBloqueo = true;
    /**
     * The user's choice of a fixed map. The EN_SOLICITAR view restores it, while waiting and
     * in-service views always unfix the map.
     */
    private boolean _bMapaFijo = false;
    
    /**
     * Non-null once the offline close has been scheduled, so repeated OffLine broadcasts schedule
     * it only once.
     */
    private Timer tmrClose;

	/**
	 * Gets the final distance and time once the trip has ended. It recomputes the fare and opens
	 * the end-of-trip dialog with that fare. Here calificarTaxista is only called with a fare when
	 * the taximeter applies and the stored cost is already above zero.
	 */
	private BroadcastReceiver calificarTaxistaBroadcast = new BroadcastReceiver(){
        @SuppressLint("DefaultLocale")
		@Override
        public void onReceive(Context context, Intent intent) {
        	
        	double distancia = intent.getDoubleExtra("nDistancia",0);
        	double tiempo = intent.getDoubleExtra("nTiempo",0);
            
        	// The previous cost must be positive. A trip whose fare never went above zero gets no
        	// dialog from this receiver.
        	if (mTaximetro != null && mTaximetro.getAplicaTaximetro() && mTaximetro.getCostoTotal() != null && mTaximetro.getCostoTotal()>0){
            	// The state is still EN_SERVICIO here because ending the trip does not change it
            	// until the dialog closes, so this call can still compute and store the final
            	// cost.
            	getTarifaSugeridaTaximetro(distancia,tiempo);
            	// The format pads to 12 characters with the number left-aligned. For example, 35
            	// becomes "35.00" followed by seven spaces.
            	String tarifaSugerida = String.format("%-12.2f", mTaximetro.getCostoTotal() );
            	tarifaSugerida = " Tarifa Sugerida $" + tarifaSugerida + " No incluye IVA";
            	calificarTaxista(tarifaSugerida);
            }
        }
    };
    
/**
 * Gets periodic distance and time updates during a trip and refreshes the fare panel.
 * getTarifaSugeridaTaximetro hides the panel when the trip is not in service.
 */
private BroadcastReceiver actualizaTarifaServicio = new BroadcastReceiver() {
        
        @SuppressLint("DefaultLocale")
		@Override
        public void onReceive(Context context, Intent intent) {
        	
            double distancia = intent.getDoubleExtra("nDistancia",0);
            double tiempo = intent.getDoubleExtra("nTiempo",0);
            getTarifaSugeridaTaximetro(distancia,tiempo);
        }
    };
    
    
    /**
     * Answers the start-up location check. With no GPS provider the activity closes. Otherwise the
     * reported position starts loadStatusServicio, which rebuilds the trip state from the server.
     */
    private BroadcastReceiver validaProviderPositionBroadcast = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
        	boolean enabledGPS = intent.getBooleanExtra("bEnabledGPS", false);
        	boolean positionGPS = intent.getBooleanExtra("bPositionGPS", false);
        	boolean positionPref = intent.getBooleanExtra("bPositionPreferences", false);
        	
        	if(!enabledGPS){
        		Toast.makeText(_Activity, "No se encontro un proveedor GPS activo", Toast.LENGTH_LONG).show();
        		_Activity.finish();
        	}else{
        		double latitude = intent.getDoubleExtra("getLatitude", 0);
	            double longitude = intent.getDoubleExtra("getLongitude", 0);
	            loadStatusServicio(latitude,longitude, positionGPS, positionPref);
        	}
        }
    };
    
    /**
     * Handles each new position. It moves this user's marker, redraws either the driver's own icon
     * or the passenger's view, and for a waiting driver turns the distance to the pickup into the
     * near and arrived messages.
     */
    private BroadcastReceiver setPosicionBroadcast = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
        	// Defaults to true, so a broadcast without this extra only updates the marker.
        	boolean bOnlyPosition = intent.getBooleanExtra("bOnlyPosition", true);
            double latitude = intent.getDoubleExtra("getLatitude", 0);
            double longitude = intent.getDoubleExtra("getLongitude", 0);
            double nMetros = intent.getDoubleExtra("nDistance", 0);
            
            _MapaController.setMiPosicion(new GeoPoint(latitude, longitude));
            
            

            // A position-only update redraws just the driver's own icon, using the service icon
            // while in service. A full update makes a passenger rebuild the current view.
            if (bOnlyPosition){
            	if(_TipoUsuario == TipoUsuario.Taxista){
            		if(_StatusServicio == StatusServicio.EN_SERVICIO) {
            			_MapaController.dibujaMiPosicion(R.drawable.servicio_position,_StatusServicio);
            		}else {
            			_MapaController.dibujaMiPosicion(R.drawable.my_position,_StatusServicio);
            		}
            		
            		_MapaController.setCenter();
                }
            	
            }else{
            	 if (_TipoUsuario  == TipoUsuario.Pasajero){
            		  setViewServicio(_StatusServicio, false);
            	 }
             }
            
            
            
            // Only a waiting driver with a known distance takes part. A missing nDistance extra
            // reads as 0 and is skipped.
            if (_TipoUsuario == TipoUsuario.Taxista && _StatusServicio == StatusServicio.EN_ESPERA && nMetros > 0 ){
            	// Example: a first reading of 80 m sends 1042 and marks the driver as at the
            	// place. A later reading of 25 m sends 1041 but does not mark the place again,
            	// because the driver was already near. A first reading of 25 m sends 1041 and
            	// marks the place once.
            	if (nMetros<31 && !_bUnidadEnUbica){
                	Boolean bPreUnidadCerca = _bUnidadCerca;
                    _bUnidadCerca = true;
                    _bUnidadEnUbica = true;
                    emitMSG(1041);
                	if (!bPreUnidadCerca){
                		setStatusServicioEnElLugar();
                	}
            	}else if (nMetros<101 && !_bUnidadCerca){
            		_bUnidadCerca = true;
            		emitMSG(1042);
            		setStatusServicioEnElLugar();
                }
            	// The board button appears as soon as the driver is near, and later readings leave
            	// it visible.
            	if (_bUnidadCerca){
            		btnAbordar.setVisibility(View.VISIBLE);
            	}
            }
        }
    };
    
    /**
     * Applies the driver status pushed from the base. Suspended and offline drivers lose the
     * status button and any trip view. Status "4" makes the driver busy, "1" makes the driver
     * free, and any other value just redraws the current state. Passengers ignore this broadcast.
     */
    private BroadcastReceiver listenerTaxiEnBase = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            
        	String message = intent.getStringExtra("Message");
            String status = intent.getStringExtra("Status");
            
            if(_TipoUsuario == TipoUsuario.Taxista){
            	
                // Both Suspendido and OffLine are compared without regard to case.
                if (status.equalsIgnoreCase("Suspendido")){
                	btnStatus.setVisibility(View.INVISIBLE);
                	if (_ListenerStatusBanner != null ) {
                		_ListenerStatusBanner.onSetTextViewBanner("  Usted Esta Suspendido", StatusBanner.Suspendido);
                	}
                	// Any trip in progress is dropped from the map and the view goes back to
                	// requesting without server checks.
                	if(_StatusServicio != StatusServicio.EN_SOLICITAR){
                        _MapaController.clear();
                		_MapaController.setNullLayers();
                		setViewServicio(StatusServicio.EN_SOLICITAR, false);
                	}
                	
                }else if (status.equalsIgnoreCase("OffLine")){
                	
                	btnStatus.setVisibility(View.INVISIBLE);
                	
                	if (_ListenerStatusBanner != null ) {
                		_ListenerStatusBanner.onSetTextViewBanner("  Usted Esta Desconectado", StatusBanner.Offline);
                	}
                	
                	if(_StatusServicio != StatusServicio.EN_SOLICITAR){
                		_MapaController.clear();
                		_MapaController.setNullLayers();
                		setViewServicio(StatusServicio.EN_SOLICITAR, false);
                	}
                	
                	// After 10 s the close listener is notified from the timer thread. The timer
                	// cancels itself first, and the null check on tmrClose means only one close is
                	// ever pending.
                	if(tmrClose== null){
                		tmrClose = new Timer();
                        TimerTask tskClose = new TimerTask() {
                            @Override
                            public void run() {
                                // Timer threads have no Looper, so one is prepared before the
                                // listener runs.
                                Looper.prepare();
                                this.cancel();
                                tmrClose.cancel();
                                tmrClose.purge();
                                
                                if (_IListenerClick != null){
                                	_IListenerClick.OnClickResult();
                                }
                            }
                        };
                        tmrClose.schedule(tskClose, 10000);
                	}

                }else if (status.equalsIgnoreCase("4")) {
                    
                	// The status button only comes back when the last balance check passed.
                	if (_bValidacionSaldo){
                		btnStatus.setVisibility(View.VISIBLE);
                	}else {
                		btnStatus.setVisibility(View.INVISIBLE);
        			}
                	
                	if (_ListenerStatusBanner != null ) {
                		_ListenerStatusBanner.onSetTextViewBanner("  Usted Esta Ocupado", StatusBanner.Sin_Servicio_Ocupado);
                	}
                	
                    if(_StatusServicio != StatusServicio.EN_SOLICITAR){
                        _MapaController.clear();
                        _MapaController.setNullLayers();
                        setViewServicio(StatusServicio.EN_SOLICITAR, false);
                    }
                    // Sound is off, so the change happens without playing the busy tone.
                    setStatusTaxi(StatusTaxista.OCUPADO, false);
                    
                    
                }else if (status.equalsIgnoreCase("1")) {
                	
                	if (_bValidacionSaldo){
                		btnStatus.setVisibility(View.VISIBLE);
                	}else {
        				btnStatus.setVisibility(View.INVISIBLE);
        			}
                	
                	// The base's Message text is added after the free banner text.
                	String msgBase = "  Usted Esta Libre" + message;
                	
                	if (_ListenerStatusBanner != null ) {
                		_ListenerStatusBanner.onSetTextViewBanner(msgBase,StatusBanner.Sin_Servicio_Libre);
                	}
                	
                    setViewServicio(StatusServicio.EN_SOLICITAR, false);
                    setStatusTaxi(StatusTaxista.LIBRE, false);
                    
                }else {
                	// Unknown statuses only redraw the present state. The status button and banner
                	// stay as they were.
                	setViewServicio(_StatusServicio, false);
                }
                
            }
        }
    };
    
    /**
     * Passes each trip message sent to this screen to showDialogNotificacion with sound on.
     */
    private BroadcastReceiver listenerMSGBroadcast = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String sData = intent.getStringExtra("sListenerMSG");
            showDialogNotificacion(sData, true);
        }
    };
    
    /**
     * Builds the view, the map controller and every click handler. The request button leads to
     * confirmarServicio, board and cancel call the server and emit codes to the other side, and
     * "Llegue" ends the trip and opens the rating dialog.
     */
    @Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_tracking, container, false);
        
        _Activity = getActivity();
        
        
        _Util = new Util(_Activity);
        _UtileriasPreferences = new UtileriasPreferences(_Activity);
        _Usuario = _UtileriasPreferences.ObtieneUsuarioLogin();
        
        // loadPreference must run before the MapaController is created, because the controller
        // receives _TipoUsuario.
        if (_TipoUsuario  == TipoUsuario.None) {
            loadPreference();
        }
        
        _MapaController = new MapaController(_Activity, _TipoUsuario);
        _MapaController.setComponentes((MapView) rootView.findViewById(R.id.maptrakin));
        // The map reports taps on the SOS marker, on a taxi and on the passenger, plus the
        // passenger data once it has loaded. Each maps to a dialog here, or to a cache for the
        // info button.
        _MapaController.setIListenerMapa(new IListenerMapa() {
			
			@Override
			public void onCancelarSOS() {
				showDialogCancelaSOS();
			}
			
			@Override
			public void onSelectTaxi(int p_IdTaxista, int p_Distancia, StatusInfoTaxista p_StatusInfoTaxista) {
				showDialogTaxista(p_IdTaxista, p_Distancia, p_StatusInfoTaxista);
			}
			
			@Override
			public void onSelectPasajero(String p_Properties, TipoDestino p_TipoDestino) {
				showDialogPasajero(p_Properties, p_TipoDestino);
			}
			
			@Override
			public void onPasajeroLoaded(String p_Properties) {
				_PasajeroInfo = p_Properties;
			}
		});
        
        // The map starts without layers, and loadStatusServicio draws the real state later.
        _MapaController.clear();
        _MapaController.setNullLayers();
        
        this.btnSolicitar = (ImageButton) rootView.findViewById(R.id.ImageButton1);
        this.btnAbordar = (ImageButton) rootView.findViewById(R.id.ImageButton2);
        this.btnCancelar = (ImageButton) rootView.findViewById(R.id.ImageButton3);
        this.btnLlegue = (ImageButton) rootView.findViewById(R.id.ImageButton4);
        this.btnStatus = (ImageButton) rootView.findViewById(R.id.ImageButton5);
        this.btnInfo = (ImageButton) rootView.findViewById(R.id.ImageButton6); 
        
        this.btnZoomIn = (ImageButton) rootView.findViewById(R.id.ImageButton7);
        this.btnZoomOut = (ImageButton) rootView.findViewById(R.id.ImageButton8);
        
        mLinearLayoutTaximetro = (LinearLayout) rootView.findViewById(R.id.layout_taximetro);
        lblCostoTotal= (TextView) rootView.findViewById(R.id.lblCostoTotal);
        
        // The fare panel stays hidden until getConsultarTaximetro or getTarifaSugeridaTaximetro
        // finds that the taximeter applies.
        mLinearLayoutTaximetro.setClickable(true);
        mLinearLayoutTaximetro.setVisibility(View.GONE);
        
        // Tapping the panel hides it, opens DialogTaximetro with the current values and shows the
        // panel again once the dialog reports a result.
        mLinearLayoutTaximetro.setOnClickListener(new View.OnClickListener() {
            FragmentTransaction fragmentTransaction;
            @Override
            public void onClick(View v) {
                fragmentTransaction = getFragmentManager().beginTransaction();
                mLinearLayoutTaximetro.setVisibility(View.GONE);
                
                // With no taximeter loaded yet, the dialog opens with zero cost, distance, time
                // and flag-drop values.
                if(mTaximetro == null){
                	mTaximetro = new Taximetro();
                	mTaximetro.setCostoTotal(0d);
                	mTaximetro.setDistancia(0.0);
                	mTaximetro.setTiempo(0.0);
                	mTaximetro.setBanderazo(0.0);
                	mTaximetro.setIdServicio(0);
                }


                dialogTaximetro = DialogTaximetro.getInstance(mTaximetro.getCostoTotal(), mTaximetro.getDistancia(), mTaximetro.getTiempo(), mTaximetro.getBanderazo());
                dialogTaximetro.setListenerResult(new IListenerDialogResult() {
                    
                    @Override
                    public void onDialogResult(DialogResult p_DialogResult) {
                        mLinearLayoutTaximetro.setVisibility(View.VISIBLE);
                    }
                });
                
                dialogTaximetro.show(fragmentTransaction, "DialogTaximetro");
            }
        });
        
        // Picks the nearest taxi the map knows of. A value of 0 or less means none, and only a
        // toast is shown.
        btnSolicitar.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                int taxistaCercano = _MapaController.getTaxistaCercano();
				existioHorarioNocturno = false;
                if ( taxistaCercano > 0){
                    showDialogReferencia(taxistaCercano);
                }else{
                    Toast.makeText(_Activity, "No hay unidades disponibles", Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        // Board: the taximeter rates are requested first so the fare can start once in service.
        // The server then records the boarding, the other side is told, and the view switches to
        // EN_SERVICIO.
        btnAbordar.setOnClickListener(new View.OnClickListener() {
             
            @Override
            public void onClick(View v) {
            	existioHorarioNocturno = false;
            	getConsultarTaximetro();
            	
                ServiciosController oAbordarServicio = new ServiciosController(_Activity,UrlServicios.ACTUALIZA_FECHA_ABORDO, RequestMethod.POST);
                oAbordarServicio.setProgressDialogVisible(true);
                oAbordarServicio.setListenerResult(new IListenerResult() {
                    
                    @Override
                    public void onProcessFinish(String result) {
                         // A passenger emits 1032, which a waiting driver handles. A driver emits
                         // 1034, which a waiting passenger handles.
                         emitMSG(_TipoUsuario  == TipoUsuario.Pasajero ? 1032 : 1034);
                         _MapaController.clear();
                         _MapaController.setNullLayers();
                         setViewServicio(StatusServicio.EN_SERVICIO, false);
                    }
                });
                
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("_id", String.valueOf(_nIdServicio)));
                oAbordarServicio.execute(params);
            }
        });
        
        // Cancel: the server records it and the other side gets 1031 from a passenger or 1033 from
        // a driver.
        btnCancelar.setOnClickListener(new View.OnClickListener() {
             
            @Override
            public void onClick(View v) {
            	existioHorarioNocturno = false;
            	ServiciosController oCancelaServicio = new ServiciosController(_Activity,UrlServicios.ACTUALIZA_FECHA_CANCELACION, RequestMethod.POST);
                oCancelaServicio.setProgressDialogVisible(true);
                oCancelaServicio.setListenerResult(new IListenerResult() {
                    
                    @Override
                    public void onProcessFinish(String result) {
                         emitMSG(_TipoUsuario == TipoUsuario.Pasajero ? 1031 : 1033);
                         
                         // A driver goes through descuentaSaldoTaxista(true), whose reply toggles
                         // the status and resets the view with the balance check. A passenger
                         // resets here and rechecks the block.
                         if (_TipoUsuario == TipoUsuario.Taxista){
                        	 descuentaSaldoTaxista(true);
                         }else{
                        	 _MapaController.clear();
                             _MapaController.setNullLayers();
                             setViewServicio(StatusServicio.EN_SOLICITAR, true);
                         }
                    }
                });
                
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("_id", String.valueOf(_nIdServicio)));
                params.add(new BasicNameValuePair("IMEI", _IMEI));
                
                oCancelaServicio.execute(params);
            }
        });
        
        // Ends the trip. The panel hides, the server records the end, the other side gets 1060,
        // and calificarTaxista either opens the dialog or asks for the final route fare first.
        btnLlegue.setOnClickListener(new View.OnClickListener() {
             
            @Override
            public void onClick(View v) {
            	existioHorarioNocturno = false;
            	mLinearLayoutTaximetro.setVisibility(View.GONE);
                
            	ServiciosController oTerminarServicio = new ServiciosController(_Activity,UrlServicios.ACTUALIZA_FECHA_TERMINO, RequestMethod.POST);
                oTerminarServicio.setProgressDialogVisible(true);
                oTerminarServicio.setListenerResult(new IListenerResult() {
                    
                    @Override
                    public void onProcessFinish(String result) {
                         emitMSG(1060);
                         calificarTaxista();
                    }
                });
                
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("_id", String.valueOf(_nIdServicio)));
                params.add(new BasicNameValuePair("IMEI", _IMEI));
                oTerminarServicio.execute(params);
            }
        });
        
        // Toggles free/busy on the server with a progress dialog and keeps the map as it is.
        btnStatus.setOnClickListener(new View.OnClickListener() {
             
            @Override
            public void onClick(View v) {
            	changeStatusTaxi(true, false);
            }
        });
        
        // A driver sees the cached passenger data and a passenger sees the assigned driver,
        // fetched again by id. Other user types do nothing.
        btnInfo.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	if (_MapaController != null){
            		switch (_TipoUsuario ) {
    				case Taxista:
    					showDialogPasajero(_PasajeroInfo,_TipoDestino);
    					break;
    				case Pasajero:
    					showDialogTaxista(_nIdDestino, 0, StatusInfoTaxista.POR_ABORDAR);
    					break;
    				default:
    					break;
    				}
            	}
            }
        });
        
        btnZoomIn.setOnClickListener(new View.OnClickListener() {
             
            @Override
            public void onClick(View v) {
            	_MapaController.ZoomIn();
            }
        });
        
        btnZoomOut.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	_MapaController.ZoomOut();
            }
        });
        
        return rootView;
	}
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	loadServices();
        
        LocalBroadcastManager.getInstance(_Activity).registerReceiver(listenerMSGBroadcast, 
                new IntentFilter("TrackingFragment-listenerMSG")
        );
    
        LocalBroadcastManager.getInstance(_Activity).registerReceiver(setPosicionBroadcast, 
                new IntentFilter("TrackingFragment-setPosicion")
        );
    
        LocalBroadcastManager.getInstance(_Activity).registerReceiver(validaProviderPositionBroadcast, 
                new IntentFilter("TrackingFragment-validaProviderPosition")
        );

        LocalBroadcastManager.getInstance(_Activity).registerReceiver(listenerTaxiEnBase, 
                new IntentFilter("TrackingFragment-TaxiEnBase")
        );
        
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(actualizaTarifaServicio, 
                new IntentFilter("TrackingFragment-actualizaTarifaServicio")
        );
        
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(calificarTaxistaBroadcast, 
                new IntentFilter("TrackingFragment-calificarTaxista")
        );
    }
    
    /**
     * Unregisters the same six receivers onResume registered. Both lists have to change together,
     * or a receiver would be registered twice or left behind.
     */
    @Override
    public void onPause() {
      super.onPause();
      LocalBroadcastManager.getInstance(_Activity).unregisterReceiver(listenerMSGBroadcast);
      LocalBroadcastManager.getInstance(_Activity).unregisterReceiver(setPosicionBroadcast);
      LocalBroadcastManager.getInstance(_Activity).unregisterReceiver(validaProviderPositionBroadcast);
      LocalBroadcastManager.getInstance(_Activity).unregisterReceiver(listenerTaxiEnBase);
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(actualizaTarifaServicio);
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(calificarTaxistaBroadcast);
    }
    
    public GeoPoint getPosicionMapa(){
    	return _MapaController.getMiPosicion();
    }
    
    /**
     * Takes effect now, and setViewServicio restores it whenever the view returns to requesting.
     */
    public void setMapaFijo(boolean p_Fixed){
    	_bMapaFijo = p_Fixed;
    	_MapaController.setFijo(_bMapaFijo);
    }
    
    /**
     * Records the balance result. The status button only changes while requesting, because the
     * other states hide it anyway.
     */
    public void setStatusSaldoTaxista(boolean p_Status){
    	_bValidacionSaldo = p_Status;
    
    	if (_StatusServicio == StatusServicio.EN_SOLICITAR){
    		if (_bValidacionSaldo){
        		btnStatus.setVisibility(View.VISIBLE);
        	}else {
        		btnStatus.setVisibility(View.INVISIBLE);
			}
    	}
    }
    
	public void setListenerStatusBanner(IListenerStatusBanner p_IListenerStatusBanner){
		_ListenerStatusBanner = p_IListenerStatusBanner;
	}
	
	public void setListenerClick(IListenerClick p_IListenerClick){
		_IListenerClick = p_IListenerClick;
	}
	
	private void loadServices(){
        // Started through the application context on every resume.
        _Activity.getApplicationContext().startService(new Intent(_Activity.getApplicationContext(), PositionService.class));    
    }
    
	
	/**
	 * Reads the IMEI and the logged-in user from preferences. The user's name is later sent as
	 * CampoClave when a service is created.
	 */
	private void loadPreference(){
        UtileriasPreferences utileriasPreferences = new UtileriasPreferences(_Activity);
        
        _IMEI = utileriasPreferences.ObtienePreferenceStringByKey("IMEI","");
        Usuario usuario = utileriasPreferences.ObtieneUsuarioLogin();
        
        _NombreUsuario = usuario.getUsuario(); 
        _TipoUsuario = usuario.getTipoUsuario(); 
    }
	
	/**
	 * Central state switch. It saves the state, updates _StatusServicio and sets buttons, banner
	 * and map for that state. p_ValidaOperaciones true asks the server for the passenger block or
	 * the driver balance, and false uses the cached flags. The SOS marker is redrawn at the end in
	 * every state.
	 */
	private void setViewServicio(StatusServicio p_StatusServicio, boolean p_ValidaOperaciones){
		
		// The state is saved before anything is drawn, so later starts read the new state.
		_UtileriasPreferences.GuardarPreferencia("StatusServicio", p_StatusServicio.toString());
		_StatusServicio = p_StatusServicio ;
		
		switch (p_StatusServicio) {
        // Requesting clears the trip: the position service gets destination 0,0, the near and
        // arrived flags reset, and the cached passenger data is dropped.
        case EN_SOLICITAR:
        	mLinearLayoutTaximetro.setVisibility(View.GONE);
        	existioHorarioNocturno = false;
        	SetDestino(0.0,0.0);
        	_bUnidadCerca = false;
        	_bUnidadEnUbica = false;
        	_PasajeroInfo = "";
        	
        	_MapaController.setFijo(_bMapaFijo);
        	
            if (_TipoUsuario == TipoUsuario.Pasajero){
            	
            	if (_ListenerStatusBanner != null ) {
            		_ListenerStatusBanner.onSetTextViewBanner("", StatusBanner.Sin_Servicio);
            	}
            	
            	btnStatus.setVisibility(View.INVISIBLE);
            	
            	// With checks on, the request button is set only once the block reply arrives.
            	// Until then it keeps its previous visibility.
            	if (p_ValidaOperaciones){
            		validaBloqueoPasajero(new IListenerResult() {
	                    @Override
	                    public void onProcessFinish(String p_Response) {
	                    	showDialogBloqueoPasajero(p_Response);
	                    }
                	 });
            	}else{
            		if (_bValidacionBloqueo){
            			btnSolicitar.setVisibility(View.VISIBLE);
            		}else{
            			btnSolicitar.setVisibility(View.INVISIBLE);
            		}
            	}
                
                // Passengers see nearby taxis while requesting.
                _MapaController.dibujaTaxisCercanos();
                
            }else{
            	btnSolicitar.setVisibility(View.INVISIBLE);
            	
            	// Drivers never see the request button. The balance reply can show a warning and
            	// log the driver off.
            	if (p_ValidaOperaciones){
            		validaSaldoTaxista(new IListenerResult() {
                        @Override
                        public void onProcessFinish(String p_Response) {
                        	try {
                				JSONObject saldoTaxista = new JSONObject(p_Response);
                				// The reply needs Balance and TipoCobro. TipoCobro is used as an
                				// ordinal into the enum, for example 0 is the first value.
                				final int saldo = saldoTaxista.getInt("Balance");
                				final TipoCobro tipoCobro = TipoCobro.values()[saldoTaxista.getInt("TipoCobro")];
                				
                				showDialogSaldoTaxista(saldo, tipoCobro);
                				
                			} catch (JSONException e) {
                				e.printStackTrace();
                			}
                        }
                    });
            	}
            	
            }
            
            btnCancelar.setVisibility(View.INVISIBLE);
            btnAbordar.setVisibility(View.INVISIBLE);
            btnLlegue.setVisibility(View.INVISIBLE);
            btnInfo.setVisibility(View.INVISIBLE);
            
            _MapaController.dibujaMiPosicion(R.drawable.my_position,p_StatusServicio);
            _MapaController.setCenter();
            
            
            break;
        // Waiting for pickup: cancel and info are shown. Board appears only once the driver is
        // near, whether from position checks, the server status or the 1041/1042 codes.
        case EN_ESPERA:
        	
        	mLinearLayoutTaximetro.setVisibility(View.GONE);
        	existioHorarioNocturno = false;
        	
        	// The map is always unfixed while waiting, whatever the user chose.
        	_MapaController.setFijo(false);
        	
        	btnSolicitar.setVisibility(View.INVISIBLE);
            btnLlegue.setVisibility(View.INVISIBLE);
            btnStatus.setVisibility(View.INVISIBLE);
            btnInfo.setVisibility(View.VISIBLE);
            
            btnCancelar.setVisibility(View.VISIBLE);
            
            if (_bUnidadCerca){
                btnAbordar.setVisibility(View.VISIBLE);
            }else{
                btnAbordar.setVisibility(View.INVISIBLE);
            }
            
            if (_TipoUsuario == TipoUsuario.Pasajero){
            	
            	if (_ListenerStatusBanner != null ) {
            		_ListenerStatusBanner.onSetTextViewBanner("", StatusBanner.Buscando_Pasajero);
            	}
            	
                // The passenger's route request passes 0 and its own IMEI. The driver's passes the
                // passenger id and "0".
                _MapaController.dibujaRutaPropuesta(_nIdServicio, 0, _IMEI);
                _MapaController.dibujaServicioTaxiEspera(_nIdServicio);
                // The passenger ignores the reply. The driver uses it to point the position
                // service at the pickup point.
                _MapaController.dibujaPosicionPasajero(_nIdServicio,new IListenerResult() {
                    @Override
                    public void onProcessFinish(String p_Response) {
    
                    }
                },_TipoDestino); 
                
                
            }else{
            	if (_ListenerStatusBanner != null ) {
            		_ListenerStatusBanner.onSetTextViewBanner("  Buscando al Pasajero", StatusBanner.Buscando_Pasajero);
            	}
                _MapaController.dibujaRutaPropuesta(_nIdServicio, _nIdDestino, "0");
                _MapaController.dibujaServicioTaxiEspera(_nIdServicio);
                _MapaController.dibujaPosicionPasajero(_nIdServicio,new IListenerResult() {
                    @Override
                    public void onProcessFinish(String p_Response) {
                        try {
                            // The reply is read as an array with longitude first. For example,
                            // [-99.1, 19.4] sets destination latitude 19.4 and longitude -99.1. A
                            // parse failure leaves the destination as it was.
                            JSONArray cordinates = new JSONArray(p_Response);
                            SetDestino(cordinates.getDouble(1), cordinates.getDouble(0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },_TipoDestino);
                
                _MapaController.dibujaMiPosicion(R.drawable.my_position,p_StatusServicio);
                _MapaController.setCenter();
            }
            
            break;
        // In service, only the "Llegue" button is shown. The destination is cleared so no more
        // near or arrived distances are produced.
        case EN_SERVICIO:
        	SetDestino(0.0,0.0);
        	_bUnidadCerca = false;
        	_bUnidadEnUbica = false;
        	_PasajeroInfo = "";
        	
        	_MapaController.setFijo(false);
        	
            btnSolicitar.setVisibility(View.INVISIBLE);
            btnCancelar.setVisibility(View.INVISIBLE);
            btnAbordar.setVisibility(View.INVISIBLE);
            btnLlegue.setVisibility(View.VISIBLE);
            btnStatus.setVisibility(View.INVISIBLE);
            btnInfo.setVisibility(View.INVISIBLE);
            
            
            
            _MapaController.dibujaServicioTaxiAbordo(_nIdServicio);
            
            if (_TipoUsuario == TipoUsuario.Taxista){
                _MapaController.dibujaMiPosicion(R.drawable.servicio_position,p_StatusServicio);
                _MapaController.setCenter();
            }
            
            if (_ListenerStatusBanner != null ) {
            	_ListenerStatusBanner.onSetTextViewBanner(" En Servicio", StatusBanner.Con_Pasajero_Abordo);
        	}
            
            break;

        default:
            break;
        }
		
		// An accepted SOS alert stays on the map through every state change until
		// showDialogCancelaSOS clears it.
		if (_bEnSOS){
	    	_MapaController.dibujaPosicionSOS(_nIdSOS,true);
	    } 
	}
	
	/**
	 * A SERVICIOS balance warns at 5 or less; other charge types warn at 1 or less. A balance of 0
	 * or less also clears _bValidacionSaldo and logs the driver off. Example: 3 SERVICIOS shows
	 * only the warning, 0 shows it and logs off, and 2 of another type shows nothing. The status
	 * button follows _bValidacionSaldo.
	 */
	private void showDialogSaldoTaxista(int p_Saldo, TipoCobro p_TipoCobro){
		
		// The two charge types use different warning thresholds. The exact limits are listed in
		// the method comment.
		boolean showDialog;
		if (p_TipoCobro == TipoCobro.SERVICIOS) {
			if (p_Saldo <= 5){
				showDialog = true;
			} else {
				showDialog = false;
			}
		} else {
			if (p_Saldo <= 1){
				showDialog = true;
			} else {
				showDialog = false;
			}
		}
		
		boolean sinSaldo;
		if (p_Saldo <= 0){
			sinSaldo = true;
		} else {
			sinSaldo = false;
		}
		
		// The flag is reset on every check, so a balance that has been topped up turns the status
		// button back on.
		_bValidacionSaldo = true;
		if (showDialog){
			String mensaje = " Su saldo es de: "+ p_Saldo + " " + p_TipoCobro.toString() + ", \n pase a la central a recargar";
			
			if (sinSaldo){
				_bValidacionSaldo = false;
			}
			final AlertCustoms alertValidaSaldo = new AlertCustoms(_Activity);
			alertValidaSaldo.setMensaje(mensaje);
			alertValidaSaldo.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
			alertValidaSaldo.show();
			_Util.playSound(Sonidos.CUSTOM);
		}
		
		if (!_bValidacionSaldo){
			logoffTaxista();
		}
		// The flag is applied to the button whether or not a warning was shown.
		setStatusSaldoTaxista(_bValidacionSaldo);
	}
	
	/**
	 * Shows the block notice when the server reports the account inactive with minutes left, and
	 * sets _bValidacionBloqueo and the request button to match.
	 */
	@SuppressLint("DefaultLocale")
	private void showDialogBloqueoPasajero(String p_Object){
		try{
			JSONObject bloqueo = new JSONObject(p_Object);
			boolean activo;
			
			// Activo 1 means no block. Any other value counts as inactive.
			if (bloqueo.getInt("Activo") ==1){
				activo = true;
			}else{
				activo = false;
			}
			
			// Rounds the minutes through a padded string. For example, 134.6 formats to "135"
			// followed by spaces, and parseDouble trims that to 135.0.
			double minutos =   Double.parseDouble(String.format("%-12.0f",  bloqueo.getDouble("Minutos")));
			boolean showDialog =false;
			if ( !activo && minutos > 0){
				showDialog = true;
			}
			
			if (showDialog){
				
				String tiempo = "";
				// Example: 45 gives "45 min.", and 135 gives 2 hrs and 15 min.
				int min = (int) minutos;
				if ( min < 60){
					tiempo = min + " min.";
				}else{
					int hrs = min/60;
					min = min%60;
					tiempo = hrs + " hrs, " + min + " min.";
				}
				final AlertCustoms alertValidaSaldo = new AlertCustoms(_Activity);
				alertValidaSaldo.setMensaje("Su cuenta ha sido bloqueda por exceso de cancelaciones.\n"+ 
											"\nSer\ufffd restaurada en " + tiempo);
				alertValidaSaldo.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
				alertValidaSaldo.show();
				_Util.playSound(Sonidos.CUSTOM);
			}
			
			// A notice means blocked. No notice, for example when active or with 0 minutes, means
			// requests are allowed again.
			_bValidacionBloqueo = !showDialog;
			
        } catch (JSONException e) {
            e.printStackTrace();
        }
		
		
		// Runs even when the JSON failed, in which case the previous block flag decides.
		if (_bValidacionBloqueo){
			btnSolicitar.setVisibility(View.VISIBLE);
		}else{
			btnSolicitar.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Rebuilds the trip after a start or resume from the server's view of this IMEI. It sets
	 * service id, destination type, other party and state, shows any saved notification, loads the
	 * driver status and draws the view with validation.
	 */
	private void loadStatusServicio(final double p_Latitud, final double p_Longitud, final boolean p_PositionGps, final boolean p_PositionPref){
        ServiciosController validaStatus = new ServiciosController(UrlServicios.VALIDA_STATUS,RequestMethod.POST);
        validaStatus.setListenerResult(new IListenerResult() {
            
            @Override
            public void onProcessFinish(String result) {
                try {
                    JSONObject oJson = new JSONObject(result);
                    // An _id of 0 means no service, so the rest of the reply is not read.
                    if( oJson.getInt("_id") == 0){
                        _nIdServicio = 0;
                        _StatusServicio = StatusServicio.EN_SOLICITAR;
                    }else{
                        _nIdServicio = oJson.getInt("_id");
                        _TipoDestino = TipoDestino.values()[oJson.getInt("Tipo")];
                        
                        // A passenger's other party is the driver and a driver's is the passenger.
                        // emitMSG sends this id as nDestino.
                        if (_TipoUsuario == TipoUsuario.Pasajero){
                        	_nIdDestino = oJson.getInt("idTaxista");
                        }else {
                        	_nIdDestino = oJson.getInt("idPasajero");
						}

                        
                        // Status 0 and 1 both mean waiting, and 0 also counts the unit as near, so
                        // the board button shows. 2 means in service. Any other value keeps the
                        // state from before the call.
                        if(oJson.getInt("Status") == 1 || oJson.getInt("Status") == 0 ){
                        	_StatusServicio = StatusServicio.EN_ESPERA;
                        	if (oJson.getInt("Status") == 0 ){
                        		_bUnidadCerca = true; 
                        	}
                        }else if(oJson.getInt("Status") == 2){
                            _StatusServicio = StatusServicio.EN_SERVICIO;
                        }
                    }
                    // Saved even when unchanged, so preferences match the server.
                    _UtileriasPreferences.GuardarPreferencia("StatusServicio", _StatusServicio.toString());
                    
                    boolean sonido = true;
                    
                    // A notification stored while the app was closed is replayed without sound. A
                    // clear broadcast then goes out, and the driver status load below is muted as
                    // well.
                    String notificationData = _UtileriasPreferences.ObtienePreferenceStringByKey("NotificationData",""); 
                    if (notificationData != ""){
                    	showDialogNotificacion(notificationData, false);
                    	Intent intent = new Intent("SocketIOService-clearNotificacionesBroadcast");
                        LocalBroadcastManager.getInstance(_Activity).sendBroadcast(intent);
                        sonido = false;
                    } 
                    
                    if (_TipoUsuario  == TipoUsuario.Taxista){
                        loadStatusTaxi(sonido);
                    }
                    
                    // The position is set before drawing, so the view draws at the reported point.
                    _MapaController.setMiPosicion(new GeoPoint(p_Latitud, p_Longitud));
                    _MapaController.clear();
		            _MapaController.setNullLayers();
                    
                    //pintar servicio
                    setViewServicio( _StatusServicio, true);
                    
                    // Without a GPS fix the map zooms out to 14. The toast says whether the point
                    // came from saved preferences or could not be found.
                    if(!p_PositionGps){
                		_MapaController.setZoom(14);
                		if (p_PositionPref){
                			Toast.makeText(_Activity, "Se obtuvo la ultima posici\ufffdn registrada, sin embargo no es la correcta", Toast.LENGTH_LONG).show();
                		}else{
                			Toast.makeText(_Activity, "No se pudo obtener la posicion correcta", Toast.LENGTH_LONG).show();
                		}
                	}
                    
                    
                } catch (JSONException e) {
                	e.printStackTrace();
                }
            }
        });
        
        List<NameValuePair> paramsTomarStatus = new ArrayList<NameValuePair>();
        paramsTomarStatus.add(new BasicNameValuePair("IMEI", _IMEI));
        validaStatus.execute(paramsTomarStatus);
    }
	
	/**
	 * Asks the server for this driver's status. The reply "2" means free and any other number
	 * means busy.
	 */
	private void loadStatusTaxi(final boolean p_Sonido){
        ServiciosController obtieneStatusTaxi = new ServiciosController(UrlServicios.OBTIENE_STATUS_TAXISTA,RequestMethod.GET);
        obtieneStatusTaxi.setListenerResult(new IListenerResult() {
            
            @Override
            public void onProcessFinish(String result) {
                
                if(Integer.valueOf(result) == 2){
                    setStatusTaxi(StatusTaxista.LIBRE,p_Sonido);
                }else{
                    setStatusTaxi(StatusTaxista.OCUPADO,p_Sonido);
                }
            }
        });
        // This GET receives the IMEI string rather than name/value pairs.
        obtieneStatusTaxi.execute(_IMEI);        
    }
	
	/**
	 * Stores the driver status, updates the button image, plays its sound only while requesting,
	 * and saves the status under StatusTaxista.
	 */
	private void setStatusTaxi(StatusTaxista p_StatusTaxista, boolean p_Sonido){
        _StatusTaxista = p_StatusTaxista;
        // The image is the opposite of the status: LIBRE shows btnocupado and OCUPADO shows
        // btnlibre.
        if(_StatusTaxista == StatusTaxista.LIBRE){
            btnStatus.setImageResource(R.drawable.btnocupado);
            if (_StatusServicio == StatusServicio.EN_SOLICITAR && p_Sonido)
            	_Util.playSound(Sonidos.LIBRE);
        }else{
            btnStatus.setImageResource(R.drawable.btnlibre);
            if (_StatusServicio == StatusServicio.EN_SOLICITAR && p_Sonido)
            	_Util.playSound(Sonidos.OCUPADO);
        }
        
        _UtileriasPreferences.GuardarPreferencia("StatusTaxista", _StatusTaxista.toString());
    }
	
	/**
	 * Asks for this driver's balance. The caller's listener is only called when the reply has more
	 * than two characters after trimming, so "[]" or "{}" changes nothing.
	 */
	private void validaSaldoTaxista(final IListenerResult p_IListenerResult){
		
		ServiciosController validaSaldo = new ServiciosController(UrlServicios.SALDO_TAXISTA,RequestMethod.POST);
		validaSaldo.setListenerResult(new IListenerResult() {

			@Override
			public void onProcessFinish(String p_Response) {
				 // A null listener also stops the call.
				 if (p_Response != null && p_Response != "[]"  && p_Response.trim().length() > 2 && p_IListenerResult != null ) {
					 p_IListenerResult.onProcessFinish(p_Response);
	             }
			}
		});
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("IMEI", _IMEI));
		
		validaSaldo.execute(params);
		
	}
	
	/**
	 * Asks for this passenger's block status by user id, with the same two-character filter as
	 * validaSaldoTaxista.
	 */
	private void validaBloqueoPasajero(final IListenerResult p_IListenerResult){
		
		ServiciosController validaBloqueo = new ServiciosController(UrlServicios.VALIDA_BLOQUEO_PASAJERO,RequestMethod.POST);
		validaBloqueo.setListenerResult(new IListenerResult() {

			@SuppressLint("DefaultLocale")
			@Override
			public void onProcessFinish(String p_Response) {
				 if (p_Response != null && p_Response != "[]"  && p_Response.trim().length() > 2 && p_IListenerResult != null ) {
					 p_IListenerResult.onProcessFinish(p_Response);
	             }
			}
		});
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Uses the user loaded in onCreateView, not the IMEI.
		params.add(new BasicNameValuePair("_id", String.valueOf(_Usuario.getId())));
		validaBloqueo.execute(params);
		
	}
	
	/**
	 * Posts the IMEI to the balance deduction service without a progress dialog. With
	 * p_CambiarStatusTaxista true, the reply then toggles the status and resets the view.
	 */
	private void descuentaSaldoTaxista( final Boolean p_CambiarStatusTaxista){
		
		ServiciosController descuentaSaldo = new ServiciosController(_Activity,UrlServicios.DESCUENTA_SALDO_TAXISTA,RequestMethod.POST);
		descuentaSaldo.setProgressDialogVisible(false);
		descuentaSaldo.setListenerResult(new IListenerResult() {

			@Override
			public void onProcessFinish(String p_Response) {
				  // false is used when a request first arrives, true after a cancel or a
				  // rejection.
				  if (p_CambiarStatusTaxista){
					  changeStatusTaxi(true, true);
				  }
			}
		});
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("IMEI", _IMEI));
		
		descuentaSaldo.execute(params);
	}
	
	/**
	 * Toggles the driver status on the server. The reply "2" means free. p_LimpiarMapa true also
	 * clears the map and goes back to requesting with a balance check.
	 */
	private void changeStatusTaxi(boolean p_Progress, final boolean p_LimpiarMapa){
        ServiciosController oCambiaStatus = new ServiciosController(_Activity,UrlServicios.CAMBIO_STATUS, RequestMethod.POST);
        oCambiaStatus.setProgressDialogVisible(p_Progress);
        oCambiaStatus.setListenerResult(new IListenerResult() {
             
            @Override
            public void onProcessFinish(String result) {
                
                // Each status change also broadcasts a request to save the current position.
                GuardarPosition();
                if(Integer.valueOf(result) == 2){
                    setStatusTaxi(StatusTaxista.LIBRE, true);
                }else{
                    setStatusTaxi(StatusTaxista.OCUPADO, true);
                }
                
                if (p_LimpiarMapa){
                	_MapaController.clear();
		            _MapaController.setNullLayers();
		            setViewServicio(StatusServicio.EN_SOLICITAR,true);
                }
                
                
            }
        });
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("IMEI", _IMEI));
        oCambiaStatus.execute(params);
    }
    
    /**
     * Passenger side of a trip the driver has accepted. The service is posted with this position,
     * the chosen driver and the typed address. An id above 1 is sent to the driver as 1020 and the
     * passenger starts waiting.
     */
    private void crearServicio(){
    	
    	ServiciosController guardaServicio = new ServiciosController(_Activity,UrlServicios.GUARDAR_SERVICIO,RequestMethod.POST);
        guardaServicio.setProgressDialogVisible(true);
        guardaServicio. setListenerResult(new IListenerResult() {
            
            @Override
            public void onProcessFinish(String result) {
            	
            	// A reply that is not a number means the driver took another service, and a number
            	// of 1 or less means the save failed. Each case gets its own toast.
            	boolean isNumeric = false;
            	try{
            		Integer.parseInt(result);
            		isNumeric = true;
            	}catch(Exception e){}
            	
            	if (isNumeric){
            		if(Integer.parseInt(result) > 1){
                        // The id is stored before emitMSG(1020), so the driver receives the new
                        // service id.
                        _nIdServicio = Integer.parseInt(result);
                        emitMSG(1020);
                        
                        _MapaController.clear();
                        _MapaController.setNullLayers();
                        
                        setViewServicio(StatusServicio.EN_ESPERA, false);
                    }else{
                        Toast.makeText(_Activity, "No se pudo generar el servicio, intentelo de nuevo", Toast.LENGTH_LONG).show();
                    }
            	}else{
            		Toast.makeText(_Activity, "El conductor acepto otro servicio mientras se esperaba su respuesta", Toast.LENGTH_LONG).show();
            	}
                
                
            }
            
            
        });
        
        // Without a known position nothing is posted and the user is asked to retry.
        GeoPoint geoPoint = _MapaController.getMiPosicion();
        if (geoPoint != null) {
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("IMEIPasajero", _IMEI));
	        params.add(new BasicNameValuePair("LatitudOrigenPasajero", String.valueOf(geoPoint.getLatitude())));
	        params.add(new BasicNameValuePair("LongitudOrigenPasajero", String.valueOf(geoPoint.getLongitude())));
	        params.add(new BasicNameValuePair("idTaxista", String.valueOf(_nIdDestino)));
	        // Reference and address come from the confirmation dialog, through confirmarServicio.
	        params.add(new BasicNameValuePair("Referencia", _Referencia));
	        params.add(new BasicNameValuePair("Direccion", _Direccion));
	        params.add(new BasicNameValuePair("CampoClave", _NombreUsuario));
	        
	        guardaServicio.execute(params);
        } else {
        	Toast.makeText(_Activity, "No se pudo obtener el la ubicaci\ufffdn para el servicio, intentelo de nuevo", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Reports that the driver has reached the pickup. The reply is ignored.
     */
    private void setStatusServicioEnElLugar(){
        ServiciosController statusServicio = new ServiciosController(UrlServicios.ACTUALIZA_FECHA_EN_LUGAR, RequestMethod.POST);
        statusServicio.setListenerResult(new IListenerResult() {
             
            @Override
            public void onProcessFinish(String result) {
            }
        });
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("_id", String.valueOf(_nIdServicio)));
        statusServicio.execute(params);
    }
    
    /**
     * Posts Status "0" for this IMEI. Both success and error replies are ignored.
     */
    private void logoffTaxista(){
    	ServiciosController logOff = new ServiciosController(UrlServicios.LOGOFF_APP, RequestMethod.POST);
        logOff.setListenerResult(new IListenerResult() {
             
            @Override
            public void onProcessFinish(String p_Response) {
            }
        });
        
        logOff.setListenerResultMensajeError(new IListenerResultMensajeError() {
            
            @Override
            public void onError(String p_MensajeError) {
            }
        });
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("IMEI", _IMEI));
        params.add(new BasicNameValuePair("Status", "0"));
        logOff.execute(params);
    }
    
	/**
	 * Ending a trip: with a taximeter, the final route is requested, and the dialog comes from
	 * calificarTaxistaBroadcast if that broadcast arrives. Without one, the dialog opens at once
	 * with no fare.
	 */
	private void calificarTaxista() {
		if (mTaximetro != null && mTaximetro.getAplicaTaximetro()){
			
			Log.i("taximetro","Inicia proceso de obtener RUTA_SERVICIO_TERMINADO posteriormente calificarTaxista _nIdServicio" + String.valueOf(mTaximetro.getIdServicio()));
			
			_MapaController.refreshTarifaServicio(mTaximetro.getIdServicio(), true, UrlServicios.RUTA_SERVICIO_TERMINADO);
		}else{
			Log.i("taximetro","No aplica taximetro");
			calificarTaxista("");
		}
		
	}
	
	/**
	 * End-of-trip dialog, which cannot be dismissed by tapping outside. Closing it returns the
	 * view to requesting. The taximeter is reset to zeros and saved, so the next trip does not
	 * start from the old fare.
	 */
	private void calificarTaxista(String tarifaSugerida){
		AlertCustoms dialogCalificar = new AlertCustoms(_Activity);
        dialogCalificar.setCancelable(false);
        dialogCalificar.setCanceledOnTouchOutside(false);
        
        // The passenger is asked whether to rate. Yes opens the driver's info in rated mode, and
        // both answers reset without server checks.
        if(_TipoUsuario == TipoUsuario.Pasajero){
            dialogCalificar.setMensaje("\u00bfDesea calificar al conductor?" + tarifaSugerida);
            dialogCalificar.setTipoAlertCustoms(TipoAlertCustoms.AceptarCancelar);
            dialogCalificar.setTextNegativo("NO");
            dialogCalificar.setTextPositivo("SI");
            dialogCalificar.setListenerResult(new IListenerDialogResult() {
                
                @Override
                public void onDialogResult(DialogResult p_DialogResult) {
                    switch (p_DialogResult) {
                    case Aceptar:
                        showDialogTaxista(_nIdDestino,0, StatusInfoTaxista.ABORDADO);
                        _MapaController.clear();
                    	_MapaController.setNullLayers();
                    	setViewServicio(StatusServicio.EN_SOLICITAR,false);
                        break;
                    case Cancelar:
                        _MapaController.clear();
                        _MapaController.setNullLayers();
                        setViewServicio(StatusServicio.EN_SOLICITAR,false);
                        break;
                    default:
                        break;
                    }
                }
            });
        }else{
            // The driver only acknowledges. The reset then runs the balance check, which may log
            // the driver off.
            dialogCalificar.setTipoAlertCustoms(TipoAlertCustoms.Enterado); 
            dialogCalificar.setMensaje("Servicio terminado" + tarifaSugerida);
            dialogCalificar.setListenerResult(new IListenerDialogResult() {
                
                @Override
                public void onDialogResult(DialogResult p_DialogResult) {
                    _MapaController.clear();
                    _MapaController.setNullLayers();
                    setViewServicio(StatusServicio.EN_SOLICITAR,true);
                }
            });
        }
        
        mTaximetro = new Taximetro();
        mTaximetro.setCostoTotal(0d);
        mTaximetro.setDistancia(0.0);
        mTaximetro.setTiempo(0.0);
        mTaximetro.setBanderazo(0.0);
        mTaximetro.setIdServicio(0);
        
        lblCostoTotal.setText("");
        
        // A fare dialog still on screen would show stale values, so it is dismissed.
        if(dialogTaximetro!=null && !dialogTaximetro.isHidden()){
        	dialogTaximetro.dismiss();
        }
        
        if (_UtileriasPreferences ==  null){
        	_UtileriasPreferences = new UtileriasPreferences(_Activity);
        }
        
        // The zeroed taximeter is saved, so a later null mTaximetro reloads zeros rather than the
        // old trip.
        _UtileriasPreferences.GuardarTaximetro(mTaximetro);
        
        dialogCalificar.show();
        _bUnidadCerca = false;
	}
    
    private void calificarTaxistaRespaldo(){
		String tarifaSugerida = "";
		if (mTaximetro != null && mTaximetro.getAplicaTaximetro() && mTaximetro.getCostoTotal() != null  && mTaximetro.getCostoTotal()>0){
			tarifaSugerida = String.format("%-12.2f", mTaximetro.getCostoTotal() );
			tarifaSugerida = " Tarifa Sugerida $" + tarifaSugerida ;
		}
        
        AlertCustoms dialogCalificar = new AlertCustoms(_Activity);
        dialogCalificar.setCancelable(false);
        dialogCalificar.setCanceledOnTouchOutside(false);
        
        if(_TipoUsuario == TipoUsuario.Pasajero){
            dialogCalificar.setMensaje("\u00bfDesea calificar al conductor?" + tarifaSugerida);
            dialogCalificar.setTipoAlertCustoms(TipoAlertCustoms.AceptarCancelar);
            dialogCalificar.setTextNegativo("NO");
            dialogCalificar.setTextPositivo("SI");
            dialogCalificar.setListenerResult(new IListenerDialogResult() {
                
                @Override
                public void onDialogResult(DialogResult p_DialogResult) {
                    switch (p_DialogResult) {
                    case Aceptar:
                        showDialogTaxista(_nIdDestino,0, StatusInfoTaxista.ABORDADO);
                        _MapaController.clear();
                    	_MapaController.setNullLayers();
                    	setViewServicio(StatusServicio.EN_SOLICITAR,false);
                        break;
                    case Cancelar:
                        _MapaController.clear();
                        _MapaController.setNullLayers();
                        setViewServicio(StatusServicio.EN_SOLICITAR,false);
                        break;
                    default:
                        break;
                    }
                }
            });
        }else{
            dialogCalificar.setTipoAlertCustoms(TipoAlertCustoms.Enterado); 
            dialogCalificar.setMensaje("Servicio terminado" + tarifaSugerida);
            dialogCalificar.setListenerResult(new IListenerDialogResult() {
                
                @Override
                public void onDialogResult(DialogResult p_DialogResult) {
                    _MapaController.clear();
                    _MapaController.setNullLayers();
                    setViewServicio(StatusServicio.EN_SOLICITAR,true);
                }
            });
        }
        
        mTaximetro = null;
        lblCostoTotal.setText("");
        
        if(dialogTaximetro!=null && !dialogTaximetro.isHidden()){
        	dialogTaximetro.dismiss();
        }
        
		if (_UtileriasPreferences ==  null){
			_UtileriasPreferences = new UtileriasPreferences(_Activity);
		}
		
		_UtileriasPreferences.GuardarTaximetro(mTaximetro);
		
        dialogCalificar.show();
        _bUnidadCerca = false;
    }
    
    /**
     * Sends a trip code to the socket service. The payload carries the current other party,
     * destination type, service id and extras, so callers set those fields before calling.
     */
    private void emitMSG(int msg){
        Intent intent = new Intent("SocketIOService-emitMSG");
        intent.putExtra("sMensaje", msg);
        intent.putExtra("nDestino", _nIdDestino);
        intent.putExtra("TipoDest", _TipoDestino.ordinal());
        intent.putExtra("nServicio", _nIdServicio);
        intent.putExtra("Extras", _Extras);
        LocalBroadcastManager.getInstance(_Activity).sendBroadcast(intent);
    }
    
    /**
     * Only broadcasts a request. The position service decides what to save.
     */
    private void GuardarPosition(){
        Intent intent = new Intent("PositionService-GuardarPosition");
        LocalBroadcastManager.getInstance(_Activity).sendBroadcast(intent);
    }
    
    /**
     * Points the position service at a destination. 0,0 is used to clear it.
     */
    private void SetDestino(double fLat, double fLon){
        Intent intent = new Intent("PositionService-SetDestino");
        intent.putExtra("getLatitude", fLat);
        intent.putExtra("getLongitude", fLon);
        LocalBroadcastManager.getInstance(_Activity).sendBroadcast(intent);
    }
    
    /**
     * Fetches a driver by id and opens DialogInfoTaxista with the distance added. From it the
     * passenger can continue to a request, call the driver or send a rating.
     */
    private void showDialogTaxista(int p_IdTaxista, final int p_Distancia, final StatusInfoTaxista p_StatusInfoTaxista){
        
        ServiciosController taxista = new ServiciosController(UrlServicios.TAXISTA_POR_ID,RequestMethod.POST);
        taxista.setProgressDialogVisible(false);
        taxista.setListenerResult(new IListenerResult() {
            
            @Override
            public void onProcessFinish(String result) {
                // Replies of two characters or less, such as "[]", open nothing.
                if (result != null && result != "" && result != "[]"  && result.length() > 2) {
                	JSONObject taxistaSelected = null;
                	try {
                		taxistaSelected = new JSONObject(result);
                		taxistaSelected.put("Distancia", p_Distancia);
                    } catch (JSONException e) {
                        taxistaSelected = null;
                    }
                	
                	if (taxistaSelected != null){
                		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                		
                		// Requests are offered only for a free taxi when the passenger is not
                		// blocked.
                		boolean permiteSolicitar = _bValidacionBloqueo && p_StatusInfoTaxista == StatusInfoTaxista.LIBRE;
                        DialogInfoTaxista infoTaxista = DialogInfoTaxista.getInstance(taxistaSelected.toString(),p_StatusInfoTaxista, permiteSolicitar );
                        infoTaxista.setIListenerServicio(new IListenerInfoTaxistaResult() {
                            
                            @Override
                            public void onContinuar(int p_IdTaxista) {
                            	showDialogReferencia(p_IdTaxista);
                            }
                            
                            @Override
                            public void onLLamar(String p_Telefono) {
                            	if(p_Telefono != null && !p_Telefono.trim().equals("")){
                                    // The phone number is dialled with +52 put in front of it.
                                    _Activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:+52" + p_Telefono)));
                                }else{
                                    Toast.makeText(_Activity, "El conductor no tiene un tel\u00e9fono configurado", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onCalificar(double p_Calificacion, int p_IdTaxista, String p_Observaciones) {
                                enviaCalificacionTaxista(p_Calificacion, p_IdTaxista, p_Observaciones);
                            }
                        });
                        
                        infoTaxista.show(fragmentTransaction, "dialogInfoTaxista");
                	}
                    
                }
            }
        });
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("_id", String.valueOf(p_IdTaxista)));
        taxista.execute(params);
        
    }
    
    /**
     * Opens the passenger info dialog when the data is present. Otherwise it shows a notice that
     * the data has not loaded yet, which happens before onPasajeroLoaded has run or after a state
     * reset.
     */
    private void showDialogPasajero(final String p_Properties, final TipoDestino p_TipoDestino){
        
        if (p_Properties != null && p_Properties != "" && p_Properties != "[]"  && p_Properties.length() > 2) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            DialogInfoPasajero infoPasajero = DialogInfoPasajero.getInstance(p_Properties, p_TipoDestino);
            infoPasajero.setIListenerServicio(new IListenerInfoPasajeroResult() {
                
                @Override
                public void onLLamar(String p_Telefono) {
                	if(p_Telefono != null && !p_Telefono.trim().equals("")){
                        _Activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:+52" + p_Telefono)));
                    }else{
                        Toast.makeText(_Activity, "El pasajero no tiene un tel\ufffdfono configurado", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            
            infoPasajero.show(fragmentTransaction, "dialogInfoPasajero");

        }else{
            final AlertCustoms alertCustoms = new AlertCustoms(_Activity);
            alertCustoms.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
            alertCustoms.setMensaje(" La informaci\u00f3n del pasajero a\u00fan no se cargado, intente nuevamente.");
            alertCustoms.setTitulo("Aviso");
            alertCustoms.show();
        }
        
        
    }
    
    /**
     * Shows the confirmation dialog for a chosen driver. Confirming continues in
     * confirmarServicio.
     */
    public void showDialogReferencia(final int p_IdTaxista){
        
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        DialogConfirmarServicio infoReferencia = DialogConfirmarServicio.getInstance(p_IdTaxista);
        infoReferencia.setIListenerSolicitudServicio(new IListenerSolicitudServicio() {
            
            @Override
            public void onConfirmar(String p_Direccion, String p_Referencia, int p_IdTaxista) {
                confirmarServicio(p_Direccion, p_Referencia, p_IdTaxista);
            }
        });
        
        infoReferencia.show(fragmentTransaction,"promptReferencia");
    }
    
    /**
     * Posts the rating with this IMEI as the evaluator and shows a confirmation on reply. Any
     * exception while building the request is only logged.
     */
    private void enviaCalificacionTaxista(double p_Calificacion, int p_IdTaxista, String p_Observaciones){
    	
    	try {
    		ServiciosController calificarTaxi = new ServiciosController(_Activity,UrlServicios.CALIFICAR_TAXISTA, RequestMethod.POST);
	        calificarTaxi.setProgressDialogVisible(true);
	        calificarTaxi.setListenerResult(new IListenerResult() {
	            
	            @Override
	            public void onProcessFinish(String p_Response) {
	            	AlertCustoms dialogCalificar = new AlertCustoms(_Activity);
	                dialogCalificar.setCancelable(false);
	                dialogCalificar.setCanceledOnTouchOutside(false);
	                dialogCalificar.setMensaje(" Calificaci\ufffdn enviada");
	            	dialogCalificar.setTipoAlertCustoms(TipoAlertCustoms.Enterado); 
	            	dialogCalificar.show();
	            }
	        });
	        
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("idCalificado", String.valueOf(p_IdTaxista)));
	        params.add(new BasicNameValuePair("Raiting", String.valueOf(p_Calificacion)));
	        params.add(new BasicNameValuePair("Comentario", p_Observaciones));
	        params.add(new BasicNameValuePair("IMEIEvaluador", _IMEI));
	        
	        calificarTaxi.execute(params);
    	}catch (Exception e) {
			e.printStackTrace();
		}
        
        
    }
    
    /**
     * Stores the chosen driver, reference and address for crearServicio, then sends request code
     * 1010 to that driver.
     */
    private void confirmarServicio(String p_Direccion, String p_Referencia, int p_IdTaxista){
        _nIdDestino = p_IdTaxista;
        _Referencia = p_Referencia;
        _Direccion = p_Direccion;
        emitMSG(1010);
        _Util.cargando("Solicitando Servicio, Espere 20 seg");
        // If 20 s pass with no 1011 or 1012, the loading dialog closes with a toast. No message is
        // sent and the state does not change.
        startTimerConfirmacion(new IListenerResult() {
            
            @Override
            public void onProcessFinish(String p_Response) {
                _Util.cargandoFin();
                Toast.makeText(_Activity, "No se recibio respuesta del taxista", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    
    /**
     * Asks whether to cancel the SOS alert. Accepting clears the SOS id and flag, so
     * setViewServicio stops redrawing the marker.
     */
    private void showDialogCancelaSOS(){
        final AlertCustoms alertCustoms = new AlertCustoms(_Activity);
        alertCustoms.setTipoAlertCustoms(TipoAlertCustoms.AceptarCancelar);
        alertCustoms.setMensaje("\u00bfDesea cancelar la alerta de S.O.S?");
        alertCustoms.setTitulo("S.O.S");
        alertCustoms.setListenerResult(new IListenerDialogResult() {
            
            @Override
            public void onDialogResult(DialogResult p_DialogResult) {
                switch(p_DialogResult){
                case Aceptar:
                    _nIdSOS = 0;
                    _bEnSOS = false;
                    _MapaController.CancelaSOS();
                    break;
                default:
                    break;
                
                }
            }
        });
        alertCustoms.show();
    }
    
    /**
     * Fires once after 20000 ms, matching the 20 seconds in the loading text. Each call makes a
     * new Timer and thread, so Looper.prepare runs once per thread. The listener runs on the UI
     * thread.
     */
    private void startTimerConfirmacion(final IListenerResult p_ListenerResult){
        tmrConfirmacion = new Timer();
        tskConfirmacion = new TimerTask() {
            @Override
            public void run() {
                Looper.prepare();
                this.cancel();
                tmrConfirmacion.cancel();
                tmrConfirmacion.purge();
                if (p_ListenerResult != null){
                	_Activity.runOnUiThread(new Runnable() {
                		@Override
                		public void run() {
                			p_ListenerResult.onProcessFinish("");
                		}
                	});
                }
            }
        };
        tmrConfirmacion.schedule(tskConfirmacion, 20000);
    }
    
    /**
     * Cancels the confirmation timer and task if any exist, so it can be called when none was
     * started. The listener runs right away on the caller's thread.
     */
    private void stopTimerConfirmacion(final IListenerResult p_ListenerResult){
        if (tskConfirmacion != null){
        	tskConfirmacion.cancel();
	    }
	    
	    if(tmrConfirmacion != null){
	    	tmrConfirmacion.cancel();
	    	tmrConfirmacion.purge();
	    }
	    
	    if (p_ListenerResult != null){
        	p_ListenerResult.onProcessFinish("");
        }
    }
    
    /**
     * Acts on one notification JSON. TipoOri overwrites the destination type for every message,
     * and idOri and _IdServicio are read for all codes except 1000, 2000 and a 1010 outside
     * EN_SOLICITAR. The action depends on the current service state, then the user type, then
     * msg. Codes not listed for that combination change nothing else. p_Sonido false mutes the
     * sound but still shows the dialog.
     */
    private void showDialogNotificacion(String p_Data, boolean p_Sonido){
        try {
            JSONObject data = new JSONObject(p_Data);
            // TipoOri is used as an ordinal into the enum. A missing key throws, and the outer
            // catch then drops the whole notification.
            _TipoDestino = TipoDestino.values()[data.getInt("TipoOri")];
            
            try {
				if (!data.isNull("extras")){
					_Extras = data.getString("extras");
				}
            } catch (JSONException e1) {
            	_Extras = "";
			}
            
            
            String sMsgDialog = "";
            String sMsgBtnPos = "";
            String sMsgBtnNeg = "";
            String sMsgBtnNeu = "";
            Sonidos notificacion = Sonidos.NONE;
            // One timer per notification. It is used only by the 15 s auto-reject of a 1010
            // request, and the dialog buttons cancel it.
            final Timer timer = new Timer();
            int idNoti = 0;
            
            try {
	            if (!data.isNull("idMsg")){
	                idNoti = data.getInt("idMsg");
	            }
            } catch (JSONException e1) {}
            
            final AlertCustoms alertDialog = new AlertCustoms(_Activity);
            alertDialog.setTitulo("Alerta");
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            // idMsg is optional and defaults to 0.
            alertDialog.setIdNotificacion(idNoti);
            
            try {
                int tipoMsg = data.getInt("msg");
                
                // A request from another passenger during a service leaves the current party alone.
                if (tipoMsg != 2000 && tipoMsg != 1000 && (tipoMsg != 1010 || _StatusServicio == StatusServicio.EN_SOLICITAR)){
                	_nIdServicio = data.getInt("_IdServicio");
                	_nIdDestino = data.getInt("idOri");
                }
                
                switch (_StatusServicio) {
                case EN_SOLICITAR:
                    
                    if (_TipoUsuario == TipoUsuario.Taxista) {
                        
                        switch(tipoMsg){
                        case 1000:
                            sMsgDialog = data.getString("message");
                            sMsgBtnNeu = "Enterado";
                            notificacion = Sonidos.CUSTOM;
                            alertDialog.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
                            
                            if (!data.getString("subject").equals("")){
                            	alertDialog.setTitulo(data.getString("subject"));
                            }
                            break;
                        // A busy driver ignores requests completely: no dialog and no auto-reject.
                        case 1010:
                    	   if(_StatusTaxista == StatusTaxista.LIBRE){
 							   descuentaSaldoTaxista(false);
                        	   
                               
                               sMsgDialog = "Solicitud de servicio";
                               sMsgBtnPos = "Aceptar";
                               sMsgBtnNeg = "Rechazar";
                               notificacion = Sonidos.SERVICIO;
                               alertDialog.setTipoAlertCustoms(TipoAlertCustoms.AceptarCancelar);
                               alertDialog.setListenerResult(new IListenerDialogResult() {
                                   
                                   @Override
                                   public void onDialogResult(DialogResult p_DialogResult) {
                                       switch (p_DialogResult) {
                                       // Accepting sends 1011 to the passenger and waits 20 s. The
                                       // passenger then creates the service and sends 1020.
                                       case Aceptar:
                                           timer.cancel();
                                           timer.purge();
                                           emitMSG(1011);
                                           _Util.stopSound();
                                           _Util.cargando("En espera de confirmaci\u00f3n, Espere 20 seg");
                                           startTimerConfirmacion(new IListenerResult() {
                                            
                                               @Override
                                               public void onProcessFinish(String p_Response) {
                                                   _Util.cargandoFin();
                                               }
                                           });
                                           break;
                                       // Rejecting sends 1012. descuentaSaldoTaxista(true) then
                                       // toggles the status and resets the view.
                                       case Cancelar:
                                           timer.cancel();
                                           timer.purge();
                                           emitMSG(1012);
                                           _Util.stopSound();
                                           descuentaSaldoTaxista(true);
                                       default:
                                           break;
                                       }
                                   }
                               });
                           }
                           break;
                        // The driver stays in requesting until this code arrives. It clears the
                        // acceptance wait and starts waiting for pickup with the new service id.
                        case 1020: //aceptacion taxi
                            _MapaController.clear();
                            _MapaController.setNullLayers();
                            stopTimerConfirmacion(new IListenerResult() {
                                
                                @Override
                                public void onProcessFinish(String p_Response) {
                                    _Util.cargandoFin();
                                }
                            });
                            setViewServicio(StatusServicio.EN_ESPERA,false);
                            break;
                        // An SOS from another driver opens its sender info. Accepting shows that
                        // SOS on the map in every state until cancelled.
                        case 2000:
                            final int idSOS = data.getInt("sos");
                            sMsgDialog = "";
                            notificacion = Sonidos.SOS;
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            DialogInfoSOS infoSOS = DialogInfoSOS.getInstance(data.getJSONObject("sender").toString());
                            infoSOS.setIListenerDialogResult(new IListenerDialogResult() {
                                
                                @Override
                                public void onDialogResult(DialogResult p_DialogResult) {
                                    switch (p_DialogResult) {
                                    case Aceptar:
                                        _nIdSOS = idSOS;
                                        _bEnSOS = true;
                                        _MapaController.dibujaPosicionSOS(_nIdSOS,true);
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            });
                            infoSOS.show(fragmentTransaction,"dialogInfoSOS");
                        default:
                            break;
                        }
                
                    }else{
                        
                        switch(tipoMsg){
                        // The driver accepted. Closing the notice with Aceptar creates the
                        // service, which sends 1020 back to the driver.
                        case 1011: //acepta taxi
                            stopTimerConfirmacion(new IListenerResult() {
                                
                                @Override
                                public void onProcessFinish(String p_Response) {
                                    _Util.cargandoFin();
                                }
                            });
                            
                            sMsgDialog = "Servicio fue aceptado";
                            sMsgBtnNeu = "Enterado";
                            notificacion = Sonidos.CUSTOM;
                            alertDialog.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
                            alertDialog.setListenerResult(new IListenerDialogResult() {
                                
                                @Override
                                public void onDialogResult(DialogResult p_DialogResult) {
                                    switch (p_DialogResult) {
                                    case Aceptar:
                                        crearServicio();
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            });
                            break;
                        // The driver rejected or timed out. Closing the notice returns the view to
                        // requesting without checks.
                        case 1012: //rechaza taxi
                            stopTimerConfirmacion(new IListenerResult() {
                                
                                @Override
                                public void onProcessFinish(String p_Response) {
                                    _Util.cargandoFin();
                                }
                            });
                            sMsgDialog = "Servicio fue rechazado";
                            sMsgBtnNeu = "Enterado";
                            notificacion = Sonidos.ALERTA;
                            alertDialog.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
                            alertDialog.setListenerResult(new IListenerDialogResult() {
                                
                                @Override
                                public void onDialogResult(DialogResult p_DialogResult) {
                                    switch (p_DialogResult) {
                                    case Aceptar:
                                        _MapaController.clear();
                                        _MapaController.setNullLayers();
                                        setViewServicio(StatusServicio.EN_SOLICITAR,false);
                                        break;

                                    default:
                                        break;
                                    }
                                }
                            });
                            break;
                        default:
                            break;
                        }
                    }
                    
                    break;
                case EN_ESPERA:
                    
                    if (_TipoUsuario == TipoUsuario.Taxista) {
                        switch (tipoMsg) {
                        case 1000:
                            sMsgDialog = data.getString("message");
                            sMsgBtnNeu = "Enterado";
                            notificacion = Sonidos.CUSTOM;
                            alertDialog.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
                            
                            if (!data.getString("subject").equals("")){
                            	alertDialog.setTitulo(data.getString("subject"));
                            }
                            break;
                        // Cancelled by the passenger. After the notice, the driver returns to
                        // requesting with a balance check.
                        case 1031:
                            sMsgDialog = "Servicio fue cancelado por el pasajero";
                            sMsgBtnNeu = "Enterado";
                            notificacion = Sonidos.ALERTA;
                            alertDialog.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
                            alertDialog.setListenerResult(new IListenerDialogResult() {
                                
                                @Override
                                public void onDialogResult(DialogResult p_DialogResult) {
                                    switch (p_DialogResult) {
                                    case Aceptar:
                                        _MapaController.clear();
                                        _MapaController.setNullLayers();
                                        setViewServicio(StatusServicio.EN_SOLICITAR,true);
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            });
                            break;
                        // The passenger reported boarding, so the driver switches to service with
                        // the service id from the message.
                        case 1032: //pasajero abordo
                        	_nIdServicio = data.getInt("_IdServicio");
                        	_MapaController.clear();
                            _MapaController.setNullLayers();
                            setViewServicio(StatusServicio.EN_SERVICIO,false);
                            break;
                        case 2000:
                        	final int idSOS = data.getInt("sos");
                            sMsgDialog = "";
                            notificacion = Sonidos.SOS;
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            DialogInfoSOS infoSOS = DialogInfoSOS.getInstance(data.getJSONObject("sender").toString());
                            infoSOS.setIListenerDialogResult(new IListenerDialogResult() {
                                
                                @Override
                                public void onDialogResult(DialogResult p_DialogResult) {
                                    switch (p_DialogResult) {
                                    case Aceptar:
                                        _nIdSOS = idSOS;
                                        _bEnSOS = true;
                                        _MapaController.dibujaPosicionSOS(_nIdSOS, true);
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            });
                            infoSOS.show(fragmentTransaction,"dialogInfoSOS");
                        default:
                            break;
                        }
                    }else{
                        switch (tipoMsg) {
                        case 1033:
                            sMsgDialog = "Servicio fue cancelado por el conductor";
                            sMsgBtnNeu = "Enterado";
                            notificacion = Sonidos.ALERTA;
                            alertDialog.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
                            alertDialog.setListenerResult(new IListenerDialogResult() {
                                
                                @Override
                                public void onDialogResult(DialogResult p_DialogResult) {
                                    switch (p_DialogResult) {
                                    case Aceptar:
                                        _MapaController.clear();
                                        _MapaController.setNullLayers();
                                        setViewServicio(StatusServicio.EN_SOLICITAR,true);
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            });
                            break;
                            
                        // The driver reported boarding, so the passenger switches to service.
                        case 1034:
                        	_nIdServicio = data.getInt("_IdServicio");
                            _MapaController.clear();
                            _MapaController.setNullLayers();
                            setViewServicio(StatusServicio.EN_SERVICIO,false);
                        break; 
                            
                        // Arrival notice, shown until the passenger has acknowledged one. The near
                        // flag is set at once, the arrived flag only when Aceptar is pressed.
                        case 1041:
                            if(!_bUnidadEnUbica){
                                sMsgDialog = "La unidad a llegado a su ubicaci\u00f3n";
                                sMsgBtnNeu = "Enterado";
                                notificacion = Sonidos.COSMIC;
                                alertDialog.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
                                alertDialog.setListenerResult(new IListenerDialogResult() {
                                    
                                    @Override
                                    public void onDialogResult(DialogResult p_DialogResult) {
                                        switch (p_DialogResult) {
                                        case Aceptar:
                                            _bUnidadEnUbica = true;
                                            break;
                                        default:
                                            break;
                                        }
                                    }
                                });  
                                _bUnidadCerca = true;
                            }
                            break;
                        // Near notice, shown once, and skipped if arrival already set the flag.
                        case 1042:
                            if(!_bUnidadCerca){
                                sMsgDialog = "La unidad se encuentra cerca de usted";
                                sMsgBtnNeu = "Enterado";
                                notificacion = Sonidos.COSMIC;
                                alertDialog.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
                                _bUnidadCerca = true; 
                            }
                            break;
                        default:
                            break;
                        }
                    }
                        
                    break;
                case EN_SERVICIO:
                    if (_TipoUsuario == TipoUsuario.Taxista) {
                        switch (tipoMsg) {
                        case 1000:
                            sMsgDialog = data.getString("message");
                            sMsgBtnNeu = "Enterado";
                            notificacion = Sonidos.CUSTOM;
                            alertDialog.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
                            
                            if (!data.getString("subject").equals("")){
                            	alertDialog.setTitulo(data.getString("subject"));
                            }
                            break;
                        // The other side ended the trip, so this side opens its end-of-trip flow
                        // as well.
                        case 1060:
                        	calificarTaxista();
                        	break;
                        case 2000:
                        	final int idSOS = data.getInt("sos");
                            sMsgDialog = "";
                            notificacion = Sonidos.SOS;
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            DialogInfoSOS infoSOS = DialogInfoSOS.getInstance(data.getJSONObject("sender").toString());
                            infoSOS.setIListenerDialogResult(new IListenerDialogResult() {
                                
                                @Override
                                public void onDialogResult(DialogResult p_DialogResult) {
                                    switch (p_DialogResult) {
                                    case Aceptar:
                                        _nIdSOS = idSOS;
                                        _bEnSOS = true;
                                        _MapaController.dibujaPosicionSOS(_nIdSOS,true);
                                        break;
                                    default:
                                        break;
                                   }
                                }
                           });
                            infoSOS.show(fragmentTransaction,"dialogInfoSOS");
                        default:
                            break;
                        }
                    }else{
                        switch (tipoMsg) {
                        // A driver cancelling during service returns the passenger to requesting
                        // with a block check and no notice.
                        case 1033:
                            _MapaController.clear();
                            _MapaController.setNullLayers();
                            setViewServicio(StatusServicio.EN_SOLICITAR,true);
                            break;
                        case 1060:
                        	calificarTaxista();
                        	break;
                        default:
                            break;
                        }
                    }
                    break;
                // An unknown state clears every output, so nothing is shown or played.
                default:
                    sMsgDialog = "";
                    sMsgBtnPos = "";
                    sMsgBtnNeg = "";
                    sMsgBtnNeu = "";
                    notificacion = Sonidos.NONE;
                    break;
                }
                
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            
            // p_Sonido false mutes replayed notifications. Both branches play the same sound.
            if (notificacion != Sonidos.NONE && p_Sonido ){
                if(notificacion == Sonidos.SOS){
                    _Util.playSound(notificacion);
                }else{
                    _Util.playSound(notificacion);
                }
            }
            
            // Only cases that set a message open the dialog, so codes such as 1020, 1032 or 2000
            // show nothing here.
            if (sMsgDialog != ""){
                alertDialog.setMensaje(sMsgDialog);
                if (sMsgBtnPos != "")
                    alertDialog.setTextPositivo(sMsgBtnPos);
                    
                if (sMsgBtnNeg != "")
                    alertDialog.setTextNegativo(sMsgBtnNeg);
                    
                // A single-button notice puts its text on the positive button and empties the
                // negative one.
                if (sMsgBtnNeu != ""){
                    alertDialog.setTextPositivo(sMsgBtnNeu);
                    alertDialog.setTextNegativo("");
                }
                alertDialog.show();
            }
            
            // Pairs with the 1010 request dialog, which only opens while requesting. If the driver
            // neither accepts nor rejects within 15 s, the dialog closes, 1012 is sent and
            // descuentaSaldoTaxista(true) toggles the status.
            if (_TipoUsuario == TipoUsuario.Taxista && Integer.parseInt(data.getString("msg")) == 1010 && _StatusTaxista == StatusTaxista.LIBRE
                    && _StatusServicio == StatusServicio.EN_SOLICITAR) {
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        this.cancel();
                        timer.cancel();
                        timer.purge();
                        alertDialog.dismiss();
                        emitMSG(1012);
                        _Util.stopSound();
                        descuentaSaldoTaxista(true);
                    }
                };
                timer.schedule(task, 15000);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
	
	 /**
	  * Computes the fare from distance and time, shows it and stores it in mTaximetro. It also
	  * broadcasts the values so an open DialogTaximetro updates. It returns 0 and hides the panel
	  * unless the state is EN_SERVICIO and the taximeter applies.
	  */
	 private double getTarifaSugeridaTaximetro(double distancia,double tiempo){
		 
		 double costoTotal = 0d;
		 
		 // A null taximeter is restored from preferences first.
		 if (mTaximetro == null){
			 mTaximetro = _UtileriasPreferences.ObtieneTaximetro();
		 }
		 
		
		// Missing rates start an asynchronous reload. This call goes on with the current values,
		// so the fare can stay hidden until a later update.
		if(mTaximetro == null || (mTaximetro.getCosto_Ciclo() == null || mTaximetro.getCosto_Ciclo().equals(0))
																	|| mTaximetro.getCosto_Ciclo().equals(0.0)
				||(mTaximetro.getCosto_Ciclo_Tiempo() == null || mTaximetro.getCosto_Ciclo_Tiempo().equals(0)) 
				                                              	|| mTaximetro.getCosto_Ciclo_Tiempo().equals(0.0)){
			getConsultarTaximetro();
		}
		
		 if ( _StatusServicio == StatusServicio.EN_SERVICIO && mTaximetro != null && mTaximetro.getAplicaTaximetro() ){
			 
			 try {
				 
				 // Only whole cycles are charged. Example: 1250 m at 250 m per cycle and cost 2
				 // gives 10, and 185 s at 45 s per cycle and cost 1.5 gives 4 cycles, so 6. With a
				 // flag drop of 8 the total is 24.
				 double costoDistancia =   Math.floor(   Math.floor(distancia) / mTaximetro.getMetros_X_Distancia() ) * mTaximetro.getCosto_Ciclo();
				 double costoTiempo = Math.floor( Math.floor(tiempo)/  mTaximetro.getSegundo_X_Ciclo() ) * mTaximetro.getCosto_Ciclo_Tiempo();
				 
				 Log.i("taximetro","distancia: " + String.valueOf(distancia));
				 Log.i("taximetro","tiempo: " + String.valueOf(tiempo));
				 
				 
				 Log.i("taximetro","costoDistancia: " + String.valueOf(costoDistancia));
				 Log.i("taximetro","costoTiempo: " + String.valueOf(costoTiempo));
				 
				 double costoTiempoDistancia = costoDistancia + costoTiempo;
				 
				 Log.i("taximetro","costoTiempoDistancia: " + String.valueOf(costoTiempoDistancia));
				 Log.i("taximetro","banderazo: " + mTaximetro.getBanderazo());
				 
				 costoTotal = mTaximetro.getBanderazo() + costoTiempoDistancia;
				 
				 Log.i("taximetro","costoTotal banderazo + costoTiempoDistancia: " + String.valueOf(costoTotal));
				 
				 Calendar c = Calendar.getInstance();

				 int hour_current = c.get(Calendar.HOUR_OF_DAY);
				 int minute_current = c.get(Calendar.MINUTE);
				 
				 Log.i("taximetro","hour_current: " + String.valueOf(hour_current));
				 Log.i("taximetro","minute_current: " + String.valueOf(minute_current));
				
				 // A night factor of 0 or less skips the time check.
				 if ( mTaximetro.getFactor_Nocturno() > 0){
					 // Builds HH:MM:SS strings, for example 22:00:00 to 06:00:00, because
					 // isHorarioNocturno accepts only that format.
					 String horaInicio = String.format("%02d",mTaximetro.getHoraInicioNocturno()) + ":" + String.format("%02d", mTaximetro.getMinutoInicioNocturno()) +":00"; 
					 String horaFin = String.format("%02d",mTaximetro.getHoraTerminoNocturno());
					 horaFin = horaFin + ":" +  String.format("%02d", mTaximetro.getMinutoTerminoNocturno()) + ":00"; 
					 String currentTime = String.format("%02d",hour_current) + ":" + String.format("%02d", minute_current) +":00";
					 
					 Log.i("taximetro","horaInicio: " + horaInicio);
					 Log.i("taximetro","horaFin: " + horaFin);
					 Log.i("taximetro","currentTime: " + currentTime);
					 
					 // A bad time string makes isHorarioNocturno throw. The catch below then skips
					 // the rest of the update.
					 if ( isHorarioNocturno(horaInicio, horaFin, currentTime) || existioHorarioNocturno ){
						 // The factor is a percentage. Continuing the example, 20 makes 0.2 and 24
						 // becomes 28.8.
						 double factor =  mTaximetro.getFactor_Nocturno() / 100 ;
						 costoTotal = costoTotal * ( 1+ factor);
						 Log.i("taximetro","factor: " + mTaximetro.getFactor_Nocturno() );
						 Log.i("taximetro","costoTotal con factor nocturno: " + String.valueOf(costoTotal));
						 
						 existioHorarioNocturno = true;
					 }
				 }
				 
				 Log.i("taximetro","tarifaminima: " + mTaximetro.getTarifa_Minima());
				 // The minimum fare wins when it is higher. With a minimum of 35, the 28.8 in the
				 // example becomes 35.
				 if( mTaximetro.getTarifa_Minima() > costoTotal){
					 costoTotal = mTaximetro.getTarifa_Minima();
				 } 
				 
				 
				 Log.i("taximetro","costoTotal final: " + String.valueOf(costoTotal));
				 
				 String tarifaSugerida = String.format("%-12.2f", costoTotal);
				 
				 Log.i("taximetro","costoTotal string.format: " + tarifaSugerida);
				 
				 
				 
				 lblCostoTotal.setText("$"+ tarifaSugerida);
			     
				 mLinearLayoutTaximetro.setVisibility(View.VISIBLE);
	        
				 // Stored so that the end-of-trip dialog and DialogTaximetro read the latest fare.
				 mTaximetro.setCostoTotal(costoTotal);
				 mTaximetro.setTiempo(tiempo);
				 mTaximetro.setDistancia(distancia);
				 mTaximetro.setIdServicio(_nIdServicio);
				
				 
				 Intent intentDialogTaximetro = new Intent("DialogTaximetro-actualizaInfoTaximetro");
					intentDialogTaximetro.putExtra("nDistancia", distancia);
					intentDialogTaximetro.putExtra("nTiempo", tiempo);
					intentDialogTaximetro.putExtra("nBanderazo",mTaximetro.getBanderazo());
					intentDialogTaximetro.putExtra("nCostoTotal",costoTotal);
					LocalBroadcastManager.getInstance(_Activity).sendBroadcast(intentDialogTaximetro);
				 
			 } catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			// Outside service, or without a taximeter, the panel is hidden.
			mLinearLayoutTaximetro.setVisibility(View.GONE);
		}
		 
		return costoTotal;
	 }
	
	/**
	 * Loads the fare rates for the current service id. With AplicaTaximetro 1 it stores every rate
	 * and shows the panel. With any other value it stores a taximeter marked as not applying and
	 * hides the panel.
	 */
	private void getConsultarTaximetro(){
		ServiciosController serviciosControllerTaximetro = new ServiciosController(_Activity,UrlServicios.OBTIENE_INFO_TAXIMETRO, RequestMethod.POST);
		
		
		serviciosControllerTaximetro.setProgressDialogVisible(false);
		serviciosControllerTaximetro.setListenerResult(new IListenerResult() {
            @Override
            public void onProcessFinish(String p_Response) {
            	// Replies of two characters or less, such as "[]", leave the current taximeter
            	// untouched.
            	if (p_Response != null && p_Response != "[]"  && p_Response.trim().length() > 2) {
            		try {
        				JSONObject jsonTaximetro = new JSONObject(p_Response);
        				Log.i("taximetro",p_Response);
        				
        				mTaximetro = new Taximetro();
        				
        				if (_UtileriasPreferences !=  null){
        					_UtileriasPreferences = new UtileriasPreferences(_Activity);
        				}
        				
        				
        				if (jsonTaximetro.getInt("AplicaTaximetro") == 1 ){
        					
        					mTaximetro.setAplicaTaximetro(true);
        					mTaximetro.setHoraInicioNocturno(jsonTaximetro.getInt("HoraInicioNocturno"));
        					mTaximetro.setMinutoInicioNocturno(jsonTaximetro.getInt("MinutoInicioNocturno"));
        					mTaximetro.setHoraTerminoNocturno(jsonTaximetro.getInt("HoraTerminoNocturno"));
        					mTaximetro.setMinutoTerminoNocturno(jsonTaximetro.getInt("MinutoTerminoNocturno"));
        					mTaximetro.setDescripcion(jsonTaximetro.getString("Descripcion"));
        					mTaximetro.setBanderazo(jsonTaximetro.getDouble("Banderazo"));
        					mTaximetro.setCosto_Ciclo(jsonTaximetro.getDouble("Costo_Ciclo"));
        					mTaximetro.setCosto_Ciclo_Tiempo(jsonTaximetro.getDouble("Costo_Ciclo_Tiempo"));
        					mTaximetro.setSegundo_X_Ciclo(jsonTaximetro.getDouble("Segundo_X_Ciclo"));
        					mTaximetro.setMetros_X_Distancia(jsonTaximetro.getDouble("Metros_X_Distancia"));
        					mTaximetro.setTarifa_Minima(jsonTaximetro.getDouble("Tarifa_Minima"));
        					mTaximetro.setFactor_Nocturno(jsonTaximetro.getDouble("Factor_Nocturno"));
        					

        					// The running values start at zero for each loaded rate set. The
        					// flag-drop value comes from the reply.
        					mTaximetro.setCostoTotal(0d);
        					mTaximetro.setDistancia(0.0);
        					mTaximetro.setTiempo(0.0);
        					mTaximetro.setIdServicio(0);
        					
        					_UtileriasPreferences.GuardarTaximetro(mTaximetro);
        					
        					mLinearLayoutTaximetro.setVisibility(View.VISIBLE);
        					
        				}else{
        					mTaximetro.setAplicaTaximetro(false);
        					
        					mTaximetro.setCostoTotal(0d);
        					mTaximetro.setDistancia(0.0);
        					mTaximetro.setTiempo(0.0);
        					mTaximetro.setIdServicio(0);
        					
        					_UtileriasPreferences.GuardarTaximetro(mTaximetro);
        					
        					mLinearLayoutTaximetro.setVisibility(View.GONE);
        				}
        				
        			} catch (JSONException e) {
        				// A missing field leaves mTaximetro as a new, partly filled object and
        				// shows a toast.
        				Toast.makeText(_Activity, "No se pudo obtener la informacion del taximetro.", Toast.LENGTH_LONG).show();
        			}
                }
            }
        });
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("_id", String.valueOf(_nIdServicio)));
        serviciosControllerTaximetro.execute(params);
	}
	
	/**
	 * Returns whether the current time falls in a window that may cross midnight, by moving times
	 * to the next day. Example with 22:00 to 06:00: 23:30 and 03:00 give true, 12:00 gives false.
	 * With 01:00 to 05:00: 03:00 gives true, 10:00 and 00:30 give false.
	 */
	public static boolean isHorarioNocturno(final String argStartTime, final String argEndTime, final String argCurrentTime) throws ParseException {
        /*
         * Time Format HH:MM:SS.
         */
        final String reg = "^([0-1][0-9]|2[0-3]):([0-5][0-9]):([0-5][0-9])$";

        // Inputs that are not HH:MM:SS throw IllegalArgumentException, and parse errors throw
        // ParseException.
        if (!argStartTime.matches(reg) || !argEndTime.matches(reg) || !argCurrentTime.matches(reg))
            throw new IllegalArgumentException("Not a valid time, expecting HH:MM:SS format");

        Date startTime = new SimpleDateFormat("HH:mm:ss").parse(argStartTime);
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(startTime);

        Date currentTime = new SimpleDateFormat("HH:mm:ss").parse(argCurrentTime);
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(currentTime);

        Date endTime = new SimpleDateFormat("HH:mm:ss").parse(argEndTime);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(endTime);

        // A time before the end belongs to the next day, so the window is checked after midnight.
        if (currentTime.compareTo(endTime) < 0) {

            currentCalendar.add(Calendar.DATE, 1);
            currentTime = currentCalendar.getTime();
        }

        // A start before the end also moves to the next day, so a window such as 01:00 to 05:00 is
        // compared against the moved current time.
        if (startTime.compareTo(endTime) < 0) {

            startCalendar.add(Calendar.DATE, 1);
            startTime = startCalendar.getTime();
        }

        // Before the start means outside the window.
        if (currentTime.before(startTime)) {
            return false;
        } else {

            // An end that has already passed moves to the next day, so a window that crosses
            // midnight still covers times after its start.
            if (currentTime.after(endTime)) {
                endCalendar.add(Calendar.DATE, 1);
                endTime = endCalendar.getTime();
            }

            if (currentTime.before(endTime)) {
                return true;
            } else {
                return false;
            }
        }

    }
}
