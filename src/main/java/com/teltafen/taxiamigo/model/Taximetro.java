/*
 * A plain data holder for a service's taximeter figures: a flag, a total cost, distance, time, the
 * banderazo, the cycle costs and sizes, a minimum fare, a night factor and a night window given as
 * start and end hour and minute. It does no arithmetic and no checks: every setter stores its
 * argument as given, and each getter returns the field unchanged.
 */
package com.teltafen.taxiamigo.model;

/**
 * A service's taximeter tariff and reading; kept as JSON in the preferences.
 */
public class Taximetro {

    /**
     * A primitive boolean, so it reads false until setAplicaTaximetro is called.
     */
    private boolean _AplicaTaximetro;
    /**
     * This field and the next five are boxed Doubles. They stay null until set, so their getters
     * can return null, and unboxing such a value, for example in getCostoTotal() + 1, throws
     * NullPointerException.
     */
    private Double _CostoTotal;
    private Double _Distancia;
    private Double _Tiempo;
    private Double _Banderazo;
    private Double _Costo_Ciclo;
    private Double _Costo_Ciclo_Tiempo;
    /**
     * The fields from here on are primitives, so an unset value reads as 0, not null.
     */
    private double _Segundo_X_Ciclo;
    private double _Metros_X_Distancia;
    private double _Tarifa_Minima;
    private double _Factor_Nocturno;
    private int _IdServicio;
    /**
     * The night window is kept as four separate ints. Nothing checks that hours lie within 0–23 or
     * minutes within 0–59, and nothing compares the start with the end.
     */
    private int _HoraInicioNocturno;
    private int _MinutoInicioNocturno;
    private int _HoraTerminoNocturno;
    private int _MinutoTerminoNocturno;
    private String _Descripcion;

    public boolean getAplicaTaximetro() {
        return _AplicaTaximetro;
    }

    public void setAplicaTaximetro(boolean p_AplicaTaximetro) {
        _AplicaTaximetro = p_AplicaTaximetro;
    }

    public Double getCostoTotal() {
        return _CostoTotal;
    }

    /**
     * Accepts null, which clears a cost set earlier.
     */
    public void setCostoTotal(Double p_CostoTotal) {
        _CostoTotal = p_CostoTotal;
    }

    public Double getDistancia() {
        return _Distancia;
    }

    public void setDistancia(Double p_Distancia) {
        _Distancia = p_Distancia;
    }

    public Double getTiempo() {
        return _Tiempo;
    }

    public void setTiempo(Double p_Tiempo) {
        _Tiempo = p_Tiempo;
    }

    public Double getBanderazo() {
        return _Banderazo;
    }

    public void setBanderazo(Double p_Banderazo) {
        _Banderazo = p_Banderazo;
    }

    public Double getCosto_Ciclo() {
        return _Costo_Ciclo;
    }

    public void setCosto_Ciclo(Double p_Costo_Ciclo) {
        _Costo_Ciclo = p_Costo_Ciclo;
    }

    public Double getCosto_Ciclo_Tiempo() {
        return _Costo_Ciclo_Tiempo;
    }

    public void setCosto_Ciclo_Tiempo(Double p_Costo_Ciclo_Tiempo) {
        _Costo_Ciclo_Tiempo = p_Costo_Ciclo_Tiempo;
    }

    public double getSegundo_X_Ciclo() {
        return _Segundo_X_Ciclo;
    }

    public void setSegundo_X_Ciclo(double p_Segundo_X_Ciclo) {
        _Segundo_X_Ciclo = p_Segundo_X_Ciclo;
    }

    public double getMetros_X_Distancia() {
        return _Metros_X_Distancia;
    }

    public void setMetros_X_Distancia(double p_Metros_X_Distancia) {
        _Metros_X_Distancia = p_Metros_X_Distancia;
    }

    public double getTarifa_Minima() {
        return _Tarifa_Minima;
    }

    public void setTarifa_Minima(double p_Tarifa_Minima) {
        _Tarifa_Minima = p_Tarifa_Minima;
    }

    public double getFactor_Nocturno() {
        return _Factor_Nocturno;
    }

    public void setFactor_Nocturno(double p_Factor_Nocturno) {
        _Factor_Nocturno = p_Factor_Nocturno;
    }

    /**
     * 0 until set, since the field is a primitive int.
     */
    public int getIdServicio() {
        return _IdServicio;
    }

    public void setIdServicio(int p_IdServicio) {
        _IdServicio = p_IdServicio;
    }

    public int getHoraInicioNocturno() {
        return _HoraInicioNocturno;
    }

    public void setHoraInicioNocturno(int p_HoraInicioNocturno) {
        _HoraInicioNocturno = p_HoraInicioNocturno;
    }

    public int getMinutoInicioNocturno() {
        return _MinutoInicioNocturno;
    }

    public void setMinutoInicioNocturno(int p_MinutoInicioNocturno) {
        _MinutoInicioNocturno = p_MinutoInicioNocturno;
    }

    public int getHoraTerminoNocturno() {
        return _HoraTerminoNocturno;
    }

    public void setHoraTerminoNocturno(int p_HoraTerminoNocturno) {
        _HoraTerminoNocturno = p_HoraTerminoNocturno;
    }

    public int getMinutoTerminoNocturno() {
        return _MinutoTerminoNocturno;
    }

    public void setMinutoTerminoNocturno(int p_MinutoTerminoNocturno) {
        _MinutoTerminoNocturno = p_MinutoTerminoNocturno;
    }

    public void setDescripcion(String p_Descripcion) {
        _Descripcion = p_Descripcion;
    }
}
