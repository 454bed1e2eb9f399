package com.pelnenix.bearing;

/**
 * The tests' system class loader (surefire's argLine, -Djava.system.class.loader): on the sandbox's
 * threads it hands out the framework classes of Robolectric's sandbox, as a device's system class
 * loader hands out the framework's own. Resources built with new Resources(assets, metrics, config)
 * load drawable classes through it (a spinner's AnimationScaleListDrawable); without this it would
 * give the plain android-all copy on the class path, which is no Drawable of the sandbox.
 */
public final class FrameworkSystemClassLoader extends ClassLoader {

    static {
        registerAsParallelCapable();
    }

    public FrameworkSystemClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        ClassLoader sandbox = Thread.currentThread().getContextClassLoader();
        if (sandbox != null && sandbox != this && sandbox.getClass().getName().startsWith("org.robolectric.")
                && (name.startsWith("android.") || name.startsWith("com.android."))) {
            return sandbox.loadClass(name);
        }
        return super.loadClass(name, resolve);
    }
}
