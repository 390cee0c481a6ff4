/*
 * Supplies a drag shadow whose picture comes from a drawing function and whose size comes from a
 * packed size. Drawing routes the function through a fresh CanvasScope bound to the platform
 * canvas, and the metrics step sizes the shadow from the same packed size.
 */
package app.dragshadow;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

import drawing.CanvasScope;
import drawing.DrawState;

import geometry.PackedSize;

import graphics.CanvasDefaults;
import graphics.DrawCanvas;
import graphics.NativeDrawCanvas;

import kotlin.jvm.functions.Function1;

import unit.BaseDensity;
import unit.Direction;
import unit.ScreenDensity;

public final class ShadowBuilder extends View.DragShadowBuilder {
    public final Function1 drawBlock;

    public final ScreenDensity density;

    public final long packedSize;

    public ShadowBuilder(ScreenDensity density, long packedSize, Function1 drawBlock) {
        this.density = density;
        this.packedSize = packedSize;
        this.drawBlock = drawBlock;
    }

    @Override
    public final void onDrawShadow(Canvas canvas) {
        CanvasScope drawScope = new CanvasScope();
        Direction layoutDirection = Direction.Ltr;

        Canvas placeholderCanvas = CanvasDefaults.placeholder;
        NativeDrawCanvas composeCanvas = new NativeDrawCanvas();
        composeCanvas.nativeCanvas = canvas;

        // Temporarily point the draw state at this shadow's canvas, then restore it.
        DrawState drawState = drawScope.drawState;
        // The scope's current density, direction, canvas and size are saved so they can be put
        // back once the function has drawn.
        BaseDensity savedDensity = drawState.density;
        Direction savedDirection = drawState.direction;
        DrawCanvas savedCanvas = drawState.canvas;
        long savedSize = drawState.size;
        drawState.density = this.density;
        drawState.direction = layoutDirection;
        drawState.canvas = composeCanvas;
        drawState.size = this.packedSize;
        // save and restore bracket the function so any transforms or clips it sets do not stay on
        // the platform canvas after drawing.
        composeCanvas.save();
        this.drawBlock.invoke(drawScope);
        composeCanvas.restore();
        drawState.density = savedDensity;
        drawState.direction = savedDirection;
        drawState.canvas = savedCanvas;
        drawState.size = savedSize;
    }

    @Override
    public final void onProvideShadowMetrics(Point size, Point touch) {
        long j = this.packedSize;
        // Each dimension is divided by the density scale and converted back with toPixels.
        size.set(
                this.density.toPixels(PackedSize.width(j) / this.density.getScale()),
                this.density.toPixels(PackedSize.height(j) / this.density.getScale())
        );
        // The touch point is the center; for a 201 by 100 shadow it is (100, 50), since integer
        // division drops the remainder.
        touch.set(size.x / 2, size.y / 2);
    }
}
