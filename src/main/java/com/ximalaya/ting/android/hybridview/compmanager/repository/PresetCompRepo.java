/*
 * Serves the read-only list of preset components defined in the app asset comps/presetconfig.
 * Every lookup reopens and reparses that asset, with no caching, and id lookups scan the parsed
 * list. The list is reordered so that the component with id "index" comes first. Every mutating
 * method returns false and changes nothing.
 */
package com.ximalaya.ting.android.hybridview.compmanager.repository;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ximalaya.ting.android.hybridview.compmanager.CompRepo;
import com.ximalaya.ting.android.hybridview.compmanager.utils.CompUtils;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.component.utils.StreamUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PresetCompRepo implements CompRepo
{
    private static String TAG = "comp_preset_repo";
    private String presetConfigPath = "comps/presetconfig";
    private Context context;

    public PresetCompRepo(Context context)
    {
        this.context = context;
    }

    @Override
    public Component getComp(String id)
    {
        if (TextUtils.isEmpty(id))
        {
            return null;
        }
        List<Component> comps = getAllComps();
        if (comps == null)
        {
            return null;
        }
        for (Component comp : comps)
        {
            // The first component with a matching id wins, and the list puts index first.
            if (comp.getID().equals(id))
            {
                    return comp;
            }
        }
        return null;
    }


    @Override
    public Component getCompSafe(String id)
    {
        return getComp(id);
    }

    @Override
    public List<Component> getAllComps()
    {
        InputStream in = null;
        // Stays null if opening or parsing the asset throws, so callers get null on failure but an
        // empty list for an empty config.
        List<Component> ret = null;
        try
        {
            in = context.getAssets().open(presetConfigPath);
            List<Component> comps = CompUtils.parseToComponentList(StreamUtils.copyStreamToString(in));
            ret = new ArrayList<>();
            final int size = comps == null ? 0 : comps.size();
            if (size < 1)
            {
                return ret;
            }
            //把id为index的组件暴露前放在第一个，方便后面的安装操作
            Component indexComp = null;
            for (int i = 0; i < size; i++)
            {
                if ("index".equals(comps.get(i).getID()))
                {
                    indexComp = comps.get(i);
                    break;
                }
            }
            if (indexComp != null)
            {
                ret.add(indexComp);
            }
            for (int i = 0; i < size; i++)
            {
                if (!"index".equals(comps.get(i).getID()))
                {
                    ret.add(comps.get(i));
                }
            }
            return ret;
        }
        catch (Exception e)
        {
            Log.w(TAG, "preset config query failed!", e);
        }
        finally
        {
            // Closes the stream on every path, including the early return for an empty config.
            StreamUtils.closeQuietly(in);
        }
        return ret;
    }

    @Override
    public List<Component> getAllCompsSafe()
    {
        return getAllComps();
    }

    /**
     * Presets come only from the asset, so this and the methods below change nothing and return
     * false.
     */
    @Override
    public boolean setComps(List<Component> comps)
    {
        return false;
    }

    @Override
    public boolean removeAllComps()
    {
        return false;
    }

    @Override
    public boolean removeComp(String id)
    {
        return false;
    }

    @Override
    public boolean saveComp(Component comp)
    {
        return false;
    }

    @Override
    public boolean saveCompSafe(Component comp)
    {
        return false;
    }
}
