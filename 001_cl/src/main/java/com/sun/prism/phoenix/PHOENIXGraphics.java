/*
 * Implements Prism's Graphics in software. The state setters only store the transform, clip,
 * paint, stroke, composite mode and extra alpha. Each drawing call opens a fresh Java2D context
 * through begin, which applies that state to the shared surface. Prism shapes are converted to AWT
 * paths by toAwt and Prism paints to AWT paints by toAwtPaint, which lays proportional paints over
 * the node's or the shape's bounds. Textures become BufferedImages through imageOf: INT_ARGB_PRE
 * textures share their int array, and other formats are converted by toImage. Camera, lights,
 * depth and 3D flags are stored and returned but never change what is drawn.
 */
package com.sun.prism.phoenix;

import com.sun.glass.ui.Screen;
import com.sun.javafx.font.FontStrike;
import com.sun.javafx.font.phoenix.PHOENIXFontStrike;
import com.sun.javafx.geom.Ellipse2D;
import com.sun.javafx.geom.Line2D;
import com.sun.javafx.geom.PathIterator;
import com.sun.javafx.geom.RectBounds;
import com.sun.javafx.geom.Rectangle;
import com.sun.javafx.geom.RoundRectangle2D;
import com.sun.javafx.geom.Shape;
import com.sun.javafx.geom.transform.Affine3D;
import com.sun.javafx.geom.transform.BaseTransform;
import com.sun.javafx.geom.transform.GeneralTransform3D;
import com.sun.javafx.scene.text.GlyphList;
import com.sun.javafx.sg.prism.NGCamera;
import com.sun.javafx.sg.prism.NGLightBase;
import com.sun.javafx.sg.prism.NodePath;
import com.sun.prism.BasicStroke;
import com.sun.prism.CompositeMode;
import com.sun.prism.Graphics;
import com.sun.prism.Image;
import com.sun.prism.PixelFormat;
import com.sun.prism.RTTexture;
import com.sun.prism.RenderTarget;
import com.sun.prism.ResourceFactory;
import com.sun.prism.Texture;
import com.sun.prism.paint.Color;
import com.sun.prism.paint.Gradient;
import com.sun.prism.paint.ImagePattern;
import com.sun.prism.paint.LinearGradient;
import com.sun.prism.paint.Paint;
import com.sun.prism.paint.RadialGradient;
import com.sun.prism.paint.Stop;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.color.ColorSpace;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.List;

/**
 * Software Prism Graphics over a PHOENIXRTTexture. Java2D draws straight into the render target's
 * INT_ARGB_PRE int array through a BufferedImage that shares it, so every operation lands in the
 * pixels that PHOENIXPresentable copies out.
 */
public final class PHOENIXGraphics implements Graphics {

    /**
     * The masks take red, green and blue from the low three bytes and alpha from the top byte,
     * with premultiplied set. This is the layout that Color.getIntArgbPre gives and that toImage
     * packs.
     */
    private static final DirectColorModel ARGB_PRE = new DirectColorModel(
            ColorSpace.getInstance(ColorSpace.CS_sRGB), 32,
            0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000, true, DataBuffer.TYPE_INT);

    private final PHOENIXRTTexture target;
    /**
     * The surface is built once, over the array the target returns at construction. Its width is
     * the framebuffer stride, so it covers padding columns beyond the content area too.
     */
    private final BufferedImage surface;
    /**
     * A full 3D affine is kept, but begin passes only its 2D part to Java2D.
     */
    private final Affine3D transform = new Affine3D();

    /**
     * The clip is held in device pixels. setClipRect and getClipRect copy it, while
     * getClipRectNoClone hands out the field itself.
     */
    private Rectangle clipRect;
    private int clipRectIndex;
    private boolean hasPreCullingBits;
    private float extraAlpha = 1.0f;
    private Paint paint = Color.BLACK;
    private BasicStroke stroke = new BasicStroke();
    private CompositeMode compositeMode = CompositeMode.SRC_OVER;
    private boolean antialiasedShape = true;
    /**
     * When set, proportional paints are laid over these bounds instead of the bounds of each drawn
     * shape.
     */
    private RectBounds nodeBounds;
    private NGCamera camera;
    private boolean depthTest;
    private boolean depthBuffer;
    private boolean state3D;
    private NGLightBase[] lights;
    private NodePath renderRoot;
    private float pixelScaleX = 1.0f;
    private float pixelScaleY = 1.0f;

    public PHOENIXGraphics(PHOENIXRTTexture target) {
        if (target == null) {
            throw new NullPointerException("target");
        }
        this.target = target;
        this.surface = wrap(target.getFramebuffer(), target.getFramebufferStride(), target.getPhysicalHeight());
    }

    /**
     * A TYPE_INT_ARGB_PRE image whose raster is the given array itself, so Java2D writes land in
     * it without a copy.
     */
    static BufferedImage wrap(int[] pixels, int width, int height) {
        // The array must hold at least width * height ints, and the scanline stride equals the
        // width. Example: width 64 and height 32 use the first 2048 ints.
        WritableRaster raster = Raster.createPackedRaster(
                new DataBufferInt(pixels, width * height), width, height, width,
                ARGB_PRE.getMasks(), null);
        return new BufferedImage(ARGB_PRE, raster, true, null);
    }

    // ------------------------------------------------------------------ transform

