package com.teltafen.taxiamigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.teltafen.taxiamigo.enumeradores.TipoUsuario;
import com.teltafen.taxiamigo.servicios.PositionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;

@RunWith(PruebaRunner.class)
public class InicioTest {

    /** J1: the start shows the map screen of a saved passenger, and asks for the position service. */
    @Test
    public void pasajeroVeElMapaYSolicitar() throws Exception {
        Escenario escenario = new Escenario(1, "pasajero-1", TipoUsuario.Pasajero);
        Escenario.fix(19.4326, -99.1332);
        final MainActivity actividad = escenario.inicia(false);

        assertNotNull(actividad.findViewById(R.id.maptrakin));
        assertTrue(Escenario.serviciosPedidos().contains(PositionService.class.getName()));
        Escenario.espera(() -> actividad.findViewById(R.id.ImageButton1).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, actividad.findViewById(R.id.ImageButton5).getVisibility());
    }
}
