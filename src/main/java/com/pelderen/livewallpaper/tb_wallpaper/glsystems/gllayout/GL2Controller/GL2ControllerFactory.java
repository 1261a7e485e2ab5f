package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Controller;

public class GL2ControllerFactory {

    /**
     * A plain name such as "GL2TouchController" is looked up in this package; a name with a dot is
     * taken as a full class name. Errors are printed and give null.
     */
    public static GL2Controller build(String name) {
        String className = name;
        if (name.indexOf('.') < 0) {
            String own = GL2Controller.class.getName();
            className = own.substring(0, own.lastIndexOf('.') + 1) + name;
        }
        try {
            return (GL2Controller) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