    @Override
    public BaseTransform getTransformNoClone() {
        return transform;
    }

    @Override
    public void setTransform(BaseTransform xform) {
        // A null transform resets to identity.
        if (xform == null) {
            transform.setToIdentity();
        } else {
            transform.setTransform(xform);
        }
    }

    @Override
    public void setTransform(double m00, double m10, double m01, double m11, double m02, double m12) {
        // Prism passes the 2D matrix column by column, while Affine3D takes rows. So m01 fills the
        // mxy slot and m10 fills myx. The z row is set to 0, 0, 1, 0.
        transform.setTransform(m00, m01, 0, m02, m10, m11, 0, m12, 0, 0, 1, 0);
    }

    @Override
    public void setTransform3D(double mxx, double mxy, double mxz, double mxt,
                               double myx, double myy, double myz, double myt,
                               double mzx, double mzy, double mzz, double mzt) {
        transform.setTransform(mxx, mxy, mxz, mxt, myx, myy, myz, myt, mzx, mzy, mzz, mzt);
    }

    @Override
    public void transform(BaseTransform xform) {
        // The given transform is concatenated on the right, so it applies to coordinates before
        // the existing transform does.
        transform.concatenate(xform);
    }

    @Override
    public void translate(float tx, float ty) {
        transform.translate(tx, ty);
    }

    @Override
    public void translate(float tx, float ty, float tz) {
        transform.translate(tx, ty, tz);
    }

    @Override
    public void scale(float sx, float sy) {
        transform.scale(sx, sy);
    }

    @Override
    public void scale(float sx, float sy, float sz) {
        transform.scale(sx, sy, sz);
    }

    @Override
    public void setPerspectiveTransform(GeneralTransform3D perspectiveTransform) {
        // No 3D: the perspective is ignored and drawing stays 2D.
    }

    // ------------------------------------------------------------------ 3D state (kept, unused)

    @Override
    public void setCamera(NGCamera camera) {
        this.camera = camera;
    }

    @Override
    public NGCamera getCameraNoClone() {
        return camera;
    }

    @Override
    public void setDepthTest(boolean depthTest) {
        this.depthTest = depthTest;
    }

    @Override
    public boolean isDepthTest() {
        return depthTest;
    }

    @Override
    public void setDepthBuffer(boolean depthBuffer) {
        this.depthBuffer = depthBuffer;
    }

    @Override
    public boolean isDepthBuffer() {
        return depthBuffer;
    }

    @Override
    public boolean isAlphaTestShader() {
        return false;
    }

    @Override
    public void setLights(NGLightBase[] lights) {
        this.lights = lights;
    }

    @Override
    public NGLightBase[] getLights() {
        return lights;
    }

    @Override
    public void setState3D(boolean flag) {
        this.state3D = flag;
    }

    @Override
    public boolean isState3D() {
        return state3D;
    }

    @Override
    public void setup3DRendering() {
        // Nothing to set up in a 2D software surface.
    }

    // ------------------------------------------------------------------ state

    @Override
    public void setAntialiasedShape(boolean aa) {
        this.antialiasedShape = aa;
    }

    @Override
    public boolean isAntialiasedShape() {
        return antialiasedShape;
    }

    /**
     * The clip rectangle, limited to the content area, in device pixels.
     */
    @Override
    public RectBounds getFinalClipNoClone() {
        // A new Rectangle is built on each call from the target's content area. Example: content
        // (0,0,800,600) with clip (700,500,200,200) gives (700,500) to (800,600).
        Rectangle bounds = new Rectangle(target.getContentX(), target.getContentY(),
                target.getContentWidth(), target.getContentHeight());
        if (clipRect != null) {
            bounds.intersectWith(clipRect);
        }
        return bounds.toRectBounds();
    }

    @Override
    public Rectangle getClipRect() {
        return clipRect == null ? null : new Rectangle(clipRect);
    }

    @Override
    public Rectangle getClipRectNoClone() {
        return clipRect;
    }

    @Override
    public void setHasPreCullingBits(boolean hasBits) {
        this.hasPreCullingBits = hasBits;
    }

    @Override
    public boolean hasPreCullingBits() {
        return hasPreCullingBits;
    }

    @Override
    public void setClipRect(Rectangle clipRect) {
        this.clipRect = clipRect == null ? null : new Rectangle(clipRect);
    }

    @Override
    public void setClipRectIndex(int index) {
        this.clipRectIndex = index;
    }

    @Override
    public int getClipRectIndex() {
        return clipRectIndex;
    }

    @Override
    public float getExtraAlpha() {
        return extraAlpha;
    }

    @Override
    public void setExtraAlpha(float extraAlpha) {
        this.extraAlpha = extraAlpha;
    }

    @Override
    public Paint getPaint() {
        return paint;
    }

    @Override
    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    @Override
    public BasicStroke getStroke() {
        return stroke;
    }

    @Override
    public void setStroke(BasicStroke stroke) {
        this.stroke = stroke;
    }

    @Override
    public void setCompositeMode(CompositeMode mode) {
        this.compositeMode = mode;
    }

    @Override
    public CompositeMode getCompositeMode() {
        return compositeMode;
    }

    @Override
    public void setNodeBounds(RectBounds bounds) {
        this.nodeBounds = bounds;
    }

    @Override
    public void setRenderRoot(NodePath root) {
        this.renderRoot = root;
    }

