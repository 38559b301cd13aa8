// Stand-in for HoloEverywhere's LayoutInflater. A plain tag (ListView, Button, EditText, ...)
// becomes the org.holoeverywhere.widget class of that name where there is one, otherwise
// Android's widget of that name, as Android's own inflater finds it.
package org.holoeverywhere;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.View;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class LayoutInflater extends android.view.LayoutInflater {

    private static final String WIDGET_PACKAGE = "org.holoeverywhere.widget.";
    private static final String[] ANDROID_PACKAGES = { "android.widget.", "android.webkit.", "android.app." };

    /** Tag name to the constructor of its HoloEverywhere widget, or to null where there is none. */
    private static final HashMap<String, Constructor<? extends View>> widgetConstructors =
            new HashMap<String, Constructor<? extends View>>();

    public LayoutInflater(Context context) {
        super(context);
    }

    protected LayoutInflater(android.view.LayoutInflater original, Context newContext) {
        super(original, newContext);
    }

    @Override
    public android.view.LayoutInflater cloneInContext(Context newContext) {
        return new LayoutInflater(this, newContext);
    }

    @Override
    public View onCreateView(Context viewContext, View parent, String name, AttributeSet attrs)
            throws ClassNotFoundException {
        Constructor<? extends View> constructor = widgetConstructor(name);
        if (constructor == null) {
            return super.onCreateView(viewContext, parent, name, attrs);
        }
        try {
            return constructor.newInstance(viewContext, attrs);
        } catch (Exception e) {
            throw new InflateException(attrs.getPositionDescription() + ": Error inflating class "
                    + constructor.getDeclaringClass().getName(), e);
        }
    }

    @Override
    protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
        for (String prefix : ANDROID_PACKAGES) {
            try {
                View view = createView(name, prefix, attrs);
                if (view != null) {
                    return view;
                }
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        return super.onCreateView(name, attrs);
    }

    // The constructors are kept here rather than left to createView, whose cache is keyed by the
    // bare tag name and is shared with Android's inflaters that map the same names to Android's
    // widgets.
    private static Constructor<? extends View> widgetConstructor(String name) {
        if (!widgetConstructors.containsKey(name)) {
            Constructor<? extends View> constructor = null;
            try {
                Class<?> widgetClass = Class.forName(WIDGET_PACKAGE + name, false,
                        LayoutInflater.class.getClassLoader());
                if (View.class.isAssignableFrom(widgetClass)) {
                    constructor = widgetClass.asSubclass(View.class)
                            .getConstructor(Context.class, AttributeSet.class);
                }
            } catch (ClassNotFoundException e) {
                // no HoloEverywhere widget of that name
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
            widgetConstructors.put(name, constructor);
        }
        return widgetConstructors.get(name);
    }
}
