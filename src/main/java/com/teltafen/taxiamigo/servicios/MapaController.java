package com.teltafen.taxiamigo.servicios;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.teltafen.taxiamigo.R;
import com.teltafen.taxiamigo.app.AppController;
import com.teltafen.taxiamigo.enumeradores.StatusInfoTaxista;
import com.teltafen.taxiamigo.enumeradores.StatusServicio;
import com.teltafen.taxiamigo.enumeradores.TipoDestino;
import com.teltafen.taxiamigo.enumeradores.TipoOverLayMapa;
import com.teltafen.taxiamigo.enumeradores.TipoUsuario;
import com.teltafen.taxiamigo.enumeradores.UrlServicios;
import com.teltafen.taxiamigo.interfaces.IListenerMapa;
import com.teltafen.taxiamigo.interfaces.IListenerResult;
import com.teltafen.taxiamigo.interfaces.IListenerResultMensajeError;
import com.teltafen.taxiamigo.utilerias.Constantes;
import com.teltafen.taxiamigo.utilerias.InfoAplicacion;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Draws and tracks the map layers for one user type and runs the taximeter timer. Each layer field
 * points at the overlay currently on the map, and several draw methods only request data while
 * their field is null.
 */
public class MapaController {

	/**
	 * A GeoPoint that also carries the data read from the server. A tapped overlay item can be
	 * cast back so its id, distance, status or raw properties reach the listener.
	 */
	public class PropGeoPoint extends GeoPoint {

		private static final long serialVersionUID = 1L;

		public PropGeoPoint(double aLatitude, double aLongitude) {
			super(aLatitude, aLongitude);
		}

		private int _Id;

		public void setId(int p_Id) {
			_Id = p_Id;
		}

		public int getId() {
			return _Id;
		}

		private int _Distancia;

		public void setDistancia(int p_Distancia) {
			_Distancia = p_Distancia;
		}

		public int getDistancia() {
			return _Distancia;
		}

		private StatusInfoTaxista _StatusInfoTaxista;

		public void setStatusInfoTaxista(StatusInfoTaxista p_StatusInfoTaxista) {
			_StatusInfoTaxista = p_StatusInfoTaxista;
		}

		public StatusInfoTaxista getStatusInfoTaxista() {
			return _StatusInfoTaxista;
		}

		private String _Properties;

		public void setProperties(String p_Properties) {
			_Properties = p_Properties;
		}

		public String getProperties() {
			return _Properties;
		}
	}

	/**
	 * Base listener that ignores taps. The anonymous subclasses return true to consume taps on
	 * their markers.
	 */
	private class PuntoListener implements ItemizedIconOverlay.OnItemGestureListener<OverlayItem> {
		@Override
		public boolean onItemLongPress(int index, OverlayItem item) {
			return false;
		}

		@Override
		public boolean onItemSingleTapUp(int index, OverlayItem item) {
			return false;
		}
	}

	/********************** Declaras componentes del mapa **********************/
	private MapView _MapView;
	private IMapController _IMapController;

	/********************** Controladores de Layers del mapa **********************/
	private ItemizedOverlay<OverlayItem> _LayerMiUbicacion;
	private ItemizedOverlay<OverlayItem> _LayerTaxisCercanos;
	private ItemizedOverlay<OverlayItem> _LayerPosicionServicioTaxiEspera;
	private ItemizedOverlay<OverlayItem> _LayerPosicionServicioTaxiAbordo;
	private ItemizedOverlay<OverlayItem> _LayerPosicionPasajero;
	private ItemizedOverlay<OverlayItem> _LayerPosicionSOS;
	private Polyline _LayerRutaPropuesta;
	private Polyline _LayerRutaServicioTaxiEspera;
	private Polyline _LayerRutaServicioTaxiAbordo;
	private Polyline _LayerRutaSOS;

	/*************** Guarda los puntos de las rutas del mapa *****************/
	private GeoPoint _PointMyPosicion;
	private GeoPoint _PointServicioInicio;
	private GeoPoint _PointServicioActual;

	/******************* Listener del los elementos del mapa *****************/
	private IListenerMapa _IListenerMapa;

	/**************************** Contexto *****************************/
	private Activity _Context;

	/******************** Variable para saber si usa panorama a fijo *****************/
	private boolean _Fixed;
	/********************************************************************************/

	/**************************** Definirmos limites de zoom *****************************/
	private final int ZOOM_MAX = 18;
	private final int ZOOM_MIN = 5;

	/********************************************************************************/

	/******************** Indica si es la primera ejecucion del taximetro ********************/
	private boolean _FirstRunTarifa;

	/**
	 ************************************************************************************
	 * Inicializa Objeto MapaController.
	 * 
	 * @param p_FragmentParent
	 *            - Acitivity que llama al Controller.
	 * @param p_TipoUsuario
	 *            - Tipo de usuario de la aplicacion.
	 ************************************************************************************
	 */
	public MapaController(Activity p_FragmentParent, TipoUsuario p_TipoUsuario) {
		// The user type set here decides which markers, taps and centering apply for the whole
		// life of the controller.
		_Context = p_FragmentParent;
		_TipoUsuario = p_TipoUsuario;
	}

