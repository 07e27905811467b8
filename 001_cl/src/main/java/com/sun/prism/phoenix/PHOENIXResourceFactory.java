/*
 * Creates the software textures, render targets, presentables and shape reps used by this
 * pipeline, and throws for 3D resources. The creation methods that check disposal return null once
 * the factory is disposed, before any argument check, so a disposed factory never throws for bad
 * arguments there. Textures share one PHOENIXTextureResourcePool held for the factory's lifetime.
 * Any PHOENIXTexture, render targets included, counts as compatible.
 */
package com.sun.prism.phoenix;

import com.sun.prism.MediaFrame;
import com.sun.prism.Mesh;
import com.sun.prism.MeshView;
import com.sun.prism.PhongMaterial;
import com.sun.prism.PixelFormat;
import com.sun.prism.Presentable;
import com.sun.prism.PresentableState;
import com.sun.prism.RTTexture;
import com.sun.prism.Texture;
import com.sun.prism.impl.BaseResourceFactory;
import com.sun.prism.impl.TextureResourcePool;
import com.sun.prism.shape.ShapeRep;

import java.util.logging.Logger;

public final class PHOENIXResourceFactory extends BaseResourceFactory {

    private static final Logger LOGGER = Logger.getLogger(PHOENIXResourceFactory.class.getName());

    /**
     * One pool per factory, created with it and returned unchanged by getTextureResourcePool.
     */
    private final PHOENIXTextureResourcePool textureResourcePool = new PHOENIXTextureResourcePool();

    public PHOENIXResourceFactory() {
        LOGGER.info("Phoenix JavaFX ResourceFactory created");
    }

    @Override
    public TextureResourcePool getTextureResourcePool() {
        return textureResourcePool;
    }

    @Override
    public Texture createTexture(PixelFormat formatHint,
                                 Texture.Usage usageHint,
                                 Texture.WrapMode wrapMode,
                                 int width,
                                 int height) {
        // Delegates with mipmapping off.
        return createTexture(formatHint, usageHint, wrapMode, width, height, false);
    }

    @Override
    public Texture createTexture(PixelFormat formatHint,
                                 Texture.Usage usageHint,
                                 Texture.WrapMode wrapMode,
                                 int width,
                                 int height,
                                 boolean useMipmap) {
        // Disposal is checked first, so a disposed factory yields null even for null or invalid
        // arguments.
        if (checkDisposed()) {
            return null;
        }
        if (formatHint == null) {
            throw new NullPointerException("formatHint");
        }
        if (usageHint == null) {
            throw new NullPointerException("usageHint");
        }
        if (wrapMode == null) {
            throw new NullPointerException("wrapMode");
        }
        // Both sides must be at least 1, so 0x10 throws.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid Phoenix texture size: " + width + "x" + height);
        }

        LOGGER.fine("Phoenix createTexture: " + width + "x" + height
                + " format=" + formatHint + " wrap=" + wrapMode + " mipmap=" + useMipmap);
        return new PHOENIXTexture(this, formatHint, wrapMode, width, height, useMipmap);
    }

    @Override
    public Texture createTexture(MediaFrame frame) {
        if (checkDisposed()) {
            return null;
        }
        if (frame == null) {
            throw new NullPointerException("frame");
        }
        // A non-null frame only logs a warning and gives null.
        LOGGER.warning("Phoenix JavaFX MediaFrame texture not implemented yet");
        return null;
    }

    @Override
    public boolean isFormatSupported(PixelFormat format) {
        if (format == null) {
            return false;
        }
        // Five formats report true; any other value gives false.
        switch (format) {
            case BYTE_RGB:
            case BYTE_BGRA_PRE:
            case BYTE_GRAY:
            case BYTE_ALPHA:
            case INT_ARGB_PRE:
                return true;
            default:
                return false;
        }
    }

    @Override
    public int getMaximumTextureSize() {
        // A fixed cap of 8192 per side, reported to callers.
        return 8192;
    }

    @Override
    public int getRTTWidth(int width, Texture.WrapMode wrapMode) {
        // Render-target sizes are used as given, with no rounding up, whatever the wrap mode.
        return width;
    }

    @Override
    public int getRTTHeight(int height, Texture.WrapMode wrapMode) {
        return height;
    }

    @Override
    public RTTexture createRTTexture(int width,
                                     int height,
                                     Texture.WrapMode wrapMode) {
        // Delegates with MSAA off.
        return createRTTexture(width, height, wrapMode, false);
    }

    @Override
    public RTTexture createRTTexture(int width,
                                     int height,
                                     Texture.WrapMode wrapMode,
                                     boolean msaa) {
        if (checkDisposed()) {
            return null;
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid Phoenix RTTexture size: " + width + "x" + height);
        }
        // The flag only adds a log entry; the four-argument PHOENIXRTTexture constructor is used,
        // so isMSAA on the result is false.
        if (msaa) {
            LOGGER.fine("Phoenix RTTexture requested with MSAA; using non-MSAA software surface");
        }
        return new PHOENIXRTTexture(this, width, height, wrapMode);
    }

    @Override
    public boolean isCompatibleTexture(com.sun.prism.Texture tex) {
        // Also accepts PHOENIXRTTexture, since it extends PHOENIXTexture; null gives false.
        return tex instanceof PHOENIXTexture;
    }

    @Override
    public Presentable createPresentable(PresentableState presentableState) {
        if (checkDisposed()) {
            return null;
        }
        if (presentableState == null) {
            throw new NullPointerException("presentableState");
        }
        LOGGER.fine("Phoenix createPresentable");
        // Each call builds a new PHOENIXPresentable tied to this factory and the given state.
        return new PHOENIXPresentable(this, presentableState);
    }

    @Override
    public ShapeRep createPathRep() {
        LOGGER.fine("Phoenix createPathRep");
        // Path, round-rect, ellipse and arc reps are all the same stateless PHOENIXShapeRep, with
        // a new instance per call and no disposal check.
        return new PHOENIXShapeRep();
    }

    @Override
    public ShapeRep createRoundRectRep() {
        LOGGER.fine("Phoenix createRoundRectRep");
        return new PHOENIXShapeRep();
    }

    @Override
    public ShapeRep createEllipseRep() {
        LOGGER.fine("Phoenix createEllipseRep");
        return new PHOENIXShapeRep();
    }

    @Override
    public ShapeRep createArcRep() {
        LOGGER.fine("Phoenix createArcRep");
        return new PHOENIXShapeRep();
    }

    @Override
    public PhongMaterial createPhongMaterial() {
        // This and the two methods below always throw rather than returning null.
        throw new UnsupportedOperationException("Phoenix JavaFX 3D PhongMaterial is not supported yet");
    }

    @Override
    public MeshView createMeshView(Mesh mesh) {
        throw new UnsupportedOperationException("Phoenix JavaFX 3D MeshView is not supported yet");
    }

    @Override
    public Mesh createMesh() {
        throw new UnsupportedOperationException("Phoenix JavaFX 3D Mesh is not supported yet");
    }

    @Override
    public void dispose() {
        LOGGER.info("Disposing Phoenix JavaFX ResourceFactory");
        super.dispose();
    }
}