    @Override
    public NodePath getRenderRoot() {
        return renderRoot;
    }

    @Override
    public void setPixelScaleFactors(float pixelScaleX, float pixelScaleY) {
        this.pixelScaleX = pixelScaleX;
        this.pixelScaleY = pixelScaleY;
    }

    @Override
    public float getPixelScaleFactorX() {
        return pixelScaleX;
    }

    @Override
    public float getPixelScaleFactorY() {
        return pixelScaleY;
    }

    @Override
    public void sync() {
        // Every operation has already written its pixels.
    }

    @Override
    public Screen getAssociatedScreen() {
        return target.getAssociatedScreen();
    }

    @Override
    public ResourceFactory getResourceFactory() {
        return target.getResourceFactory();
    }

    @Override
    public RenderTarget getRenderTarget() {
        return target;
    }

    // ------------------------------------------------------------------ clear

    @Override
    public void clear() {
        clear(Color.TRANSPARENT);
    }

    /**
     * Writes the color's premultiplied value into every pixel of the final clip, ignoring the
     * transform, the paint and the composite mode.
     */
    @Override
    public void clear(Color color) {
        // A null color writes 0. The truncated clip bounds pick whole pixels. Example: min (10,20)
        // and max (110,40) fill 20 rows of 100 ints each, each row starting at y * stride + 10.
        int value = color == null ? 0 : color.getIntArgbPre();
        RectBounds clip = getFinalClipNoClone();
        int x0 = (int) clip.getMinX();
        int y0 = (int) clip.getMinY();
        int x1 = (int) clip.getMaxX();
        int y1 = (int) clip.getMaxY();
        int[] pixels = target.getFramebuffer();
        int stride = target.getFramebufferStride();
        for (int y = y0; y < y1; y++) {
            java.util.Arrays.fill(pixels, y * stride + x0, y * stride + x1, value);
        }
    }

