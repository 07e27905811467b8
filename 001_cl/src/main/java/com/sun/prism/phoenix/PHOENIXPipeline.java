/*
 * Provides a single shared Prism pipeline that reports no 3D, vsync or shader support and hands
 * out one lazily created PHOENIXResourceFactory. getResourceFactory wraps its screen in a list and
 * delegates to getDefaultResourceFactory, which builds the factory under double-checked locking on
 * a volatile field. dispose clears that field and disposes the old factory, so a later request
 * builds a fresh one.
 */
package com.sun.prism.phoenix;

import com.sun.glass.ui.Screen;
import com.sun.prism.GraphicsPipeline;
import com.sun.prism.ResourceFactory;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Minimal JavaFX Prism pipeline for Phoenix VM.
 *
 * <p>It does not expose 3D, vsync or shader capabilities through this
 * class.</p>
 */
public final class PHOENIXPipeline extends GraphicsPipeline {

    private static final Logger LOGGER = Logger.getLogger(PHOENIXPipeline.class.getName());

    private static final PHOENIXPipeline INSTANCE = new PHOENIXPipeline();

    /**
     * Volatile so the unlocked first read in getDefaultResourceFactory sees a fully constructed
     * factory; null until the first request and again after dispose.
     */
    private volatile PHOENIXResourceFactory defaultResourceFactory;

    private PHOENIXPipeline() {
        LOGGER.info("PHOENIXPipeline constructed");
    }

    public static PHOENIXPipeline getInstance() {
        LOGGER.info("PHOENIXPipeline.getInstance()");
        return INSTANCE;
    }

    @Override
    public boolean init() {
        LOGGER.info("PHOENIXPipeline.init() ENTER");
        // init does no setup beyond logging, so it reports success.
        try {
            LOGGER.info("PHOENIXPipeline.init() SUCCESS");
            return true;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "PHOENIXPipeline.init() FAILED", t);
            return false;
        }
    }

    @Override
    public ResourceFactory getDefaultResourceFactory(List<Screen> screens) {
        LOGGER.info("PHOENIXPipeline.getDefaultResourceFactory() screens=" + screens);

        // Double-checked locking: the unlocked read skips the monitor once a factory exists, and
        // the second read inside the lock stops two threads that both saw null from each creating
        // a factory.
        PHOENIXResourceFactory factory = defaultResourceFactory;
        if (factory == null) {
            synchronized (this) {
                factory = defaultResourceFactory;
                if (factory == null) {
                    factory = new PHOENIXResourceFactory();
                    defaultResourceFactory = factory;
                    LOGGER.info("PHOENIXResourceFactory created: " + factory);
                }
            }
        }
        return factory;
    }

    @Override
    public ResourceFactory getResourceFactory(Screen screen) {
        LOGGER.info("PHOENIXPipeline.getResourceFactory() screen=" + screen);
        // A single shared resource factory serves every screen.
        return getDefaultResourceFactory(screen == null ? Collections.emptyList() : Collections.singletonList(screen));
    }

    @Override
    public boolean is3DSupported() {
        return false;
    }

    @Override
    public boolean isVsyncSupported() {
        return false;
    }

    @Override
    public boolean supportsShaderType(ShaderType shaderType) {
        return false;
    }

    @Override
    public boolean supportsShaderModel(ShaderModel shaderModel) {
        return false;
    }

    @Override
    public int getAdapterOrdinal(Screen screen) {
        // Every screen maps to adapter 0, matching the single shared factory.
        return 0;
    }

    @Override
    public void dispose() {
        LOGGER.info("PHOENIXPipeline.dispose()");
        // The field is cleared before disposing so the next getDefaultResourceFactory call creates
        // a new factory; a failure in the old factory's dispose is only logged, never thrown.
        PHOENIXResourceFactory factory = defaultResourceFactory;
        defaultResourceFactory = null;
        if (factory != null) {
            try {
                factory.dispose();
            } catch (Throwable t) {
                LOGGER.log(Level.WARNING, "Error disposing PHOENIXResourceFactory", t);
            }
        }
    }
}
