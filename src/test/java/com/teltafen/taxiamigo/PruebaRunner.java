package com.teltafen.taxiamigo;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric, with the server stand-in loaded once for the whole JVM and not per sandbox. */
public class PruebaRunner extends RobolectricTestRunner {

    public PruebaRunner(Class<?> p_Clase) throws InitializationError {
        super(p_Clase);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod p_Metodo) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(p_Metodo)).doNotAcquirePackage("servidor").build();
    }
}