    @Override
    public void clearQuad(float x1, float y1, float x2, float y2) {
        // Unlike clear(Color), this path goes through begin, so the transform and the clip apply.
        // The Clear composite then replaces the composite mode that begin set.
        Graphics2D g = begin();
        try {
            g.setComposite(AlphaComposite.Clear);
            // Corners may arrive in either order. Example: x1 = 10 and x2 = 4 give x 4 and width
            // 6.
            g.fill(new Rectangle2D.Float(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)));
        } finally {
            g.dispose();
        }
    }

    // ------------------------------------------------------------------ shapes

    @Override
    public void fill(Shape shape) {
        if (shape == null) {
            return;
        }
        // The shape's own bounds serve proportional paints only when no node bounds are set.
        fillAwt(toAwt(shape), shape.getBounds());
    }

    @Override
    public void fillQuad(float x1, float y1, float x2, float y2) {
        fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    @Override
    public void fillRect(float x, float y, float width, float height) {
        fillAwt(new Rectangle2D.Float(x, y, width, height), new RectBounds(x, y, x + width, y + height));
    }

    @Override
    public void fillRoundRect(float x, float y, float width, float height, float arcw, float arch) {
        fillAwt(new java.awt.geom.RoundRectangle2D.Float(x, y, width, height, arcw, arch),
                new RectBounds(x, y, x + width, y + height));
    }

    @Override
    public void fillEllipse(float x, float y, float width, float height) {
        fillAwt(new java.awt.geom.Ellipse2D.Float(x, y, width, height), new RectBounds(x, y, x + width, y + height));
    }

    /**
     * Strokes through Prism's own BasicStroke, so inner, outer and dashed strokes come out as
     * JavaFX draws them, and fills the outline with the paint of the shape's bounds.
     */
    @Override
    public void draw(Shape shape) {
        if (shape == null || stroke == null) {
            return;
        }
        // The outline is filled with the bounds of the original shape, not the wider stroked
        // outline, so a proportional gradient spans the shape itself.
        Shape outline = stroke.createStrokedShape(shape);
        if (outline != null) {
            fillAwt(toAwt(outline), shape.getBounds());
        }
    }

    @Override
    public void drawLine(float x1, float y1, float x2, float y2) {
        draw(new Line2D(x1, y1, x2, y2));
    }

    @Override
    public void drawRect(float x, float y, float width, float height) {
        // A plain rectangle is drawn as a round rectangle with zero arcs.
        draw(new RoundRectangle2D(x, y, width, height, 0, 0));
    }

    @Override
    public void drawRoundRect(float x, float y, float width, float height, float arcw, float arch) {
        draw(new RoundRectangle2D(x, y, width, height, arcw, arch));
    }

    @Override
    public void drawEllipse(float x, float y, float width, float height) {
        draw(new Ellipse2D(x, y, width, height));
    }

    private void fillAwt(java.awt.Shape shape, RectBounds shapeBounds) {
        Graphics2D g = begin();
        try {
            java.awt.Paint awtPaint = toAwtPaint(paint, nodeBounds != null ? nodeBounds : shapeBounds);
            // A paint that toAwtPaint cannot convert draws nothing; the finally block still
            // disposes the context.
            if (awtPaint == null) {
                return;
            }
            g.setPaint(awtPaint);
            g.fill(shape);
        } finally {
            g.dispose();
        }
    }

    // ------------------------------------------------------------------ text

    /**
     * Fills each glyph's outline from the strike's AWT font at x + posX, y + posY (y is the
     * baseline). Glyphs whose characters fall in [selectStart, selectEnd) take selectColor.
     */
    @Override
    public void drawString(GlyphList gl, FontStrike strike, float x, float y,
                           Color selectColor, int selectStart, int selectEnd) {
        // Only PHOENIXFontStrike can build a glyph vector here; any other strike draws nothing.
        if (gl == null || !(strike instanceof PHOENIXFontStrike)) {
            return;
        }
        int count = gl.getGlyphCount();
        if (count <= 0) {
            return;
        }
        GlyphVector vector = ((PHOENIXFontStrike) strike).createGlyphVector(gl, x, y);
        // Example: selectStart 3 and selectEnd 5 put the glyphs whose character offsets are 3 or 4
        // into the selected path and all others into the plain path.
        boolean selection = selectColor != null && selectStart < selectEnd;
        Path2D.Float plain = new Path2D.Float();
        Path2D.Float selected = new Path2D.Float();
        for (int i = 0; i < count; i++) {
            int offset = gl.getCharOffset(i);
            boolean inSelection = selection && offset >= selectStart && offset < selectEnd;
            (inSelection ? selected : plain).append(vector.getGlyphOutline(i), false);
        }
        // For proportional paints the text box runs from one line height above the baseline to one
        // below it, across the glyph list's width.
        RectBounds bounds = new RectBounds(x, y - gl.getHeight(), x + gl.getWidth(), y + gl.getHeight());
        Graphics2D g = begin();
        try {
            java.awt.Paint awtPaint = toAwtPaint(paint, nodeBounds != null ? nodeBounds : bounds);
            if (awtPaint != null) {
                g.setPaint(awtPaint);
                g.fill(plain);
            }
            // Selected glyphs always use selectColor, whatever the paint. Plain glyphs are skipped
            // when the paint cannot be converted.
            if (selection) {
                g.setPaint(toAwtColor(selectColor));
                g.fill(selected);
            }
        } finally {
            g.dispose();
        }
    }

    // ------------------------------------------------------------------ textures

    @Override
    public void blit(RTTexture srcTex, RTTexture dstTex,
                     int srcX0, int srcY0, int srcX1, int srcY1,
                     int dstX0, int dstY0, int dstX1, int dstY1) {
        // A destination that is not a PHOENIXRTTexture falls back to this graphics' own target. A
        // source that imageOf cannot read ends the call.
        PHOENIXRTTexture destination = dstTex instanceof PHOENIXRTTexture ? (PHOENIXRTTexture) dstTex : target;
        BufferedImage source = imageOf(srcTex);
        if (source == null) {
            return;
        }
        // The own target reuses the surface; any other target is wrapped fresh over its
        // framebuffer.
        BufferedImage destinationImage = destination == target
                ? surface
                : wrap(destination.getFramebuffer(), destination.getFramebufferStride(), destination.getPhysicalHeight());
        Graphics2D g = destinationImage.createGraphics();
        try {
            // The Src composite copies the source pixels, alpha included. Because begin is not
            // used, the clip, the transform and the extra alpha do not apply. drawImage scales the
            // source rectangle onto the destination rectangle.
            g.setComposite(AlphaComposite.Src);
            g.drawImage(source, dstX0, dstY0, dstX1, dstY1, srcX0, srcY0, srcX1, srcY1, null);
        } finally {
            g.dispose();
        }
    }

    /**
     * The w x h texels at the content origin, one texel to a unit of user space.
     */
    @Override
    public void drawTexture(Texture tex, float x, float y, float w, float h) {
        if (tex == null) {
            return;
        }
        // The source runs from (0,0) to (w,h) relative to the content origin, so w user units show
        // w texels.
        drawTexture(tex, x, y, x + w, y + h, 0, 0, w, h);
    }

    /**
     * Maps the source rectangle (texels of the content area) onto the destination rectangle
     * (user space). Only the texels of the source rectangle are sampled.
     */
    @Override
    public void drawTexture(Texture tex,
                            float dx1, float dy1, float dx2, float dy2,
                            float sx1, float sy1, float sx2, float sy2) {
        // The public form draws with the current extra alpha; drawTextureVO passes its own
        // per-strip alpha to the private form.
        drawTexture(tex, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, extraAlpha);
    }

    private void drawTexture(Texture tex,
                             float dx1, float dy1, float dx2, float dy2,
                             float sx1, float sy1, float sx2, float sy2, float alpha) {
        // An empty destination, in either direction, draws nothing.
        if (dx1 == dx2 || dy1 == dy2) {
            return;
        }
        // A zero-wide source (the stretched middle of a 3- or 9-slice) samples the texel around it.
        if (sx1 == sx2) {
            // Example: sx1 = sx2 = 5 becomes 4.5 to 5.5. The floor and ceiling below then take
            // texels 4 and 5, and the scale becomes the destination width over 1.
            sx1 -= 0.5f;
            sx2 += 0.5f;
        }
        if (sy1 == sy2) {
            sy1 -= 0.5f;
            sy2 += 0.5f;
        }
        BufferedImage image = imageOf(tex);
        if (image == null) {
            return;
        }
        int originX = tex.getContentX();
        int originY = tex.getContentY();
        // Source coordinates are relative to the content origin, so the origin is added before
        // clamping to the image. Example: origin 2, sx1 0.3 and sx2 10.6 give left 2 and right 13,
        // a sub-image 11 texels wide.
        int left = clamp((int) Math.floor(Math.min(sx1, sx2)) + originX, image.getWidth());
        int top = clamp((int) Math.floor(Math.min(sy1, sy2)) + originY, image.getHeight());
        int right = clamp((int) Math.ceil(Math.max(sx1, sx2)) + originX, image.getWidth());
        int bottom = clamp((int) Math.ceil(Math.max(sy1, sy2)) + originY, image.getHeight());
        // A source rectangle lying wholly outside the image draws nothing.
        if (right <= left || bottom <= top) {
            return;
        }
        BufferedImage sub = image.getSubimage(left, top, right - left, bottom - top);
        // The scale is destination units per source unit. A destination given right to left makes
        // it negative and mirrors the image.
        double scaleX = (dx2 - dx1) / (double) (sx2 - sx1);
        double scaleY = (dy2 - dy1) / (double) (sy2 - sy1);
        // The offset puts source coordinate sx1 at dx1. With the numbers above, left - originX -
        // sx1 = -0.3, so the sub-image starts 0.3 * scaleX before dx1.
        AffineTransform place = new AffineTransform(scaleX, 0, 0, scaleY,
                dx1 + (left - originX - sx1) * scaleX,
                dy1 + (top - originY - sy1) * scaleY);
        Graphics2D g = begin(alpha);
        try {
            // The whole texels around a fractional source edge stay inside the destination.
            g.clip(new Rectangle2D.Float(Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1), Math.abs(dy2 - dy1)));
            // Linear filtering maps to bilinear interpolation; otherwise texels are sampled
            // nearest-neighbour.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, tex.getLinearFiltering()
                    ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
                    : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.drawImage(sub, place, null);
        } finally {
            g.dispose();
        }
    }

    @Override
    public void drawTexture3SliceH(Texture tex,
                                   float dx1, float dy1, float dx2, float dy2,
                                   float sx1, float sy1, float sx2, float sy2,
                                   float dh1, float dh2, float sh1, float sh2) {
        // The left cap maps dx1..dh1 from sx1..sh1, the stretched middle maps dh1..dh2 from
        // sh1..sh2, and the right cap maps dh2..dx2 from sh2..sx2. Each piece goes through the
        // public drawTexture and so uses the extra alpha.
        drawTexture(tex, dx1, dy1, dh1, dy2, sx1, sy1, sh1, sy2);
        drawTexture(tex, dh1, dy1, dh2, dy2, sh1, sy1, sh2, sy2);
        drawTexture(tex, dh2, dy1, dx2, dy2, sh2, sy1, sx2, sy2);
    }

    @Override
    public void drawTexture3SliceV(Texture tex,
                                   float dx1, float dy1, float dx2, float dy2,
                                   float sx1, float sy1, float sx2, float sy2,
                                   float dv1, float dv2, float sv1, float sv2) {
        drawTexture(tex, dx1, dy1, dx2, dv1, sx1, sy1, sx2, sv1);
        drawTexture(tex, dx1, dv1, dx2, dv2, sx1, sv1, sx2, sv2);
        drawTexture(tex, dx1, dv2, dx2, dy2, sx1, sv2, sx2, sy2);
    }

    @Override
    public void drawTexture9Slice(Texture tex,
                                  float dx1, float dy1, float dx2, float dy2,
                                  float sx1, float sy1, float sx2, float sy2,
                                  float dh1, float dv1, float dh2, float dv2,
                                  float sh1, float sv1, float sh2, float sv2) {
        // The three rows, dy1..dv1, dv1..dv2 and dv2..dy2, are each drawn as a horizontal 3-slice
        // with the same column splits.
        drawTexture3SliceH(tex, dx1, dy1, dx2, dv1, sx1, sy1, sx2, sv1, dh1, dh2, sh1, sh2);
        drawTexture3SliceH(tex, dx1, dv1, dx2, dv2, sx1, sv1, sx2, sv2, dh1, dh2, sh1, sh2);
        drawTexture3SliceH(tex, dx1, dv2, dx2, dy2, sx1, sv2, sx2, sy2, dh1, dh2, sh1, sh2);
    }

    /**
     * Opacity goes from topopacity at dy1 to botopacity at dy2, drawn as one strip per
     * destination row (at most 256 strips).
     */
    @Override
    public void drawTextureVO(Texture tex, float topopacity, float botopacity,
                              float dx1, float dy1, float dx2, float dy2,
                              float sx1, float sy1, float sx2, float sy2) {
        // Example: a destination 100 high gives 100 strips, a height of 1000 gives 256 strips of
        // about 3.9 units, and a height of 0.3 gives a single strip.
        int strips = Math.max(1, Math.min(256, (int) Math.ceil(Math.abs(dy2 - dy1))));
        for (int i = 0; i < strips; i++) {
            float t0 = i / (float) strips;
            float t1 = (i + 1) / (float) strips;
            // Each strip takes the opacity at its vertical midpoint: strip 0 of 100 uses t =
            // 0.005. This opacity multiplies the extra alpha, and begin clamps the product to
            // [0,1].
            float opacity = topopacity + (botopacity - topopacity) * (t0 + t1) * 0.5f;
            drawTexture(tex, dx1, dy1 + (dy2 - dy1) * t0, dx2, dy1 + (dy2 - dy1) * t1,
                    sx1, sy1 + (sy2 - sy1) * t0, sx2, sy1 + (sy2 - sy1) * t1, extraAlpha * opacity);
        }
    }

    /**
     * Texture coordinates are fractions of the physical size.
     */
    @Override
    public void drawTextureRaw(Texture tex,
                               float dx1, float dy1, float dx2, float dy2,
                               float tx1, float ty1, float tx2, float ty2) {
        if (tex == null) {
            return;
        }
        float w = tex.getPhysicalWidth();
        float h = tex.getPhysicalHeight();
        int originX = tex.getContentX();
        int originY = tex.getContentY();
        // Fractions become texels from the physical origin and are then made relative to the
        // content origin, which drawTexture adds back. Example: physical width 256, content x 1
        // and tx1 0.5 give 127.
        drawTexture(tex, dx1, dy1, dx2, dy2,
                tx1 * w - originX, ty1 * h - originY, tx2 * w - originX, ty2 * h - originY);
    }

    /**
     * The corners (dx1,dy1), (dx2,dy1), (dx1,dy2) take the texture coordinates tx11/ty11,
     * tx21/ty21 and tx12/ty12 (fractions of the physical size); the mapping between them is
     * affine and the drawing is clipped to the destination rectangle.
     */
    @Override
    public void drawMappedTextureRaw(Texture tex,
                                     float dx1, float dy1, float dx2, float dy2,
                                     float tx11, float ty11, float tx21, float ty21,
                                     float tx12, float ty12, float tx22, float ty22) {
        BufferedImage image = imageOf(tex);
        if (image == null) {
            return;
        }
        float w = tex.getPhysicalWidth();
        float h = tex.getPhysicalHeight();
        // Each matrix column is a texel change per destination unit. Example: the x column is
        // (tx21 - tx11) * w / (dx2 - dx1). After the translate, (dx1,dy1) lands on texel (tx11 *
        // w, ty11 * h).
        AffineTransform destinationToTexels = new AffineTransform(
                (tx21 - tx11) * w / (dx2 - dx1), (ty21 - ty11) * h / (dx2 - dx1),
                (tx12 - tx11) * w / (dy2 - dy1), (ty12 - ty11) * h / (dy2 - dy1),
                tx11 * w, ty11 * h);
        destinationToTexels.translate(-dx1, -dy1);
        AffineTransform texelsToDestination;
        try {
            // The inverse places the whole texture in user space. If the corner coordinates cannot
            // form an invertible mapping, nothing is drawn.
            texelsToDestination = destinationToTexels.createInverse();
        } catch (java.awt.geom.NoninvertibleTransformException e) {
            return;
        }
        Graphics2D g = begin();
        try {
            // The whole image is drawn here rather than a sub-image, so this clip alone keeps the
            // drawing inside the destination rectangle.
            g.clip(new Rectangle2D.Float(Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1), Math.abs(dy2 - dy1)));
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, texelsToDestination, null);
        } finally {
            g.dispose();
        }
    }

    // ------------------------------------------------------------------ helpers

    private Graphics2D begin() {
        return begin(extraAlpha);
    }

    /**
     * A Java2D context over the surface with the clip (device space), the composite mode with
     * the given alpha, antialiasing and the current transform (2D part).
     */
    private Graphics2D begin(float alpha) {
        // Each call creates a new context that the caller must dispose; every caller in this class
        // does so in a finally block.
        Graphics2D g = surface.createGraphics();
        Rectangle2D.Float content = new Rectangle2D.Float(target.getContentX(), target.getContentY(),
                target.getContentWidth(), target.getContentHeight());
        if (clipRect != null) {
            // The content area and the clip are intersected in device pixels. The clip is set
            // before the translate below, so it is not moved by the transform.
            Rectangle2D.intersect(content, new Rectangle2D.Float(clipRect.x, clipRect.y, clipRect.width, clipRect.height), content);
        }
        g.setClip(content);
        // The alpha is clamped, so 1.3 draws as 1 and -0.2 as 0.
        g.setComposite(AlphaComposite.getInstance(ruleOf(compositeMode), Math.max(0f, Math.min(1f, alpha))));
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasedShape
                ? RenderingHints.VALUE_ANTIALIAS_ON
                : RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // The translate makes user (0,0) the content origin, and the current transform applies on
        // top of it. AWT's argument order is mxx, myx, mxy, myy, mxt, myt; all z terms are
        // dropped.
        g.translate(target.getContentX(), target.getContentY());
        g.transform(new AffineTransform(transform.getMxx(), transform.getMyx(),
                transform.getMxy(), transform.getMyy(), transform.getMxt(), transform.getMyt()));
        return g;
    }

    /**
     * ADD has no Java2D rule and is drawn as SRC_OVER.
     */
    private static int ruleOf(CompositeMode mode) {
        // A null mode draws as SRC_OVER, and so does any mode not matched by a case.
        if (mode == null) {
            return AlphaComposite.SRC_OVER;
        }
        switch (mode) {
            case CLEAR:
                return AlphaComposite.CLEAR;
            case SRC:
                return AlphaComposite.SRC;
            case DST_OUT:
                return AlphaComposite.DST_OUT;
            default:
                return AlphaComposite.SRC_OVER;
        }
    }

    private static int clamp(int value, int max) {
        // max is inclusive, because right and bottom are exclusive edges and may equal the image
        // size.
        return Math.max(0, Math.min(max, value));
    }

    static java.awt.Shape toAwt(Shape shape) {
        // A null transform gives the untransformed path. The winding rule is carried over, and c
        // holds up to three points for a cubic segment.
        PathIterator it = shape.getPathIterator(null);
        Path2D.Float path = new Path2D.Float(it.getWindingRule() == PathIterator.WIND_EVEN_ODD
                ? Path2D.WIND_EVEN_ODD
                : Path2D.WIND_NON_ZERO);
        float[] c = new float[6];
        while (!it.isDone()) {
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO:
                    path.moveTo(c[0], c[1]);
                    break;
                case PathIterator.SEG_LINETO:
                    path.lineTo(c[0], c[1]);
                    break;
                case PathIterator.SEG_QUADTO:
                    path.quadTo(c[0], c[1], c[2], c[3]);
                    break;
                case PathIterator.SEG_CUBICTO:
                    path.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
                    break;
                case PathIterator.SEG_CLOSE:
                    path.closePath();
                    break;
                default:
                    break;
            }
            it.next();
        }
        return path;
    }

    private static java.awt.Color toAwtColor(Color color) {
        return new java.awt.Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
    }

    /**
     * Proportional paints are laid over the given bounds (the node's, else the shape's). Returns
     * null for a paint that cannot be drawn.
     */
    private static java.awt.Paint toAwtPaint(Paint paint, RectBounds bounds) {
        if (paint == null) {
            return null;
        }
        if (paint instanceof Color) {
            return toAwtColor((Color) paint);
        }
        AffineTransform space = new AffineTransform();
        // A proportional paint maps the unit square onto the bounds. Example: bounds (10,20) to
        // (110,70) give translate (10,20) and scale (100,50), so paint point (0.5,1) lands at
        // (60,70).
        if (paint.isProportional() && bounds != null) {
            space.translate(bounds.getMinX(), bounds.getMinY());
            space.scale(bounds.getWidth(), bounds.getHeight());
        }
        if (paint instanceof Gradient) {
            Gradient gradient = (Gradient) paint;
            BaseTransform gt = gradient.getGradientTransformNoClone();
            if (gt != null) {
                // The gradient's own transform applies inside that proportional space.
                space.concatenate(new AffineTransform(gt.getMxx(), gt.getMyx(), gt.getMxy(), gt.getMyy(), gt.getMxt(), gt.getMyt()));
            }
            List<Stop> stops = gradient.getStops();
            float[] fractions = new float[stops.size()];
            java.awt.Color[] colors = new java.awt.Color[stops.size()];
            int n = 0;
            for (Stop stop : stops) {
                // Offsets are clamped to [0,1]. Example: offsets 0, 0.5, 0.5 keep the second 0.5
                // as the next float above it. For 0, 1, 1 the next float exceeds 1, so the last
                // stop only replaces the previous stop's color.
                float f = Math.max(0f, Math.min(1f, stop.getOffset()));
                if (n > 0 && f <= fractions[n - 1]) {
                    // Java2D wants strictly increasing fractions; a repeated offset moves up a hair.
                    f = Math.nextUp(fractions[n - 1]);
                    if (f > 1f) {
                        colors[n - 1] = toAwtColor(stop.getColor());
                        continue;
                    }
                }
                fractions[n] = f;
                colors[n] = toAwtColor(stop.getColor());
                n++;
            }
            // With no stops nothing is drawn; a single stop paints its solid color.
            if (n == 0) {
                return null;
            }
            if (n == 1) {
                return colors[0];
            }
            fractions = java.util.Arrays.copyOf(fractions, n);
            colors = java.util.Arrays.copyOf(colors, n);
            // REFLECT and REPEAT map across; any other spread method becomes NO_CYCLE.
            MultipleGradientPaint.CycleMethod cycle = gradient.getSpreadMethod() == Gradient.REFLECT
                    ? MultipleGradientPaint.CycleMethod.REFLECT
                    : gradient.getSpreadMethod() == Gradient.REPEAT
                    ? MultipleGradientPaint.CycleMethod.REPEAT
                    : MultipleGradientPaint.CycleMethod.NO_CYCLE;
            if (paint instanceof LinearGradient) {
                LinearGradient linear = (LinearGradient) paint;
                Point2D.Float start = new Point2D.Float(linear.getX1(), linear.getY1());
                Point2D.Float end = new Point2D.Float(linear.getX2(), linear.getY2());
                // Equal start and end points give no direction, so the last color fills the shape.
                if (start.equals(end)) {
                    return colors[n - 1];
                }
                return new java.awt.LinearGradientPaint(start, end, fractions, colors, cycle,
                        MultipleGradientPaint.ColorSpaceType.SRGB, space);
            }
            if (paint instanceof RadialGradient) {
                RadialGradient radial = (RadialGradient) paint;
                // A radius of zero or less also fills with the last color.
                if (radial.getRadius() <= 0f) {
                    return colors[n - 1];
                }
                // The focus distance is a fraction of the radius along the focus angle in degrees.
                // Example: center (50,50), radius 40, distance 0.5 and angle 90 put the focus near
                // (50,70).
                double angle = Math.toRadians(radial.getFocusAngle());
                double focus = radial.getFocusDistance() * radial.getRadius();
                Point2D.Float center = new Point2D.Float(radial.getCenterX(), radial.getCenterY());
                Point2D.Double focusPoint = new Point2D.Double(center.x + focus * Math.cos(angle),
                        center.y + focus * Math.sin(angle));
                return new java.awt.RadialGradientPaint(center, radial.getRadius(), focusPoint, fractions, colors,
                        cycle, MultipleGradientPaint.ColorSpaceType.SRGB, space);
            }
            // A gradient of any other kind returns null and draws nothing, as does any other paint
            // at the end.
            return null;
        }
        if (paint instanceof ImagePattern) {
            ImagePattern pattern = (ImagePattern) paint;
            Image image = pattern.getImage();
            // The image's pixels are copied into a tile. The anchor is mapped through the paint
            // space and its bounding box sets the tile size. Example: anchor (0,0,0.25,0.25) over
            // 100 by 100 bounds gives 25 by 25 tiles.
            BufferedImage tile = image == null ? null : toImage(image.getPixelFormat(), image.getPixelBuffer(),
                    image.getMinX(), image.getMinY(), image.getWidth(), image.getHeight(), image.getScanlineStride());
            if (tile == null) {
                return null;
            }
            Rectangle2D.Float anchor = new Rectangle2D.Float(pattern.getX(), pattern.getY(), pattern.getWidth(), pattern.getHeight());
            Rectangle2D anchorInSpace = space.createTransformedShape(anchor).getBounds2D();
            return new TexturePaint(tile, anchorInSpace);
        }
        return null;
    }

    /**
     * INT_ARGB_PRE textures are drawn from their own array; other formats are converted.
     */
    private static BufferedImage imageOf(Texture tex) {
        // Textures of other classes give null, and every caller then draws nothing.
        if (!(tex instanceof PHOENIXTexture)) {
            return null;
        }
        PHOENIXTexture texture = (PHOENIXTexture) tex;
        int w = texture.getPhysicalWidth();
        int h = texture.getPhysicalHeight();
        PixelFormat format = texture.getPixelFormat();
        if (format == PixelFormat.INT_ARGB_PRE) {
            // The texture's own array is wrapped with its physical width as stride, so draws read
            // the live pixels without a copy.
            return wrap(texture.getIntPixels(), w, h);
        }
        byte[] bytes = texture.getBytePixels();
        if (bytes == null) {
            return null;
        }
        // Byte textures are read as tightly packed rows: stride = width * bytes per pixel unit,
        // starting at the buffer's first byte.
        return toImage(format, ByteBuffer.wrap(bytes), 0, 0, w, h, w * format.getBytesPerPixelUnit());
    }

    /**
     * Converts w x h pixels at (minX, minY) of a Prism pixel buffer (scanline stride in bytes)
     * into a TYPE_INT_ARGB_PRE image. Returns null for a format it does not know.
     */
    static BufferedImage toImage(PixelFormat format, Buffer buffer, int minX, int minY, int w, int h, int stride) {
        // A null format, a null buffer or an empty size gives null.
        if (format == null || buffer == null || w <= 0 || h <= 0) {
            return null;
        }
        int[] out = new int[w * h];
        // The stride is in bytes, so it is divided by 4 for int indexing. Example: a stride of 400
        // is 100 ints per row, counted from the buffer's position.
        if (format == PixelFormat.INT_ARGB_PRE && buffer instanceof IntBuffer) {
            IntBuffer ints = (IntBuffer) buffer;
            int base = ints.position();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    out[y * w + x] = ints.get(base + (minY + y) * (stride / 4) + minX + x);
                }
            }
            return wrap(out, w, h);
        }
        if (!(buffer instanceof ByteBuffer)) {
            return null;
        }
        ByteBuffer bytes = (ByteBuffer) buffer;
        int base = bytes.position();
        int bpp = format.getBytesPerPixelUnit();
        for (int y = 0; y < h; y++) {
            // Example: minY 2, stride 300, minX 5 and bpp 3 put the first pixel at base + 615.
            int row = base + (minY + y) * stride + minX * bpp;
            for (int x = 0; x < w; x++) {
                int p = row + x * bpp;
                int a;
                int r;
                int gr;
                int b;
                switch (format) {
                    // BGRA_PRE is already premultiplied. RGB and GRAY are opaque, so their
                    // straight values equal their premultiplied ones.
                    case BYTE_BGRA_PRE:
                        b = bytes.get(p) & 0xFF;
                        gr = bytes.get(p + 1) & 0xFF;
                        r = bytes.get(p + 2) & 0xFF;
                        a = bytes.get(p + 3) & 0xFF;
                        break;
                    case BYTE_RGB:
                        r = bytes.get(p) & 0xFF;
                        gr = bytes.get(p + 1) & 0xFF;
                        b = bytes.get(p + 2) & 0xFF;
                        a = 0xFF;
                        break;
                    case BYTE_GRAY:
                        r = gr = b = bytes.get(p) & 0xFF;
                        a = 0xFF;
                        break;
                    case BYTE_ALPHA:
                        // Alpha masks become premultiplied white.
                        a = r = gr = b = bytes.get(p) & 0xFF;
                        break;
                    default:
                        // An unknown format abandons the whole conversion, even mid-image.
                        return null;
                }
                // Components are packed in the ARGB_PRE mask layout that wrap expects.
                out[y * w + x] = (a << 24) | (r << 16) | (gr << 8) | b;
            }
        }
        return wrap(out, w, h);
    }
}
