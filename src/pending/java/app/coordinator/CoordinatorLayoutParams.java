/*
 * Holds the per-child layout settings of a CoordinatorLayout: keyline, anchor, inset and dodge
 * values, a behavior object, plus runtime anchor views, offsets and interaction flags. The
 * attribute-set constructor reads the settings from XML and can build the behavior by reflection;
 * the other constructors start every coordinator field at its default. When a behavior is built,
 * it is attached to these params only after the attribute array has been recycled.
 */
package app.coordinator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import resources.Styleable;

import utils.ComposeUtils;

public final class CoordinatorLayoutParams extends android.view.ViewGroup.MarginLayoutParams {
    public ChildBehavior behavior;

    public boolean behaviorResolved = false;

    public int keyline;

    public int anchorGravity;

    public int insetEdge;

    public int anchorId;

    public int dodgeInsetEdges;

    public int insetGravity;

    public final Rect insetsRect;

    public View anchorView;

    public View anchorDirectChild;

    public boolean didBlockNonTouch;

    public boolean didBlockTouch;

    public int offsetX;

    public int offsetY;


    public CoordinatorLayoutParams() {
        // Both sizes default to WRAP_CONTENT (-2); insetEdge and anchorId start at -1, the other
        // ints at 0.
        super(-2, -2);
        this.keyline = 0;
        this.anchorGravity = 0;
        this.insetEdge = -1;
        this.anchorId = -1;
        this.dodgeInsetEdges = 0;
        this.insetGravity = 0;
        this.insetsRect = new Rect();
    }

    public CoordinatorLayoutParams(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.keyline = 0;
        this.anchorGravity = 0;
        this.insetEdge = -1;
        this.anchorId = -1;
        this.dodgeInsetEdges = 0;
        this.insetGravity = 0;
        this.insetsRect = new Rect();
        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.layoutAttrs);

        this.keyline = a.getInteger(0, 0);
        this.anchorId = a.getResourceId(1, -1);

        this.anchorGravity = a.getInteger(2, 0);
        this.insetEdge = a.getInteger(6, -1);
        this.dodgeInsetEdges = a.getInt(5, 0);
        this.insetGravity = a.getInt(4, 0);
        // behaviorResolved is set whenever the attribute is present, even if its string is empty
        // and no behavior gets built.
        boolean hasValue = a.hasValue(3);
        this.behaviorResolved = hasValue;
        if (hasValue) {
            String string = a.getString(3);
            String defaultPackage = CoordinatorLayout.G;
            ChildBehavior behavior;
            if (TextUtils.isEmpty(string)) {
                behavior = null;
            } else {
                // Relative names resolve against the app package, bare names against the default package.
                String fullName;
                // For example, with app package com.example, ".ui.Slide" becomes
                // "com.example.ui.Slide"; a bare "Slide" gets the value of CoordinatorLayout.G and
                // a dot in front only when that value is non-empty.
                if (string.startsWith(".")) {
                    fullName = context.getPackageName() + string;
                } else if (string.indexOf('.') >= 0) {
                    fullName = string;
                } else {
                    String etAvCompactPkg = CoordinatorLayout.G;
                    if (!TextUtils.isEmpty(etAvCompactPkg)) {
                        fullName = etAvCompactPkg + '.' + string;
                    } else {
                        fullName = string;
                    }
                }

                try {
                    // Constructors are cached per thread by full class name, so each thread looks
                    // a given class up by reflection only once.
                    ThreadLocal<Map<String, Constructor<ChildBehavior>>> threadLocal = CoordinatorLayout.I;
                    Map<String, Constructor<ChildBehavior>> map = threadLocal.get();
                    if (map == null) {
                        map = new HashMap<>();
                        threadLocal.set(map);
                    }
                    Constructor<ChildBehavior> constructor = map.get(fullName);
                    if (constructor == null) {
                        // The class is loaded without being initialized; its constructor must take
                        // the parameter types in CoordinatorLayout.H, and the instance is then
                        // built from the context and attribute set.
                        Class<?> clazz = Class.forName(fullName, false, context.getClassLoader());
                        constructor = (Constructor<ChildBehavior>)
                                clazz.getConstructor(CoordinatorLayout.H);
                        constructor.setAccessible(true);
                        map.put(fullName, constructor);
                    }
                    behavior = constructor.newInstance(context, attrs);
                } catch (Exception e) {
                    throw new RuntimeException(
                            ComposeUtils.concat("Could not inflate Behavior subclass ", fullName), e);
                }
            }
            this.behavior = behavior;
        }
        a.recycle();
        ChildBehavior currentBehavior = this.behavior;
        if (currentBehavior != null) {
            currentBehavior.onAttachedToParams(this);
        }
    }

    public CoordinatorLayoutParams(CoordinatorLayoutParams coordinatorLayoutParams) {
        // Only the base size and margins come from the source; the coordinator fields, behavior
        // included, start at their defaults.
        super(coordinatorLayoutParams);
        this.keyline = 0;
        this.anchorGravity = 0;
        this.insetEdge = -1;
        this.anchorId = -1;
        this.dodgeInsetEdges = 0;
        this.insetGravity = 0;
        this.insetsRect = new Rect();
    }

    public CoordinatorLayoutParams(android.view.ViewGroup.MarginLayoutParams marginLayoutParams) {
        super(marginLayoutParams);
        this.keyline = 0;
        this.anchorGravity = 0;
        this.insetEdge = -1;
        this.anchorId = -1;
        this.dodgeInsetEdges = 0;
        this.insetGravity = 0;
        this.insetsRect = new Rect();
    }

    public CoordinatorLayoutParams(android.view.ViewGroup.LayoutParams layoutParams) {
        super(layoutParams);
        this.keyline = 0;
        this.anchorGravity = 0;
        this.insetEdge = -1;
        this.anchorId = -1;
        this.dodgeInsetEdges = 0;
        this.insetGravity = 0;
        this.insetsRect = new Rect();
    }

    /**
     * Returns the touch flag for 0, the non-touch flag for 1, and false for any other value.
     */
    public final boolean didBlockInteraction(int i) {
        if (i == 0) {
            return this.didBlockTouch;
        }
        if (i != 1) {
            return false;
        }
        return this.didBlockNonTouch;
    }
}
