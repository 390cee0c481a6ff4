package app.text;

import runtime.ComposeUpdater;
import runtime.EmptyMarker;
import runtime.MutableValue;
import runtime.StateValue;

import textstyle.PaintStyles;

import android.graphics.Shader;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

import geometry.PackedSize;

import brushes.BrushSource;

import callbacks.IndexedCallback;

/**
 * A CharacterStyle that applies its float value to the TextPaint and sets the shader
 * taken from a derived state.
 */
public final class GradientTextSpan extends CharacterStyle implements UpdateAppearance {

    public final BrushSource brush;
    public final MutableValue animatedColor;
    public final StateValue shader;
    public final float size;

    public GradientTextSpan(BrushSource brush, float size) {
        this.brush = brush;
        this.size = size;
        this.animatedColor = ComposeUpdater.mutableStateOf(new PackedSize(9205357640488583168L), EmptyMarker.POLICY);
        // Created after brush, size and animatedColor are assigned, because the callback receives
        // this span.
        this.shader = ComposeUpdater.derivedStateOf(new IndexedCallback(21, this));
    }

    /**
     * Implementing UpdateAppearance marks the span as changing appearance only, so updates need a
     * redraw but no relayout.
     */
    @Override
    public void updateDrawState(TextPaint tp) {
        PaintStyles.apply(tp, size);
        // The derived value must be a Shader or null. Any other type throws ClassCastException
        // while drawing.
        tp.setShader((Shader) shader.getValue());
    }
}