	/**
	 ************************************************************************************
	 * Inicializa Controles manejados por el Mapa. Determina que tipo de Mapa se
	 * va a usar y el listener para el panorama fijo.
	 * 
	 * @param p_MapView
	 *            - control donde se intercepta las manos en el mapa.
	 ************************************************************************************
	 */
	public void setComponentes(MapView p_MapView) {
		_MapView = p_MapView;

		DisplayMetrics metrics = _Context.getApplicationContext().getResources().getDisplayMetrics();
		int CantidadTiles = 400;
		if(metrics.density >= 2.0) CantidadTiles = 500;

		new XYTileSource("MapquestOSM", ResourceProxy.string.mapquest_aerial, ZOOM_MIN,
				ZOOM_MAX, 
				CantidadTiles, 
				".png", Constantes.URLMapSource);
		_MapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
		_MapView.setMultiTouchControls(true);
		_IMapController = _MapView.getController();
		// The map starts at zoom 17, inside the 5 to 18 range kept by ZoomIn and ZoomOut.
		_IMapController.setZoom(17);

		// Only passengers get the fixed panorama listener. For a taxista, dragging never moves my
		// position.
		if (_TipoUsuario == TipoUsuario.Pasajero) {
			// Listener de Panorama Fijo
			_MapView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						v.performClick();
						break;
					case MotionEvent.ACTION_MOVE:
						// In fixed mode a drag re-pins my position to the new map center.
						// setMiPosicion ignores its argument while fixed and reads the center, the
						// marker is redrawn from that point, and the map is recentered on it. The
						// order matters because the marker is built from _PointMyPosicion.
						if (MapaController.this.getFijo()) {
							MapaController.this.setMiPosicion(null);
							MapaController.this.setPointMiPosicion(R.drawable.my_position);
							MapaController.this.setCenter();
						}
						break;
					}
					// Returning false lets MapView still handle the gesture, so scrolling and
					// pinch zoom keep working.
					return false;
				}
			});
		}
		// The map starts in free mode. Callers switch to fixed mode with setFijo(true).
		this.setFijo(false);
	}

	/**
	 ************************************************************************************
	 * Este metodo regresa la posicion del usuario.
	 * 
	 * @return _PointMyPosicion regresa la posicion actual donde se encuentra
	 *         localizado el usuario.
	 ************************************************************************************
	 */
	public GeoPoint getMiPosicion() {
		return _PointMyPosicion;
	}

	/**
	 ************************************************************************************
	 * Este metodo nos permite actualizar la posicion del usaurio.
	 * 
	 * @param p_MyPosicion
	 *            - Valor Double del objeto GeoPoint de la nueva posicion de
	 *            usuario.
	 ************************************************************************************
	 */
	public void setMiPosicion(GeoPoint p_MyPosicion) {
		// While fixed, positions passed in are ignored and the map center is used instead. The
		// cast assumes MapView returns its center as a GeoPoint.
		if (!this.getFijo())
			_PointMyPosicion = p_MyPosicion;
		else
			_PointMyPosicion = (GeoPoint) _MapView.getMapCenter();
	}

	/**
	 ************************************************************************************
	 * Centra el Mapa donde se encuentra nuestra posicion.
	 ************************************************************************************
	 */
	public void setCenter() {
		// Does nothing until a position has been set.
		if (_PointMyPosicion != null)
			_IMapController.setCenter(_PointMyPosicion);
	}

	/**
	 ************************************************************************************
	 * Dibuja la posicion del usaurio, para usuario pasajero dependiendo su
	 * status de servicio pueda mostrar su posicion actual o rechazar su
	 * posicion en el mapa.
	 * 
	 * @param p_ResourceImage
	 *            - Entero del Resurso a dibujar.
	 * @param p_StatusServicio
	 *            - Enumerador del Status del Servicio.
	 ************************************************************************************
	 */
	public void dibujaMiPosicion(int p_ResourceImage, StatusServicio p_StatusServicio) {
		// A passenger sees his own marker only while requesting a taxi. Other user types always
		// see it.
		if (_TipoUsuario == TipoUsuario.Pasajero) {
			if (p_StatusServicio == StatusServicio.EN_SOLICITAR)
				setPointMiPosicion(p_ResourceImage);
		} else
			setPointMiPosicion(p_ResourceImage);

	}

	/**
	 ************************************************************************************
	 * Ordena dibujar en el mapa los taxis cercanos a la posicion actual del
	 * usaurio.
	 ************************************************************************************
	 */
	public void dibujaTaxisCercanos() {
		// Entering the request stage forgets the service, passenger and proposed route layers so
		// they can be requested again later.
		setNullLayers(StatusServicio.EN_SOLICITAR);
		ServiciosController taxisCercanos = new ServiciosController(_Context, UrlServicios.TAXIS_CERCANOS);
		taxisCercanos.setProgressDialogVisible(false);
		taxisCercanos.setListenerResult(new IListenerResult() {
			@Override
			public void onProcessFinish(String p_Response) {
				try {
					JSONArray oFeatures = new JSONObject(p_Response).getJSONArray("features");
					// The previous taxis layer is removed first so repeated refreshes do not stack
					// markers. If the response has no features, the layer stays null and
					// getTaxistaCercano returns 0.
					_MapView.getOverlays().remove(_LayerTaxisCercanos);
					_LayerTaxisCercanos = null;
					if (oFeatures.length() > 0) {
						ArrayList<GeoPoint> listGeoPoint = new ArrayList<GeoPoint>();
						for (int i = 0; i < oFeatures.length(); i++) {
							JSONObject oProperties = oFeatures.getJSONObject(i).getJSONObject("properties");
							JSONArray oPoint = oFeatures.getJSONObject(i).getJSONObject("geometry")
									.getJSONArray("coordinates");
							// GeoJSON coordinates are [longitude, latitude], so index 1 is the
							// latitude: [-99.13, 19.43] becomes latitude 19.43, longitude -99.13.
							PropGeoPoint geopoint = new PropGeoPoint(oPoint.getDouble(1), oPoint.getDouble(0));
							geopoint.setId(oProperties.getInt("_id"));
							try {
								// A missing Distancia leaves the default 0. A value such as 152.8
								// is truncated to 152.
								geopoint.setDistancia((int) oProperties.getDouble("Distancia"));
							} catch (JSONException e) {
							}
							try {
								// Status is taken as the ordinal of StatusInfoTaxista, so the
								// server numbering must follow the enum declaration order. A
								// missing Status leaves the status null.
								geopoint.setStatusInfoTaxista(StatusInfoTaxista.values()[oProperties
										.getInt("Status")]);
							} catch (JSONException e) {
							}
							listGeoPoint.add(geopoint);
						}
						setPuntos(listGeoPoint, R.drawable.taxi_position, TipoOverLayMapa.TAXIS_CERCANOS,
								new PuntoListener() {
									@Override
									public boolean onItemLongPress(int index, OverlayItem item) {
										return true;
									}

									@Override
									public boolean onItemSingleTapUp(int index, OverlayItem item) {
										// Items of this layer are always built from PropGeoPoint.
										// The cast back is therefore valid and gives the id,
										// distance and status read from the response.
										PropGeoPoint geopoint = (PropGeoPoint) item.getPoint();
										showInfoTaxista(geopoint.getId(), geopoint.getDistancia(),
												geopoint.getStatusInfoTaxista());
										return true;
									}
								});
					}
					_MapView.invalidate();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		taxisCercanos.setListenerResultMensajeError(new IListenerResultMensajeError() {
			@Override
			public void onError(String p_MensajeError) {
				_MapView.getOverlays().remove(_LayerTaxisCercanos);
				_LayerTaxisCercanos = null;
			}
		});
		// Without a known position no request is sent, and the current taxis layer is left as it
		// is.
		if (_PointMyPosicion != null)
			taxisCercanos.execute(_PointMyPosicion.getLatitude(), _PointMyPosicion.getLongitude());
	}

	/**
	 ************************************************************************************
	 * Dibuja ruta y posicion de taxi asignado para el servicio que se le
	 * devuelve al pasajero.
	 * 
	 * @param p_IdServicio
	 *            - Id del servicio de tipo Int.
	 ************************************************************************************
	 */
	public void dibujaServicioTaxiEspera(int p_IdServicio) {
		if (_TipoUsuario == TipoUsuario.Taxista) {
			// For a taxista the wait route is fetched once. After that, each call appends a copy
			// of the current position to that line, so later changes to _PointMyPosicion do not
			// move vertices already drawn. Passengers refetch the whole route on every call.
			if (_LayerRutaServicioTaxiEspera == null)
				setRutaServicio(p_IdServicio, StatusServicio.EN_ESPERA, Color.rgb(64, 146, 00), true);
			else if (_PointMyPosicion != null) {
				final GeoPoint actual = new GeoPoint(_PointMyPosicion);
				_LayerRutaServicioTaxiEspera.addPoint(actual);
				_MapView.invalidate();
			}
		} else
			setRutaServicio(p_IdServicio, StatusServicio.EN_ESPERA, Color.rgb(64, 146, 00), true);

	}

	/**
	 ************************************************************************************
	 * Despliega en el mapa la posicion que tiene el pasajero.
	 * 
	 * @param p_IdServicio
	 *            - Id del servicio de tipo Int.
	 * @param p_ListenerResult
	 *            - Listener para recibir la respuesta.
	 * @param p_TipoDestino
	 *            - Enumerador que indica el tipo de destino para el taxista.
	 ************************************************************************************
	 */
	public void dibujaPosicionPasajero(int p_IdServicio,
																		 IListenerResult p_ListenerResult,
																		 TipoDestino p_TipoDestino) {
		setNullLayers(StatusServicio.EN_ESPERA);
		// Requested only while no passenger layer exists. setNullLayers(EN_ESPERA) keeps this
		// layer, so it is fetched once per stage.
		if (_LayerPosicionPasajero == null) {
			ServiciosController posicionPasajero = new ServiciosController(_Context, UrlServicios.POSICION_PASAJERO);
			posicionPasajero.setProgressDialogVisible(false);
			posicionPasajero.setListenerResult(new IListenerResult() {
				@Override
				public void onProcessFinish(String p_Response) {
					try {
						JSONArray oFeatures = new JSONObject(p_Response).getJSONArray("features");
						_MapView.getOverlays().remove(_LayerPosicionPasajero);
						if (oFeatures.length() > 0) {
							JSONObject oProperties = oFeatures.getJSONObject(0).getJSONObject("properties");
							JSONArray oCordinates = oFeatures.getJSONObject(0).getJSONObject("geometry")
									.getJSONArray("coordinates");
							if (oCordinates.length() > 0) {
								PropGeoPoint geoPoint = new PropGeoPoint(oCordinates.getDouble(1),
										oCordinates.getDouble(0));
								geoPoint.setProperties(oProperties.toString());
								if(_IListenerMapa != null)
									_IListenerMapa.onPasajeroLoaded(oProperties.toString());
								ArrayList<GeoPoint> listGeoPoint = new ArrayList<GeoPoint>();
								listGeoPoint.add(geoPoint);
								setPuntos(listGeoPoint, R.drawable.pasajero_position, TipoOverLayMapa.POSICION_PASAJERO,
										new PuntoListener() {
											@Override
											public boolean onItemLongPress(int index, OverlayItem item) {
												return true;
											}

											@Override
											public boolean onItemSingleTapUp(int index, OverlayItem item) {
												if (_TipoUsuario == TipoUsuario.Taxista) {
													PropGeoPoint geopoint = (PropGeoPoint) item.getPoint();
													showInfoPasajero(geopoint.getProperties(),p_TipoDestino);
												}
												return true;
											}
										});
								if (p_ListenerResult != null)
									p_ListenerResult.onProcessFinish(oCordinates.toString());
								// Only a passenger is centered on the passenger point. A taxista
								// keeps his own view.
								if (_TipoUsuario == TipoUsuario.Pasajero)
									_IMapController.setCenter(geoPoint);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			posicionPasajero.setListenerResultMensajeError(new IListenerResultMensajeError() {
				@Override
				public void onError(String p_MensajeError) {
					_MapView.getOverlays().remove(_LayerPosicionPasajero);
					_LayerPosicionPasajero = null;
				}
			});
			posicionPasajero.execute(p_IdServicio);
		}
	}

	/**
	 ************************************************************************************
	 * Dibuja linea que indica la linea mas rapida hacia el pasajero que va
	 * tomar el taxista.
	 * 
	 * @param p_IdServicio
	 *            - Id del servicio de tipo Int.
	 * @param p_IdPasajero
	 *            - Id del Pasajero de tipo Int.
	 * @param p_IMEI
	 *            - Imei de la aplicacion generica de los Telefonos.
	 ************************************************************************************
	 */
	public void dibujaRutaPropuesta(int p_IdServicio, int p_IdPasajero, String p_IMEI) {
		setNullLayers(StatusServicio.EN_ESPERA);
		if (_LayerRutaPropuesta == null) {
			ServiciosController rutaPropuesta = new ServiciosController(_Context, UrlServicios.RUTA_PROPUESTA);
			rutaPropuesta.setProgressDialogVisible(false);
			rutaPropuesta.setListenerResult(new IListenerResult() {
				@Override
				public void onProcessFinish(String p_Response) {
					try {
						// Skips near-empty bodies: after trimming, anything of two characters or
						// fewer, such as [] or {}, draws nothing.
						if(p_Response != null 
								&& p_Response != "[]" 
								&& p_Response.trim().length() > 2) {
							JSONArray oFeatures = new JSONObject(p_Response).getJSONArray("features");
							if (oFeatures.length() > 0) {
								JSONArray oCordinates = oFeatures.getJSONObject(0).getJSONObject("geometry")
										.getJSONArray("coordinates");
								if (oCordinates.length() > 0) {
									ArrayList<GeoPoint> listGeoPoint = new ArrayList<GeoPoint>();
									for (int i = 0; i < oCordinates.length(); i++) {
										JSONArray oPoint = oCordinates.getJSONArray(i);
										listGeoPoint.add(new PropGeoPoint(oPoint.getDouble(1), oPoint.getDouble(0)));
									}
									setRutas(listGeoPoint, Color.BLUE, 9, TipoOverLayMapa.RUTA_PROPUESTA);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			rutaPropuesta.setListenerResultMensajeError(new IListenerResultMensajeError() {
				@Override
				public void onError(String p_MensajeError) {
					_MapView.getOverlays().remove(_LayerRutaPropuesta);
					_LayerRutaPropuesta = null;
				}
			});
			rutaPropuesta.execute(p_IdServicio, p_IdPasajero, p_IMEI);
		}
	}

	/**
	 ************************************************************************************
	 * Dibuja la trayectoria del pasajero hasta su destino o el pasajero en caso
	 * de ser taxista.
	 * 
	 * @param p_IdServicio
	 *            - Id del servicio de tipo Int.
	 ************************************************************************************
	 */
	public void dibujaServicioTaxiAbordo(int p_IdServicio) {
		if (_TipoUsuario == TipoUsuario.Taxista) {
			// The current service point starts at my own position. The route response then
			// replaces it with the taxi position sent by the server.
			_PointServicioActual = _PointMyPosicion;
			if (_LayerRutaServicioTaxiAbordo == null)
				setRutaServicio(p_IdServicio, StatusServicio.EN_SERVICIO, Color.rgb(128, 00, 128), true);
			else if (_PointMyPosicion != null) {
				final GeoPoint actual = new GeoPoint(_PointMyPosicion);
				_LayerRutaServicioTaxiAbordo.addPoint(actual);
				_MapView.invalidate();
			}
		} else
			setRutaServicio(p_IdServicio, StatusServicio.EN_SERVICIO, Color.rgb(128, 00, 128), true);
	}

	/**
	 ************************************************************************************
	 * Dibuja el punto de auxilio (SOS) indicado por el pasajero del servicio en
	 * curso.
	 * 
	 * @param p_IdAuxilio
	 *            - Id del auxilio SOS de tipo Int.
	 * @param p_DibujaRuta
	 *            - Determina si debe dibujar ruta propuesta al SOS.
	 ************************************************************************************
	 */
	public void dibujaPosicionSOS(int p_IdAuxilio, final Boolean p_DibujaRuta) {
		// Requested only while no SOS layer exists. CancelaSOS clears the field so a new SOS can
		// be drawn.
		if (_LayerPosicionSOS == null) {
			ServiciosController posicionSOS = new ServiciosController(_Context, UrlServicios.POSICION_SOS);
			posicionSOS.setProgressDialogVisible(false);
			posicionSOS.setListenerResult(new IListenerResult() {
				@Override
				public void onProcessFinish(String p_Response) {
					try {
						JSONArray oFeatures = new JSONObject(p_Response).getJSONArray("features");
						_MapView.getOverlays().remove(_LayerPosicionSOS);
						if (oFeatures.length() > 0) {
							JSONObject oProperties = oFeatures.getJSONObject(0).getJSONObject("properties");
							JSONArray oCordinates = oFeatures.getJSONObject(0).getJSONObject("geometry")
									.getJSONArray("coordinates");
							if (oCordinates.length() > 0) {
								// Here coordinates is an array of points and the SOS is the first
								// one. This differs from the passenger response, whose coordinates
								// are a single point.
								JSONArray oPoint = oCordinates.getJSONArray(0);
								final double latitud = oPoint.getDouble(1);
								final double longitud = oPoint.getDouble(0);
								PropGeoPoint geopoint = new PropGeoPoint(latitud, longitud);
								geopoint.setId(oProperties.getInt("_id"));
								ArrayList<GeoPoint> listGeoPoint = new ArrayList<GeoPoint>();
								listGeoPoint.add(geopoint);
								_MapView.getOverlays().remove(_LayerPosicionSOS);
								setPuntos(listGeoPoint, R.drawable.sos_position, TipoOverLayMapa.POSICION_SOS,
										new PuntoListener() {
											@Override
											public boolean onItemLongPress(int index, OverlayItem item) {
												return true;
											}

											@Override
											public boolean onItemSingleTapUp(int index, OverlayItem item) {
												// Tapping the SOS marker asks the listener to cancel
												// the SOS.
												if(_IListenerMapa != null) _IListenerMapa.onCancelarSOS();
												return true;
											}
										});
								// p_DibujaRuta is unboxed here, so callers must pass a non-null
								// value. The route goes to the SOS point just read, not to a later
								// position.
								if(p_DibujaRuta)
									dibujaRutaSOS(latitud, longitud);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			posicionSOS.setListenerResultMensajeError(new IListenerResultMensajeError() {
				@Override
				public void onError(String p_MensajeError) {
					_MapView.getOverlays().remove(_LayerPosicionSOS);
					_LayerPosicionSOS = null;
				}
			});
			posicionSOS.execute(p_IdAuxilio);
		}
	}

	/**
	 ************************************************************************************
	 * Dibuja ruta correspondiente del taxista al SOS solicitado por el pasajero
	 * del servicio en curso.
	 * 
	 * @param p_Latitud
	 *            - Valor Double de la posisiocn del SOS.
	 * @param p_Longitud
	 *            - Valor Double de la posisiocn del SOS.
	 ************************************************************************************
	 */
	public void dibujaRutaSOS(double p_Latitud, double p_Longitud) {
		ServiciosController rutaSOS = new ServiciosController(_Context, UrlServicios.RUTA_SOS);
		rutaSOS.setProgressDialogVisible(false);
		rutaSOS.setListenerResult(new IListenerResult() {
			@Override
			public void onProcessFinish(String p_Response) {
				try {
					JSONArray oFeatures = new JSONObject(p_Response).getJSONArray("features");
					_MapView.getOverlays().remove(_LayerRutaSOS);
					if (oFeatures.length() > 0) {
						JSONArray oCordinates = oFeatures.getJSONObject(0).getJSONObject("geometry")
								.getJSONArray("coordinates");
						if (oCordinates.length() > 0) {
							ArrayList<GeoPoint> listGeoPoint = new ArrayList<GeoPoint>();
							for (int i = 0; i < oCordinates.length(); i++) {
								JSONArray oPoint = oCordinates.getJSONArray(i);
								listGeoPoint.add(new PropGeoPoint(oPoint.getDouble(1), oPoint.getDouble(0)));
							}
							setRutas(listGeoPoint, Color.RED, 9, TipoOverLayMapa.RUTA_SOS);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		if (_PointMyPosicion != null)
			rutaSOS.execute(_PointMyPosicion.getLatitude(), _PointMyPosicion.getLongitude(), p_Latitud, p_Longitud);
	}

	/**
	 ************************************************************************************
	 * Define si el mapa funciona de acuerdo que los movimientos de las manos.
	 * 
	 * @return _Fixed Regresa si es verdadero o falso que los gestos de las manos
	 *         afecten el mapa.
	 ************************************************************************************
	 */
	public boolean getFijo() {
		return _Fixed;
	}

	/**
	 ************************************************************************************
	 * Establece si el mapa usa panorama fijo.
	 * 
	 * @param p_Fixed
	 *            - Determina si los gestos de la mano afectan o no el mapa.
	 ************************************************************************************
	 */
	public void setFijo(boolean p_Fixed) {
		_Fixed = p_Fixed;
	}

	/**
	 ************************************************************************************
	 * Borra Layers del mapa.
	 ************************************************************************************
	 */
	public void clear() {
		// Removes every overlay, including my position, but the layer fields keep their
		// references. dibujaPosicionPasajero, dibujaRutaPropuesta and dibujaPosicionSOS skip their
		// request while their field is non-null, so call setNullLayers() as well if they must
		// redraw.
		_MapView.getOverlays().clear();
	}

	/**
	 ************************************************************************************
	 * Cancela trayectoria del SOS y elimina del Mapa la posicion del SOS.
	 ************************************************************************************
	 */
	public void CancelaSOS() {
		// Removes both SOS overlays and clears the fields so the next dibujaPosicionSOS requests
		// again.
		_MapView.getOverlays().remove(_LayerPosicionSOS);
		_MapView.getOverlays().remove(_LayerRutaSOS);
		_LayerPosicionSOS = null;
		_LayerRutaSOS = null;
	}

	/**
	 ************************************************************************************
	 * Acerca en un nivel de Zoom in al mapa.
	 ************************************************************************************
	 */
	public void ZoomIn() {
		// The limit is checked before zooming, so at level 18 further ZoomIn calls do nothing.
		// setZoom below applies any level without this check.
		if (_MapView.getZoomLevel() < ZOOM_MAX)
			_IMapController.zoomIn();
	}

	/**
	 ************************************************************************************
	 * Aleja en un nivel de Zoom out al mapa.
	 ************************************************************************************
	 */
	public void ZoomOut() {
		if (_MapView.getZoomLevel() > ZOOM_MIN)
			_IMapController.zoomOut();
	}

	/**
	 ************************************************************************************
	 * Establece el Zoom al nivel que mandamos como parametro.
	 * 
	 * @param p_Zoom
	 *            - Valor entero del Nivel de Zoom.
	 ************************************************************************************
	 */
	public void setZoom(int p_Zoom) {
		_IMapController.setZoom(p_Zoom);
	}

	/**
	 ************************************************************************************
	 * Define el Listener a escuchar de los eventos del mapa.
	 * 
	 * @param p_IListenerMapa
	 *            - Interfaz donde se seleccionan los elementos del mapa.
	 ************************************************************************************
	 */
	public void setIListenerMapa(IListenerMapa p_IListenerMapa) {
		_IListenerMapa = p_IListenerMapa;
	}

	/**
	 ************************************************************************************
	 * Regresa el Id del primer taxi del Overlay de taxis cercanos.
	 * 
	 * @return Id del taxista, 0 si no hay taxis cercanos.
	 ************************************************************************************
	 */
	public int getTaxistaCercano() {
		int idTaxista = 0;
		// The first item follows the order of the features in the last response. Because 0 means
		// no taxi, a taxi whose id is 0 cannot be told apart from none.
		if (_LayerTaxisCercanos != null && _LayerTaxisCercanos.size() > 0) {
			PropGeoPoint geopoint = (PropGeoPoint) _LayerTaxisCercanos.getItem(0).getPoint();
			idTaxista = geopoint.getId();
		}
		return idTaxista;
	}

	/*******************************************************************************
	 * Apuntadores de Overly
	 ****************************************************************************************/

	/**
	 ************************************************************************************
	 * Agrega los puntos de Overlay mi ubicacion, taxis cercanos, posicion
	 * pasajero, SOS y Servicio Taxi Abordo o Espera.
	 * 
	 * @param p_GeoPoints
	 *            - Arreglo de tipo GeoPoint de puntos con propiedades
	 *            especiales.
	 * @param p_Recurso
	 *            - Recurso de imagen que usaremos para dibujar en el mapa.
	 * @param p_TipoOverLayMapa
	 *            - Enumerador del Tipo de marca que se va a usar.
	 * @param p_PuntoListener
	 *            - Listener para escuchar las acciones de los puntos.
	 ************************************************************************************
	 */
	private void setPuntos(ArrayList<GeoPoint> p_GeoPoints,
			int p_Recurso,
			TipoOverLayMapa p_TipoOverLayMapa,
			PuntoListener p_PuntoListener) {

		ArrayList<OverlayItem> listPoints = new ArrayList<OverlayItem>();
		for (int i = 0; i < p_GeoPoints.size(); i++) {
			OverlayItem iPoint = new OverlayItem("", "", "", p_GeoPoints.get(i));
			Drawable imgRecurso = _Context.getResources().getDrawable(p_Recurso);
			Bitmap bitMapRecurso = ((BitmapDrawable) imgRecurso).getBitmap();
			// The marker is scaled to a square of twice the source width, e.g. a 32x40 image
			// becomes 64x64. The cast requires the resource to be a bitmap drawable.
			int size = bitMapRecurso.getWidth() * 2;

			Drawable newPoint = new BitmapDrawable(_Context.getResources(),
					Bitmap.createScaledBitmap(bitMapRecurso, size, size, true));

			iPoint.setMarker(newPoint);
			listPoints.add(iPoint);
		}
		// With an empty list nothing is added and the layer field keeps its previous value.
		// Callers remove the old overlay themselves before calling.
		if (listPoints.size() > 0) {
			switch (p_TipoOverLayMapa) {
			case MI_UBICACION:
				_LayerMiUbicacion = new ItemizedIconOverlay<OverlayItem>(_Context, listPoints, p_PuntoListener);
				_MapView.getOverlays().add(_LayerMiUbicacion);
				break;
			case TAXIS_CERCANOS:
				_LayerTaxisCercanos = new ItemizedIconOverlay<OverlayItem>(_Context, listPoints, p_PuntoListener);
				_MapView.getOverlays().add(_LayerTaxisCercanos);
				break;
			case POSICION_SERVICIO_TAXI_ESPERA:
				_LayerPosicionServicioTaxiEspera = new ItemizedIconOverlay<OverlayItem>(_Context, listPoints,
						p_PuntoListener);
				_MapView.getOverlays().add(_LayerPosicionServicioTaxiEspera);
				break;
			case POSICION_SERVICIO_TAXI_ABORDO:
				_LayerPosicionServicioTaxiAbordo = new ItemizedIconOverlay<OverlayItem>(_Context, listPoints,
						p_PuntoListener);
				_MapView.getOverlays().add(_LayerPosicionServicioTaxiAbordo);
				break;
			case POSICION_PASAJERO:
				_LayerPosicionPasajero = new ItemizedIconOverlay<OverlayItem>(_Context, listPoints, p_PuntoListener);
				_MapView.getOverlays().add(_LayerPosicionPasajero);
				break;
			case POSICION_SOS:
				_LayerPosicionSOS = new ItemizedIconOverlay<OverlayItem>(_Context, listPoints, p_PuntoListener);
				_MapView.getOverlays().add(_LayerPosicionSOS);
				break;
			}
			_MapView.invalidate();
		}
	}

	/**
	 ************************************************************************************
	 * Agrega las rutas del Mapa.
	 * 
	 * @param p_GeoPoints
	 *            - Arreglo de tipo GeoPoint de puntos con propiedades
	 *            especiales.
	 * @param p_Color
	 *            - Color a representar en la linea.
	 * @param p_Width
	 *            - Grueso de la linea.
	 * @param p_TipoOverLayMapa
	 *            - Enumerador del Tipo de marca que se va a usar.
	 ************************************************************************************
	 */
	private void setRutas(ArrayList<GeoPoint> p_GeoPoints, int p_Color, int p_Width, TipoOverLayMapa p_TipoOverLayMapa) {
		// The points go into mRouteHigh unchanged, so the line follows the server points exactly
		// and no routing is done here.
		Road ruta = new Road();

		for(int i = 0; i < p_GeoPoints.size(); i++){
			ruta.mRouteHigh.add(p_GeoPoints.get(i));
		}

		// Each call adds a new overlay and replaces the field. A service route takes the place of
		// the previous one; the other types are drawn once or removed by their caller first.
		switch (p_TipoOverLayMapa) {
		case RUTA_PROPUESTA:
			_LayerRutaPropuesta = RoadManager.buildRoadOverlay(ruta, p_Color, p_Width, _MapView.getContext());
			_MapView.getOverlays().add(_LayerRutaPropuesta);
			break;
		case RUTA_SOS:
			_LayerRutaSOS = RoadManager.buildRoadOverlay(ruta, p_Color, p_Width, _MapView.getContext());
			_MapView.getOverlays().add(_LayerRutaSOS);
			break;
		case RUTA_SERVICIO_TAXI_ESPERA:
			_MapView.getOverlays().remove(_LayerRutaServicioTaxiEspera);
			_LayerRutaServicioTaxiEspera = RoadManager.buildRoadOverlay(ruta, p_Color, p_Width, _MapView.getContext());
			_MapView.getOverlays().add(_LayerRutaServicioTaxiEspera);
			break;
		case RUTA_SERVICIO_TAXI_ABORDO:
			_MapView.getOverlays().remove(_LayerRutaServicioTaxiAbordo);
			_LayerRutaServicioTaxiAbordo = RoadManager.buildRoadOverlay(ruta, p_Color, p_Width, _MapView.getContext());
			_MapView.getOverlays().add(_LayerRutaServicioTaxiAbordo);
			break;
		}
		_MapView.invalidate();
	}

	/**************************** Mi Ubicacion *************************************************************/
	/**
	 ************************************************************************************
	 * Agrega punto de la posicion del movil.
	 * 
	 * @param p_ResourceImage
	 *            - recurso de image para mostrar en el mapa.
	 ************************************************************************************
	 */
	private void setPointMiPosicion(int p_ResourceImage) {
		ArrayList<GeoPoint> listGeoPoint = new ArrayList<GeoPoint>();
		listGeoPoint.add(_PointMyPosicion);
		// The old marker is removed first so each call leaves exactly one my position marker.
		_MapView.getOverlays().remove(_LayerMiUbicacion);
		setPuntos(listGeoPoint, p_ResourceImage, TipoOverLayMapa.MI_UBICACION, new PuntoListener() {
			@Override
			public boolean onItemLongPress(int index, OverlayItem item) {
				return true;
			}

			@Override
			public boolean onItemSingleTapUp(int index, OverlayItem item) {
				return true;
			}
		});
	}

	/**************************** Tarifas en Tiempo Real *************************************************************/
	private double _TiempoServicio;
	private Timer _TimerServicio;
	private TimerTask _TimerTaskServicio;
	private TipoUsuario _TipoUsuario;

	/**
	 ************************************************************************************
	 * Actualiza o deshabilita el taximetro de la App, mediante IDServicio.
	 * 
	 * @param p_Status
	 *            - Determina si se debe habilitar/actualizar o deshabilitar
	 *            taximetro.
	 * @param p_IdServicio
	 *            - Id del servicio de tipo Int.
	 ************************************************************************************
	 */
	public void refreshTarifaServicio(boolean p_Status, final int p_IdServicio) {
		if (p_Status) {
			if (_TimerServicio == null && _TimerTaskServicio == null) {
				_FirstRunTarifa = true;
				_TimerServicio = new Timer();
				_TimerTaskServicio = new TimerTask() {
					@Override
					public void run() {
						// The first tick fires 1 s after scheduling and later ticks every 60 s, so
						// the counter adds 1 and then 60 each time to follow elapsed seconds.
						// Starting from a server value T, the ticks give T+1, T+61, T+121.
						if (_FirstRunTarifa) {
							// Timer tasks run on the Timer's own background thread, which has no
							// Looper. It is prepared only on the first tick because every tick
							// reuses that thread, and Looper.prepare throws if it is called twice
							// on one thread.
							Looper.prepare();
							_TiempoServicio = _TiempoServicio + 1;
							_FirstRunTarifa = false;
						} else
							_TiempoServicio = _TiempoServicio + 60;
						refreshTarifaServicio(p_IdServicio);
					}
				};
				// Delay 1000 ms, period 60000 ms. The null check above keeps at most one timer
				// running, so repeated calls with true start the taximeter only once.
				_TimerServicio.schedule(_TimerTaskServicio, 1000, 60000);
			}
		} else {
			// A cancelled Timer cannot be scheduled again. Both references are dropped so the next
			// enable builds a fresh Timer and task.
			if(_TimerTaskServicio != null)
				_TimerTaskServicio.cancel();
			if(_TimerServicio != null){
				_TimerServicio.cancel(); //this will cancel the timer of the system
				_TimerServicio.purge();
			}
			_FirstRunTarifa = false;
			_TimerServicio = null;
			_TimerTaskServicio = null;
		}
	}

	/**
	 ************************************************************************************
	 * Ordena actualizar el taximetro del empleado en el Fragmento que se este
	 * llamando.
	 * 
	 * @param geoPointArrayList
	 *            - Arreglo de PuntosGeo de la distancia recorrida.
	 ************************************************************************************
	 */
	private void refreshTarifaServicio(ArrayList<GeoPoint> geoPointArrayList) {

		// Nothing is broadcast until the service start point, the current point, the listener and
		// the list are all set. The list must hold at least one point because its first point is
		// read.
		if (_PointServicioInicio != null 
				&& _PointServicioActual != null 
				&& _IListenerMapa != null
				&& geoPointArrayList != null) {

			final Location locInicial = new Location(LocationManager.GPS_PROVIDER);
			final Location locActual = new Location(LocationManager.GPS_PROVIDER);
			double nDistancia = 0;
			//Obtenemos el primer punto de nuestro arreglo de puntos recibid
			locInicial.setLatitude(geoPointArrayList.get(0).getLatitude());
			locInicial.setLongitude(geoPointArrayList.get(0).getLongitude());

			//las distancia se van sumando asi de caminar de PuntoActual_P1 a PuntoActual_P2 y de PuntoActual_P2 a PuntoActual_P3....
			for(int i = 1; i < geoPointArrayList.size(); i++){
				locActual.setLatitude(geoPointArrayList.get(i).getLatitude());
				locActual.setLongitude(geoPointArrayList.get(i).getLongitude());
				double distanciaGeoPoint = locInicial.distanceTo(locActual);
				nDistancia = nDistancia + distanciaGeoPoint;
				locInicial.setLatitude(geoPointArrayList.get(i).getLatitude());
				locInicial.setLongitude(geoPointArrayList.get(i).getLongitude());

				Log.i("taximetro", "distancia geoPointArrayList size:" + String.valueOf(geoPointArrayList.size()));
				Log.i("taximetro", "distancia geoPointArrayList distanciaGeoPoint:" + String.valueOf(distanciaGeoPoint));
				Log.i("taximetro", "distancia geoPointArrayList:" + String.valueOf(nDistancia));
			}

			final Intent intent = new Intent("TrackingFragment-actualizaTarifaServicio");
			intent.putExtra("nDistancia", nDistancia);
			intent.putExtra("nTiempo", _TiempoServicio);
			LocalBroadcastManager.getInstance(_Context).sendBroadcast(intent);
		}
	}

	/**
	 ************************************************************************************
	 * Ordena actualizar el taximetro del empleado en el Fragmento que se este
	 * llamando.
	 * 
	 * @param p_IdServicio
	 *            - Id del servicio al que se le desea actualizar el tiempo.
	 ************************************************************************************
	 */
	private void refreshTarifaServicio(int p_IdServicio) {
		refreshTarifaServicio(p_IdServicio, false, UrlServicios.RUTA_SERVICIO);
	}

	/**
	 ************************************************************************************
	 * Ordena actualizar el taximetro del empleado en el Fragmento que se este
	 * llamando.
	 * 
	 * @param p_IdServicio
	 *            - Id del servicio al que se le desea actualizar el tiempo.
	 ************************************************************************************
	 */
	public void refreshTarifaServicio(int p_IdServicio, final boolean p_calificarTaxista, UrlServicios p_UrlServicios) {

		JSONObject jsonObject = null;
		int socketTimeout = 30000;//30 segundos
		// The path is the base API URL, then the string form of the UrlServicios value, then the
		// service id, with no separator. The request is sent with a null body.
		String url = InfoAplicacion.getUrlApi() + p_UrlServicios + String.valueOf(p_IdServicio);
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
				url,
				jsonObject,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject oJson) {
						try {
							// Feature 1 carries the taxi properties with Tiempo and Distancia.
							// With fewer than two features, getJSONObject(1) throws JSONException,
							// which is caught below, and nothing is broadcast.
							JSONArray oFeatures = oJson.getJSONArray("features");
							if (oFeatures.length() > 0) {
								// The broadcast carries the server time, while the
								// _TiempoServicio field keeps its own timer count.
								double tiempoServicio = oFeatures.getJSONObject(1).getJSONObject("properties")
										.getDouble("Tiempo");
								double distancia= oFeatures.getJSONObject(1)
										.getJSONObject("properties")
										.getDouble("Distancia");
								Log.i("taximetro", "distancia calculada por mongo: " + String.valueOf(distancia));
								final Intent intent = new Intent("TrackingFragment-actualizaTarifaServicio");
								intent.putExtra("nDistancia", distancia);
								intent.putExtra("nTiempo", tiempoServicio);
								LocalBroadcastManager.getInstance(_Context).sendBroadcast(intent);
								// After the rating broadcast the taximeter is stopped the same way
								// as in refreshTarifaServicio(false, ...), so a later enable
								// starts a new Timer.
								if(p_calificarTaxista) {
									Intent intentCalificarTaxista = new Intent("TrackingFragment-calificarTaxista");
									intentCalificarTaxista.putExtra("nDistancia", distancia);
									intentCalificarTaxista.putExtra("nTiempo", tiempoServicio);
									Log.i("taximetro", "Iniciar Broadcas intentCalificarTaxista");
									LocalBroadcastManager.getInstance(_Context).sendBroadcast(intentCalificarTaxista);
									if(_TimerTaskServicio != null)
										_TimerTaskServicio.cancel();
									if(_TimerServicio != null){
										_TimerServicio.cancel(); //this will cancel the timer of the system
										_TimerServicio.purge();
									}
									_FirstRunTarifa = false;
									_TimerServicio = null;
									_TimerTaskServicio = null;
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				},

				new Response.ErrorListener()

		{
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Log.i("Taximetro", "Error Volley: " + volleyError.getMessage());
			}
		});

		// 30 s per attempt, with Volley's default retry count and backoff. Errors are only logged,
		// so the taximeter just waits for the next tick.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(socketTimeout,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		AppController.getInstance().addToRequestQueue(jsonObjectRequest);

	}

	/**
	 ************************************************************************************
	 * Realiza consulta para completar dibujar en el mapa la ruta completa desde
	 * la posicion del taxi, hasta el pasaje. Adiciona a la consulta del
	 * servicio del id del servicio brindado por el parametro, para obtener la
	 * ruta de camino mas rapido y su posicion para centrar el mapa en el
	 * movil(pasajero).
	 * 
	 * @param p_IdServicio
	 *            - Id del servicio brindado por el parametro.
	 * @param p_StatusServicio
	 *            - brindado por el parametro.
	 * @param p_ColorRuta
	 *            - Color de la ruta brindado por el parametro.
	 ************************************************************************************
	 */
	private void setRutaServicioRespaldo(int p_IdServicio, final StatusServicio p_StatusServicio, final int p_ColorRuta) {
		// Draws the same as setRutaServicio but through ServiciosController with a String
		// response. It always draws the on-board route and never starts the taximeter.
		setNullLayers(p_StatusServicio);
		ServiciosController rutaServicio = new ServiciosController(_Context, UrlServicios.RUTA_SERVICIO);
		rutaServicio.setProgressDialogVisible(false);
		rutaServicio.setListenerResult(new IListenerResult() {
			@Override
			public void onProcessFinish(String p_Response) {
				try {
					JSONArray oFeatures = new JSONObject(p_Response).getJSONArray("features");
					GeoPoint actual = null;
					// Feature 0 geometry is the route line. Feature 1 is the taxi's current point,
					// with _id, Tiempo and Distancia in its properties.
					if (oFeatures.length() > 0) { // Posicion de Ruta
						JSONArray oRuta = oFeatures.getJSONObject(0).getJSONObject("geometry")
								.getJSONArray("coordinates");
						JSONArray jsonPointActual = oFeatures.getJSONObject(1).getJSONObject("geometry")
								.getJSONArray("coordinates");
						actual = new GeoPoint(jsonPointActual.getDouble(1), jsonPointActual.getDouble(0));
						if (oRuta.length() > 0) { // Puntos de la Ruta
							ArrayList<GeoPoint> listGeoPoint = new ArrayList<GeoPoint>();
							for (int i = 0; i < oRuta.length(); i++) {
								JSONArray oPoint = oRuta.getJSONArray(i);
								listGeoPoint.add(new PropGeoPoint(oPoint.getDouble(1), oPoint.getDouble(0)));
							}
							// The first route point is kept as the service start used by the
							// taximeter.
							_PointServicioInicio = listGeoPoint.get(0);
							if (p_StatusServicio == StatusServicio.EN_ESPERA)
								setRutas(listGeoPoint, p_ColorRuta, 11,
										TipoOverLayMapa.RUTA_SERVICIO_TAXI_ESPERA);
							else
								setRutas(listGeoPoint, p_ColorRuta, 11, TipoOverLayMapa.RUTA_SERVICIO_TAXI_ABORDO);
						}
						JSONObject taxi = oFeatures.getJSONObject(1).getJSONObject("properties");
						PropGeoPoint geopoint = new PropGeoPoint(actual.getLatitude(), actual.getLongitude());
						geopoint.setId(taxi.getInt("_id"));
						// Seeds the elapsed-time counter from the server so the taximeter
						// continues from the real duration of the service instead of zero.
						_TiempoServicio = taxi.getDouble("Tiempo");
						if (_TipoUsuario == TipoUsuario.Pasajero) {
							try {
								geopoint.setDistancia((int) taxi.getDouble("Distancia"));
							} catch (JSONException e) {
							}
							if (p_StatusServicio == StatusServicio.EN_ESPERA) {
								if (_LayerPosicionServicioTaxiEspera == null) {
									ArrayList<GeoPoint> listGeoPoint = new ArrayList<GeoPoint>();
									listGeoPoint.add(geopoint);
									setPuntos(listGeoPoint, R.drawable.taxi_position,
											TipoOverLayMapa.POSICION_SERVICIO_TAXI_ESPERA, new PuntoListener() {
												@Override
												public boolean onItemLongPress(int index, OverlayItem item) {
													return true;
												}

												@Override
												public boolean onItemSingleTapUp(int index, OverlayItem item) {
													PropGeoPoint geopoint = (PropGeoPoint) item.getPoint();
													showInfoTaxista(geopoint.getId(), geopoint.getDistancia(),
															StatusInfoTaxista.POR_ABORDAR);
													return true;
												}
											});
								} else {
									// The marker is moved in place instead of rebuilding the
									// layer. E6 values are degrees times 1,000,000, so 19.432608
									// is stored as 19432608 and any digits past the sixth decimal
									// are dropped.
									_LayerPosicionServicioTaxiEspera.getItem(0).getPoint()
											.setLatitudeE6(actual.getLatitudeE6());
									_LayerPosicionServicioTaxiEspera.getItem(0).getPoint()
											.setLongitudeE6(actual.getLongitudeE6());
								}
								_MapView.invalidate();
							} else {
								if (_LayerPosicionServicioTaxiAbordo == null) {
									ArrayList<GeoPoint> listGeoPoint = new ArrayList<GeoPoint>();
									listGeoPoint.add(geopoint);
									
									setPuntos(listGeoPoint, R.drawable.servicio_position,
											TipoOverLayMapa.POSICION_SERVICIO_TAXI_ABORDO, new PuntoListener() {
												@Override
												public boolean onItemLongPress(int index, OverlayItem item) {
													return true;
												}

												@Override
												public boolean onItemSingleTapUp(int index, OverlayItem item) {
													return true;
												}
											});
								} else {
									_LayerPosicionServicioTaxiAbordo.getItem(0).getPoint()
											.setLatitudeE6(actual.getLatitudeE6());
									_LayerPosicionServicioTaxiAbordo.getItem(0).getPoint()
											.setLongitudeE6(actual.getLongitudeE6());
								}
								_MapView.invalidate();
								// On board, the passenger's map follows the taxi. While waiting,
								// the map is not recentered.
								_IMapController.setCenter(geopoint);
							}
						}
					}
					_PointServicioActual = actual;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		rutaServicio.setListenerResultMensajeError(new IListenerResultMensajeError() {
			@Override
			public void onError(String p_MensajeError) {
				// On failure, both the route and the marker of that stage are dropped so the next
				// call rebuilds them.
				if (p_StatusServicio == StatusServicio.EN_ESPERA) {
					_MapView.getOverlays().remove(_LayerRutaServicioTaxiEspera);
					_MapView.getOverlays().remove(_LayerPosicionServicioTaxiEspera);
					_LayerRutaServicioTaxiEspera = null;
					_LayerPosicionServicioTaxiEspera = null;
				} else {
					_MapView.getOverlays().remove(_LayerRutaServicioTaxiAbordo);
					_MapView.getOverlays().remove(_LayerPosicionServicioTaxiAbordo);
					_LayerRutaServicioTaxiAbordo = null;
					_LayerPosicionServicioTaxiAbordo = null;
				}
			}
		});
		rutaServicio.execute(p_IdServicio);
	}

	/**
	 ************************************************************************************
	 * Realiza consulta para completar dibujar en el mapa la ruta completa desde
	 * la posicion del taxi, hasta el pasaje. Adiciona a la consulta del
	 * servicio del id del servicio brindado por el parametro, para obtener la
	 * ruta de camino mas rapido y su posicion para centrar el mapa en el
	 * movil(pasajero).
	 * 
	 * @param p_IdServicio
	 *            - Id del servicio brindado por el parametro.
	 * @param p_StatusServicio
	 *            - brindado por el parametro.
	 * @param p_ColorRuta
	 *            - Color de la ruta brindado por el parametro.
	 * @param dibujarRuta
	 *            - determina si se dibuja o no la ruta.
	 ************************************************************************************
	 */
	private void setRutaServicioAntesDeTaximetro(int p_IdServicio,
			final StatusServicio p_StatusServicio,
			final int p_ColorRuta,
			final boolean dibujarRuta) {

		// Works like setRutaServicio but through ServiciosController. Near-empty bodies are
		// skipped, and the taximeter starts when the status is EN_SERVICIO.
		setNullLayers(p_StatusServicio);
		ServiciosController rutaServicio = new ServiciosController(_Context, UrlServicios.RUTA_SERVICIO);
		rutaServicio.setProgressDialogVisible(false);
		Log.i("taximetro", "p_IdServicio: " + String.valueOf(p_IdServicio));
		rutaServicio.setListenerResult(new IListenerResult() {
			@Override
			public void onProcessFinish(String p_Response) {
				try {
					if(p_Response != null
							&& p_Response != "[]"
							&& p_Response.trim().length() > 2) {

						JSONArray oFeatures = new JSONObject(p_Response).getJSONArray("features");
						GeoPoint actual = null;
						if (oFeatures.length() > 0) { // Posicion de Ruta
							JSONArray oRuta = oFeatures.getJSONObject(0).getJSONObject("geometry")
									.getJSONArray("coordinates");
							JSONArray jsonPointActual = oFeatures.getJSONObject(1).getJSONObject("geometry")
									.getJSONArray("coordinates");
							actual = new GeoPoint(jsonPointActual.getDouble(1), jsonPointActual.getDouble(0));
							if (oRuta.length() > 0) { // Puntos de la Ruta
								ArrayList<GeoPoint> listGeoPoint = new ArrayList<GeoPoint>();
								for (int i = 0; i < oRuta.length(); i++) {
									JSONArray oPoint = oRuta.getJSONArray(i);
									listGeoPoint.add(new PropGeoPoint(oPoint.getDouble(1), oPoint.getDouble(0)));
								}
								_PointServicioInicio = listGeoPoint.get(0);
								if (p_StatusServicio == StatusServicio.EN_ESPERA)
									setRutas(listGeoPoint, p_ColorRuta, 11,
											TipoOverLayMapa.RUTA_SERVICIO_TAXI_ESPERA);
								else if (dibujarRuta)
									setRutas(listGeoPoint, p_ColorRuta, 11, TipoOverLayMapa.RUTA_SERVICIO_TAXI_ABORDO);
							}
							JSONObject taxi = oFeatures.getJSONObject(1).getJSONObject("properties");
							PropGeoPoint geopoint = new PropGeoPoint(actual.getLatitude(), actual.getLongitude());
							geopoint.setId(taxi.getInt("_id"));
							_TiempoServicio = taxi.getDouble("Tiempo");
							if (_TipoUsuario == TipoUsuario.Pasajero) {
								try {
									geopoint.setDistancia((int) taxi.getDouble("Distancia"));
								} catch (JSONException e) {
								}
								if (p_StatusServicio == StatusServicio.EN_ESPERA) {
									if (_LayerPosicionServicioTaxiEspera == null) {
										ArrayList<GeoPoint> listGeoPoint = new ArrayList<GeoPoint>();
										listGeoPoint.add(geopoint);
										setPuntos(listGeoPoint, R.drawable.taxi_position,
												TipoOverLayMapa.POSICION_SERVICIO_TAXI_ESPERA, new PuntoListener() {
													@Override
													public boolean onItemLongPress(int index, OverlayItem item) {
														return true;
													}

													@Override
													public boolean onItemSingleTapUp(int index, OverlayItem item) {
														PropGeoPoint geopoint = (PropGeoPoint) item.getPoint();
														showInfoTaxista(geopoint.getId(), geopoint.getDistancia(),
																StatusInfoTaxista.POR_ABORDAR);
														return true;
													}
												});
									} else {
										_LayerPosicionServicioTaxiEspera.getItem(0).getPoint()
												.setLatitudeE6(actual.getLatitudeE6());
										_LayerPosicionServicioTaxiEspera.getItem(0).getPoint()
												.setLongitudeE6(actual.getLongitudeE6());
									}
									_MapView.invalidate();
								} else {
									if (_LayerPosicionServicioTaxiAbordo == null) {
										ArrayList<GeoPoint> listGeoPoint = new ArrayList<GeoPoint>();
										listGeoPoint.add(geopoint);
										setPuntos(listGeoPoint, R.drawable.servicio_position,
												TipoOverLayMapa.POSICION_SERVICIO_TAXI_ABORDO, new PuntoListener() {
													@Override
													public boolean onItemLongPress(int index, OverlayItem item) {
														return true;
													}

													@Override
													public boolean onItemSingleTapUp(int index, OverlayItem item) {
														return true;
													}
												});
									} else {
										_LayerPosicionServicioTaxiAbordo.getItem(0).getPoint()
												.setLatitudeE6(actual.getLatitudeE6());
										_LayerPosicionServicioTaxiAbordo.getItem(0).getPoint()
												.setLongitudeE6(actual.getLongitudeE6());
									}
									_MapView.invalidate();
									_IMapController.setCenter(geopoint);
								}
							}
						}
						_PointServicioActual = actual;
						// The taximeter starts only for a service in progress.
						// refreshTarifaServicio(true, ...) ignores the call while a timer is
						// already running.
						if (p_StatusServicio == StatusServicio.EN_SERVICIO)
							refreshTarifaServicio(true, p_IdServicio);
					} else {
						Log.i("taximetro", "response vacio");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		rutaServicio.setListenerResultMensajeError(new IListenerResultMensajeError() {
			@Override
			public void onError(String p_MensajeError) {
				if (p_StatusServicio == StatusServicio.EN_ESPERA) {
					_MapView.getOverlays().remove(_LayerRutaServicioTaxiEspera);
					_MapView.getOverlays().remove(_LayerPosicionServicioTaxiEspera);
					_LayerRutaServicioTaxiEspera = null;
					_LayerPosicionServicioTaxiEspera = null;
				} else {
					_MapView.getOverlays().remove(_LayerRutaServicioTaxiAbordo);
					_MapView.getOverlays().remove(_LayerPosicionServicioTaxiAbordo);
					_LayerRutaServicioTaxiAbordo = null;
					_LayerPosicionServicioTaxiAbordo = null;
				}
			}
		});
		rutaServicio.execute(p_IdServicio);
	}

	/**
	 ************************************************************************************
	 * Realiza consulta para completar dibujar en el mapa la ruta completa desde
	 * la posicion del taxi, hasta el pasaje. Adiciona a la consulta del
	 * servicio del id del servicio brindado por el parametro, para obtener la
	 * ruta de camino mas rapido y su posicion para centrar el mapa en el
	 * movil(pasajero).
	 * 
	 * @param p_IdServicio
	 *            - Id del servicio brindado por el parametro.
	 * @param p_StatusServicio
	 *            - brindado por el parametro.
	 * @param p_ColorRuta
	 *            - Color de la ruta brindado por el parametro.
	 * @param dibujarRuta
	 *            - determina si se dibuja o no la ruta.
	 ************************************************************************************
	 */
	private void setRutaServicio(int p_IdServicio,
			final StatusServicio p_StatusServicio,
			final int p_ColorRuta,
			final boolean dibujarRuta) {

		// Forgets the layers of the other stages before the request. With EN_ESPERA the wait route
		// and passenger fields are kept.
		setNullLayers(p_StatusServicio);

		Log.i("taximetro", "p_IdServicio: " + String.valueOf(p_IdServicio));

		JSONObject jsonObject = null;
		int socketTimeout = 30000;//30 segundos
		String url = InfoAplicacion.getUrlApi() + UrlServicios.RUTA_SERVICIO + String.valueOf(p_IdServicio);
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
				url,
				jsonObject,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject oJson) {
						try {
							JSONArray oFeatures = oJson.getJSONArray("features");
							GeoPoint actual = null;
							if (oFeatures.length() > 0) { // Posicion de Ruta
								JSONArray oRuta = oFeatures.getJSONObject(0).getJSONObject("geometry")
										.getJSONArray("coordinates");
								JSONArray jsonPointActual = oFeatures.getJSONObject(1)
										.getJSONObject("geometry")
										.getJSONArray("coordinates");
								actual = new GeoPoint(jsonPointActual.getDouble(1), jsonPointActual.getDouble(0));
								if (oRuta.length() > 0) { // Puntos de la Ruta
									ArrayList<GeoPoint> listGeoPoint = new ArrayList<GeoPoint>();
									for (int i = 0; i < oRuta.length(); i++) {
										JSONArray oPoint = oRuta.getJSONArray(i);
										listGeoPoint.add(new PropGeoPoint(oPoint.getDouble(1), oPoint.getDouble(0)));
									}
									_PointServicioInicio = listGeoPoint.get(0);
									if (p_StatusServicio == StatusServicio.EN_ESPERA)
										setRutas(listGeoPoint, p_ColorRuta, 11,
												TipoOverLayMapa.RUTA_SERVICIO_TAXI_ESPERA);
									else if (dibujarRuta)
										setRutas(listGeoPoint, p_ColorRuta, 11, TipoOverLayMapa.RUTA_SERVICIO_TAXI_ABORDO);
								}
								JSONObject taxi = oFeatures.getJSONObject(1).getJSONObject("properties");
								PropGeoPoint geopoint = new PropGeoPoint(actual.getLatitude(), actual.getLongitude());
								geopoint.setId(taxi.getInt("_id"));
								_TiempoServicio = taxi.getDouble("Tiempo");
								if (_TipoUsuario == TipoUsuario.Pasajero) {
									try {
										geopoint.setDistancia((int) taxi.getDouble("Distancia"));
									} catch (JSONException e) {
									}
									if (p_StatusServicio == StatusServicio.EN_ESPERA) {
										if (_LayerPosicionServicioTaxiEspera == null) {
											ArrayList<GeoPoint> listGeoPoint = new ArrayList<GeoPoint>();
											listGeoPoint.add(geopoint);
											setPuntos(listGeoPoint, R.drawable.taxi_position,
													TipoOverLayMapa.POSICION_SERVICIO_TAXI_ESPERA, new PuntoListener() {
														@Override
														public boolean onItemLongPress(int index, OverlayItem item) {
															return true;
														}

														@Override
														public boolean onItemSingleTapUp(int index, OverlayItem item) {
															PropGeoPoint geopoint = (PropGeoPoint) item.getPoint();
															showInfoTaxista(geopoint.getId(), geopoint.getDistancia(),
																	StatusInfoTaxista.POR_ABORDAR);
															return true;
														}
													});
										} else {
											_LayerPosicionServicioTaxiEspera.getItem(0).getPoint()
													.setLatitudeE6(actual.getLatitudeE6());
											_LayerPosicionServicioTaxiEspera.getItem(0).getPoint()
													.setLongitudeE6(actual.getLongitudeE6());
										}
										_MapView.invalidate();
									} else {
										if (_LayerPosicionServicioTaxiAbordo == null) {
											ArrayList<GeoPoint> listGeoPoint = new ArrayList<GeoPoint>();
											listGeoPoint.add(geopoint);
											setPuntos(listGeoPoint, R.drawable.servicio_position,
													TipoOverLayMapa.POSICION_SERVICIO_TAXI_ABORDO, new PuntoListener() {
														@Override
														public boolean onItemLongPress(int index, OverlayItem item) {
															return true;
														}

														@Override
														public boolean onItemSingleTapUp(int index, OverlayItem item) {
															return true;
														}
													});
										} else {
											_LayerPosicionServicioTaxiAbordo.getItem(0).getPoint()
													.setLatitudeE6(actual.getLatitudeE6());
											_LayerPosicionServicioTaxiAbordo.getItem(0).getPoint()
													.setLongitudeE6(actual.getLongitudeE6());
										}
										_MapView.invalidate();
										_IMapController.setCenter(geopoint);
									}
								}
							}
							// The taxi position from the server becomes the current service point,
							// replacing my own position set earlier for a taxista.
							_PointServicioActual = actual;
							// The taximeter starts only for a service in progress. Repeated route
							// refreshes do not start a second timer.
							if (p_StatusServicio == StatusServicio.EN_SERVICIO)
								refreshTarifaServicio(true, p_IdServicio);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				},

				new Response.ErrorListener()

		{
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Log.i("Taximetro", "Error Volley: " + volleyError.getMessage());
			}
		});

		// 30 s per attempt with Volley's default retries. Errors are only logged, and the layers
		// already drawn stay as they are.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(socketTimeout,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		AppController.getInstance().addToRequestQueue(jsonObjectRequest);
	}

	/**
	 ************************************************************************************
	 * Accion que realiza al dar click al punto de taxista en el Overlay de taxi
	 * cercano. Nos permite mostrar los datos del taxista al seleccionar
	 * al taxi cercano.
	 * 
	 * @param p_IdTaxista
	 *            - Id del taxista de tipo Integer.
	 * @param p_Distancia
	 *            - Distancia a la que se encuentra el taxista de tipo Integer.
	 * @param p_StatusInfoTaxista
	 *            - Estatus del taxista.
	 ************************************************************************************
	 */
	private void showInfoTaxista(int p_IdTaxista, int p_Distancia, StatusInfoTaxista p_StatusInfoTaxista) {
		// Taps are ignored while no listener is set.
		if(_IListenerMapa != null)
			_IListenerMapa.onSelectTaxi(p_IdTaxista, p_Distancia, p_StatusInfoTaxista);
	}

	/**
	 ************************************************************************************
	 * Accion que realiza al dar click al punto del pasajero en el Overlay de
	 * posicion del pasajero. Nos permite mostrar los datos del pasajero al
	 * seleccionar al pasajero.
	 * 
	 * @param p_Properties
	 *            - Propiedades del pasajero.
	 * @param p_TipoDestino
	 *            - Enumerador que indica el tipo de destino para el taxista.
	 ************************************************************************************
	 */
	private void showInfoPasajero(String p_Properties, TipoDestino p_TipoDestino) {
		if(_IListenerMapa != null) _IListenerMapa.onSelectPasajero(p_Properties,p_TipoDestino);
	}

	/**
	 ************************************************************************************
	 * Nos permite borrar datos de los layers o Overlays segun su estado de
	 * servicio al realizar consultas.
	 * 
	 * @param p_StatusServicio
	 *            - Enumerador que nos permitira realizar el metodo. Realiza los
	 *            borrados.
	 ************************************************************************************
	 */
	private void setNullLayers(StatusServicio p_StatusServicio) {
		// This only forgets the references to layers that do not belong to the given stage. The
		// overlays stay in the MapView list until they are removed or clear() is called. A null
		// reference makes the guarded draw methods request their data again. The mi ubicacion and
		// SOS layers are never touched here.
		switch (p_StatusServicio) {
		case EN_SOLICITAR:
			_LayerPosicionServicioTaxiEspera = null;
			_LayerRutaServicioTaxiEspera = null;
			_LayerPosicionPasajero = null;
			_LayerRutaPropuesta = null;
			_LayerPosicionServicioTaxiAbordo = null;
			_LayerRutaServicioTaxiAbordo = null;
			break;
		case EN_ESPERA:
			_LayerTaxisCercanos = null;
			_LayerPosicionServicioTaxiAbordo = null;
			_LayerRutaServicioTaxiAbordo = null;
			break;
		case EN_SERVICIO:
			_LayerTaxisCercanos = null;
			_LayerPosicionServicioTaxiEspera = null;
			_LayerRutaServicioTaxiEspera = null;
			_LayerPosicionPasajero = null;
			_LayerRutaPropuesta = null;
			break;
		}

	}

	/**
	 ************************************************************************************
	 * Nos permite borrar datos de los layers o Overlays.
	 ************************************************************************************
	 */
	public void setNullLayers() {
		// Forgets every layer and route point, resets the elapsed time and stops the taximeter.
		// Overlays already on the map are not removed, so pair this with clear() to empty the map.
		_LayerMiUbicacion = null;
		_LayerTaxisCercanos = null;
		_LayerPosicionServicioTaxiEspera = null;
		_LayerRutaServicioTaxiEspera = null;
		_LayerPosicionPasajero = null;
		_LayerRutaPropuesta = null;
		_LayerPosicionServicioTaxiAbordo = null;
		_LayerRutaServicioTaxiAbordo = null;
		_LayerPosicionSOS = null;
		_LayerRutaSOS = null;
		_PointServicioActual = null;
		_PointServicioInicio = null;
		_TiempoServicio = 0;
		_FirstRunTarifa = false;
		refreshTarifaServicio(false, 0);
	}
}
