/*
 * Robolectric tests that drive the app's dialogs through their real views. They cover picking an
 * admin from a list, the minimum-length text input, the driver info dialog in its LIBRE, OCUPADO
 * and ABORDADO states, and the time texts of the driver and taximeter dialogs. Each dialog
 * fragment is shown through a transaction, and then the main looper is idled so its view exists
 * before any assertion. Callback results are collected as strings in recibido, so a single
 * toString comparison checks which callbacks fired, with what values, and in what order.
 */
package com.teltafen.taxiamigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.teltafen.taxiamigo.enumeradores.StatusInfoTaxista;
import com.teltafen.taxiamigo.interfaces.IListenerInfoTaxistaResult;
import com.teltafen.taxiamigo.interfaces.IListenerItemUsuarioAdminSelected;
import com.teltafen.taxiamigo.interfaces.IListenerResult;
import com.teltafen.taxiamigo.model.UsuarioAdmin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogosTest {

    /**
     * Fixture driver with _id 10, a Raiting of 45 and a Distancia of 500. Its Foto is an empty
     * string.
     */
    private static final String TAXISTA = "{\"_id\":10,\"Nombre\":\"Jorge \",\"Apellidos\":\"Martinez Hernandez Villa\","
            + "\"Telefono\":\"5511112222\",\"Foto\":\"\",\"Raiting\":45,\"Distancia\":500,"
            + "\"Taxis\":[{\"NumeroEconomico\":\"A-101\",\"Modelo\":\"2015\",\"Placas\":\"123-ABC\",\"ConWifi\":true,\"ConClima\":false}]}";

    private FragmentActivity actividad;
    /**
     * JUnit makes a new test instance for each test method, so this list starts empty in every
     * test.
     */
    private final List<String> recibido = new ArrayList<String>();

    @Before
    public void prepara() {
        // setup() takes the activity through create, start and resume, so the dialogs have a live
        // host.
        actividad = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** J23: one row per admin in the list's order; a tap hands that admin over and closes. */
    @Test
    public void usuariosAdminListaYEntregaElTocado() throws Exception {
        // Two complete admins. The second sets Foto to an explicit null and the first leaves it
        // out; both are still expected as rows.
        JSONArray admins = new JSONArray("[{\"_id\":1,\"Nombre\":\"Eva\",\"ApellidoPaterno\":\"Ruiz\",\"ApellidoMaterno\":\"Paz\",\"Clave\":\"E1\"},"
                + "{\"_id\":2,\"Nombre\":\"Raul\",\"ApellidoPaterno\":\"Lara\",\"ApellidoMaterno\":\"Gil\",\"Clave\":\"R2\",\"Foto\":null}]");
        final UsuarioAdmin[] elegido = new UsuarioAdmin[1];
        DialogUsuariosAdminOnLine dialogo = new DialogUsuariosAdminOnLine(actividad, admins);
        dialogo.setIListenerItemUsuarioAdminSelected(new IListenerItemUsuarioAdminSelected() {
            @Override
            public void onSelectedUsuarioAdmin(UsuarioAdmin p_UsuarioAdmin) {
                elegido[0] = p_UsuarioAdmin;
            }
        });
        dialogo.show();
        ListView lista = (ListView) dialogo.findViewById(R.id.listViewUsuariosAdmin);
        assertEquals(2, lista.getAdapter().getCount());
        // Clicks position 1 with id 2, using the adapter's own row view for that position.
        lista.performItemClick(lista.getAdapter().getView(1, null, lista), 1, 2);
        // assertSame requires the exact object the adapter holds for row 1, not an equal copy.
        assertSame(lista.getAdapter().getItem(1), elegido[0]);
        // A tap must also dismiss the dialog.
        assertFalse(dialogo.isShowing());

        // An entry with only _id and Nombre. The test expects the list to get no adapter at all
        // rather than a partial row.
        DialogUsuariosAdminOnLine incompleto = new DialogUsuariosAdminOnLine(actividad, new JSONArray("[{\"_id\":3,\"Nombre\":\"Sin clave\"}]"));
        incompleto.show();
        assertNull(((ListView) incompleto.findViewById(R.id.listViewUsuariosAdmin)).getAdapter());
    }

    /** J24: the trimmed text goes out at the minimum length; shorter text shows the error and stays. */
    @Test
    public void entradaEntregaTextoRecortadoConLongitudMinima() {
        ImputDialogCustom dialogo = new ImputDialogCustom(actividad);
        dialogo.setMinLength(3);
        dialogo.setListenerResult(new IListenerResult() {
            @Override
            public void onProcessFinish(String p_Response) {
                recibido.add(p_Response);
            }
        });
        dialogo.show();
        EditText txt = (EditText) dialogo.findViewById(R.id.txtString);

        // Trims to "ab", which is 2 characters and below the minimum of 3, so nothing is delivered
        // and the dialog stays open.
        txt.setText("  ab  ");
        dialogo.findViewById(R.id.btnOK).performClick();
        assertTrue(dialogo.isShowing());
        assertTrue(recibido.isEmpty());
        // The error text includes the configured minimum length.
        assertEquals("La cadena debe tener por lo menos 3 carácter(es)", txt.getError().toString());

        // Trims to "abc", exactly 3 characters, so it is accepted: the listener gets one entry and
        // the dialog closes.
        txt.setText("  abc ");
        dialogo.findViewById(R.id.btnOK).performClick();
        assertEquals("[abc]", recibido.toString());
        assertFalse(dialogo.isShowing());
    }

    private View muestraTaxista(StatusInfoTaxista p_Status, boolean p_PuedeSolicitar) {
        // Takes the driver as JSON text, the status to display, and whether a request is allowed.
        DialogInfoTaxista dialogo = DialogInfoTaxista.getInstance(TAXISTA, p_Status, p_PuedeSolicitar);
        dialogo.setIListenerServicio(new IListenerInfoTaxistaResult() {
            @Override
            public void onContinuar(int p_IdTaxista) {
                recibido.add("continuar " + p_IdTaxista);
            }

            @Override
            public void onLLamar(String p_Telefono) {
                recibido.add("llamar " + p_Telefono);
            }

            @Override
            public void onCalificar(double p_Calificacion, int p_IdTaxista, String p_Observaciones) {
                recibido.add("calificar " + p_Calificacion + " " + p_IdTaxista + " " + p_Observaciones);
            }
        });
        dialogo.show(actividad.getSupportFragmentManager().beginTransaction(), "info");
        // Idling runs the pending transaction, so the fragment's view is created before getView
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return dialogo.getView();
    }

    /** DialogInfoTaxista, LIBRE and OCUPADO: Continuar hands the driver over; a blocked account only closes. */
    @Test
    public void infoTaxistaLibreYOcupado() {
        View libre = muestraTaxista(StatusInfoTaxista.LIBRE, true);
        // Expects the first name and the surnames joined and cut to their first 23 characters,
        // followed by a period.
        assertEquals("Jorge Martinez Hernande.", InicioTest.texto(libre, R.id.txtDialogInfoTaxistaNombre));
        // 500 m at 4.166 m/s is about 120 s, which is above 60, so it is shown as 2 whole minutes.
        assertEquals("500 mts, 2  min.", InicioTest.texto(libre, R.id.txtDialogInfoTaxistaDistancia));
        assertEquals("Estatus: Libre", InicioTest.texto(libre, R.id.txtDialogInfoTaxistaEstatus));
        // The stored Raiting of 45 is shown as 45 / 10 = 4.5 stars.
        assertEquals(4.5f, ((RatingBar) libre.findViewById(R.id.rtbDialogInfoTaxistaRating)).getRating(), 0.01);
        assertNull(libre.findViewById(R.id.txtObservaciones));
        assertEquals("Continuar", InicioTest.texto(libre, R.id.btnDialogInfoTaxistaOK));
        libre.findViewById(R.id.btnDialogInfoTaxistaOK).performClick();

        View ocupado = muestraTaxista(StatusInfoTaxista.OCUPADO, false);
        // With requests not allowed the button shows this label, and clicking it fires no
        // callback. recibido therefore holds only the earlier LIBRE click, with driver id 10.
        assertEquals("Cuenta Bloqueda", InicioTest.texto(ocupado, R.id.btnDialogInfoTaxistaOK));
        ocupado.findViewById(R.id.btnDialogInfoTaxistaOK).performClick();
        assertEquals("[continuar 10]", recibido.toString());
    }

    /** DialogInfoTaxista, ABORDADO: Calificar hands over rating x 10 and the remarks. */
    @Test
    public void infoTaxistaAbordadoCalifica() {
        View vista = muestraTaxista(StatusInfoTaxista.ABORDADO, false);
        assertEquals("Calificar al Conductor", InicioTest.texto(vista, R.id.lblTitulo));
        // The ABORDADO layout has no status text.
        assertNull(vista.findViewById(R.id.txtDialogInfoTaxistaEstatus));
        ((RatingBar) vista.findViewById(R.id.rtbDialogInfoTaxistaRating)).setRating(4);
        ((EditText) vista.findViewById(R.id.txtObservaciones)).setText("Muy amable");
        vista.findViewById(R.id.btnDialogInfoTaxistaOK).performClick();
        // 4 stars times 10 gives 40.0, followed by the driver id 10 and the remarks text.
        assertEquals("[calificar 40.0 10 Muy amable]", recibido.toString());
    }

    /** The time estimate at 4.166 m/s: whole seconds up to 60, whole minutes above. */
    @Test
    public void estimacionDeTiempoDelTaxista() {
        // 250 m at 4.166 m/s is about 60.01 s; the test expects this to stay in seconds and show
        // as 60.
        DialogInfoTaxista dialogo = DialogInfoTaxista.getInstance(TAXISTA.replace("\"Distancia\":500", "\"Distancia\":250"), StatusInfoTaxista.LIBRE, true);
        dialogo.show(actividad.getSupportFragmentManager().beginTransaction(), "info");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("250 mts, 60  seg.", InicioTest.texto(dialogo.getView(), R.id.txtDialogInfoTaxistaDistancia));
    }

    /** DialogTaximetro's time text: seconds, minutes, hours, and whole days dropped. */
    @Test
    public void textoDelTiempoDelTaximetro() {
        // 59 stays in seconds. 125 s is 2 min 5 s, giving 02:05. 90000 s is 25 h, and dropping the
        // whole day leaves 01:00:00.
        String[][] casos = {{"59", "59 seg."}, {"125", "02:05 min."}, {"90000", "01:00:00 hrs."}};
        for (String[] caso : casos) {
            // The third argument carries the elapsed seconds; the other arguments are zero.
            DialogTaximetro dialogo = DialogTaximetro.getInstance(0d, 0d, Double.valueOf(caso[0]), 0);
            // A distinct tag for each case, because all three dialogs are added to the same
            // fragment manager.
            dialogo.show(actividad.getSupportFragmentManager().beginTransaction(), "taximetro" + caso[0]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(caso[1], InicioTest.texto(dialogo.getView(), R.id.lblTiempoTranscurrido));
        }
    }
}
