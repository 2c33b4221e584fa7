/*
 * Abstracts reading, saving and deleting components by id. The plain getters and saveComp surface
 * conversion or persistence errors as checked exceptions, while the Safe forms, bulk setting and
 * removals report failure only through their return values.
 */
package com.ximalaya.ting.android.hybridview.compmanager;

import com.ximalaya.ting.android.hybridview.compmanager.repository.CompConvertException;
import com.ximalaya.ting.android.hybridview.compmanager.repository.CompPersistenceException;
import com.ximalaya.ting.android.hybridview.component.Component;

import java.util.List;

/**
 * A store of components; the *Safe forms return null/false instead of throwing.
 */
public interface CompRepo {
    Component getComp(String id) throws CompConvertException;

    Component getCompSafe(String id);

    List<Component> getAllComps() throws CompConvertException;

    List<Component> getAllCompsSafe();

    boolean setComps(List<Component> comps);

    boolean removeAllComps();

    boolean removeComp(String id);

    boolean saveComp(Component comp) throws CompPersistenceException;

    boolean saveCompSafe(Component comp);
}
