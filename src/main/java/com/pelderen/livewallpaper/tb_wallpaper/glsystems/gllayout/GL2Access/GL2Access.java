package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Access;

import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame.GL2Frame;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarFloat;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.lang.reflect.Field;

/**
 * Live read of a float found by name. Each get() reads the current value, not the one at build
 * time.
 */
public abstract class GL2Access {

    public abstract float get();

    /**
     * Lookup order: the owner's public float field "m" + name (so "Time" reads mTime), then the
     * frame's, then the var pools. Returns null when none has it.
     */
    public static GL2Access build(Object owner, GL2Frame frame, GL2VarPool localVarPool, GL2VarPool globalVarPool, String name) {
        String fieldName = "m" + name;
        GL2Access access = buildField(owner, fieldName);
        if (access == null) access = buildField(frame, fieldName);
        if (access != null) return access;
        final GL2VarFloat var = localVarPool.get(name, globalVarPool);
        if (var == null) return null;
        return new GL2Access() {
            @Override
            public float get() {
                return var.get();
            }
        };
    }

    protected static GL2Access buildField(final Object target, String fieldName) {
        if (target == null) return null;
        final Field field;
        try {
            // getField only sees public fields, inherited ones included.
            field = target.getClass().getField(fieldName);
        } catch (NoSuchFieldException e) {
            return null;
        }
        if (field.getType() != float.class) return null;
        return new GL2Access() {
            @Override
            public float get() {
                try {
                    return field.getFloat(target);
                } catch (IllegalAccessException e) {
                    return 0f;
                }
            }
        };
    }
}
