/*
 * Acts as the single entry point for component operations. It holds four repositories: installed
 * components in a local database, server-pushed configs, presets read from assets, and debug
 * components. It also keeps a pool of currently active components. Activation copies an installed
 * component from the local repository into the pool, and removal deactivates the component before
 * deleting its local record. Server lists passed to refreshComp are merged into the server
 * repository and queued for download. assemblerComponent unpacks a downloaded package, records it
 * locally and only then clears the previous install; degrade URLs come from the server config
 * first, then from presets.
 */
package com.ximalaya.ting.android.hybridview.compmanager;

import android.content.Context;
import android.text.TextUtils;

import com.ximalaya.ting.android.hybridview.HybridEnv;
import com.ximalaya.ting.android.hybridview.HybridView;
import com.ximalaya.ting.android.hybridview.compmanager.repository.DebugCompRepo;
import com.ximalaya.ting.android.hybridview.compmanager.repository.LocalCompRepo;
import com.ximalaya.ting.android.hybridview.compmanager.repository.PresetCompRepo;
import com.ximalaya.ting.android.hybridview.compmanager.repository.ServerCompRepo;
import com.ximalaya.ting.android.hybridview.compmanager.sync.Assembler;
import com.ximalaya.ting.android.hybridview.compmanager.sync.CompSyncExecutor;
import com.ximalaya.ting.android.hybridview.compmanager.sync.PresetCompSynchronizer;
import com.ximalaya.ting.android.hybridview.compmanager.sync.SyncResult;
import com.ximalaya.ting.android.hybridview.component.CompConfig;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.component.DebugComponent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * 身为组件系统中枢的manager类
 * 外部所有针对comp的操作都应通过这个CompManager进行
 */
public class CompManager
{
    private Context context;
    private String externalInstallDir;
    private String internalInstallDir;
    private CompRepo localRepo;//本地已安装好的组件
    private CompRepo serverRepo;//服务端最新配置的组件
    private CompRepo presetRepo;//预置的组件
    private ActiveCompPool activeManager;
    /**
     * Set before the no-arg presetComp starts its sync, so later calls return immediately;
     * volatile so other threads see the flag.
     */
    private volatile boolean preseted;

    //运行前调试的组件库
    private CompRepo debugRepo;

    /**
     * Runs on the first getInstance call and dereferences HybridEnv's app context right away, so
     * that context must be available before the manager is first used.
     */
    private CompManager()
    {
        context = HybridEnv.getAppContext();
        //如果要安装在sd卡上
        externalInstallDir = new File(this.context.getExternalFilesDir(null), "comps").getAbsolutePath();
        internalInstallDir = this.context.getFileStreamPath("comps").getAbsolutePath();
        //存于本地数据库中
        localRepo = new LocalCompRepo(context);
        serverRepo = new ServerCompRepo();
        //预设函数组件使用的仓库
        presetRepo = new PresetCompRepo(context);
        //活跃组件管理池
        activeManager = new ActiveCompPool();
    }

    /**
     * 获取单例类
     * @return
     */
    public static CompManager getInstance()
    {
        return SingleTonHolder.INSTANCE;
    }

    /**
     * 初始化单例
     */
    private static class SingleTonHolder
    {
        /**
         * Holder idiom: the JVM initializes this class, and so builds the instance, only when
         * getInstance first reads INSTANCE, and class initialization runs once.
         */
        private static final CompManager INSTANCE = new CompManager();
    }


    /**
     * 获取下载的comp要安装在外部sd卡上的地址
     * @return
     */
    public String getExternalInstallDir()
    {
        return externalInstallDir;
    }

    /**
     * 获取下载的comp要安装在内部存储上的地址
     * @return
     */
    public String getInternalInstallDir()
    {
        return internalInstallDir;
    }
    /**
     * 获取下载的debug comp文件的存放目录
     * @return
     */
    public String getDebugInstallDir()
    {
        // Debug builds get <external cache dir>/debug/comps; otherwise null is returned and
        // callers have no debug directory.
        if (HybridEnv.isDebug())
        {
            return context.getExternalCacheDir().getAbsolutePath() + File.separator + "debug" +
                    File.separator + "comps";
        }
        return null;
    }

    /**
     * 查询当前组件是否已激活
     * @param id
     * @return
     */
    public boolean isActive(String id)
    {
        return activeManager.exist(id);
    }

    /**
     * 查询指定id对应的已激活组件，不存在则为空
     * @param id
     * @return
     */
    public Component queryActiveComp(String id)
    {
        return activeManager.get(id);
    }

    /**
     * 针对已安装的id进行激活
     * @param id
     * @return null 如果不存在
     */
    public Component activeComp(String id)
    {
        if (TextUtils.isEmpty(id))
        {
            return null;
        }
        // getCompSafe yields null when the id is unknown or the lookup fails, and the overload
        // below then returns null without touching the pool.
        return activeComp(localRepo.getCompSafe(id));
    }


    /**
     * 把comp记录在activemanager里，后续则走webview拦截的逻辑
     * @param comp
     * @return comp
     */
    protected Component activeComp(Component comp)
    {
        if (comp == null)
        {
            return null;
        }
        // Once in the pool the component is reported by isActive and queryActiveComp until
        // inactiveComp, inactiveComps or reset removes it.
        activeManager.put(comp);
        return comp;
    }

    /**
     * 逆激活，即关闭组件使用，但是安装包还是会进行保留
     * @param id
     * @return
     */
    public Component inactiveComp(String id)
    {
        return activeManager.remove(id);
    }

    /**
     * 查询指定的组件是否存在于本地
     * @param id
     * @return
     */
    public boolean existComps(String id)
    {
        return localRepo.getCompSafe(id) != null ;
    }

    /**
     * 查询本地已安装的管理的组件
     * @param id
     * @return
     */
    public Component queryComp(String id)
    {
        return localRepo.getCompSafe(id);
    }

    /**
     * 查询本地安装的所有组件
     * @return
     */
    public List<Component> queryComps()
    {
        return localRepo.getAllCompsSafe();
    }
    /**
     * 移除本地安装的指定组件
     * @param id
     * @return
     */
    public boolean removeComp(String id)
    {
        if (TextUtils.isEmpty(id))
        {
            return false;
        }
        // Deactivate first so the pool does not keep serving a component whose record is deleted;
        // the return value reflects only the database delete.
        inactiveComp(id);
        return localRepo.removeComp(id);
    }

    /**
     * 查询服务端组件的配置信息
     * @param id
     * @return
     */
    public Component queryServerComp(String id)
    {
        return serverRepo.getCompSafe(id);
    }

    /**
     * 查询服务端介绍的组件配置文件
     * @return
     */
    public List<Component> queryServerComps()
    {
        return serverRepo.getAllCompsSafe();
    }

    //##########################预置函数组件############################
    public void presetComp()
    {
        if (this.preseted)
        {
            return;
        }
        // The flag is set before syncing, so a failed or still-running sync is not retried by
        // later calls.
        this.preseted = true;
        PresetCompSynchronizer pcs = new PresetCompSynchronizer(context, presetRepo, localRepo, this);
        // Results and progress are ignored here; callers that need them use the overload that
        // takes a listener.
        pcs.sync(new CompSynchronizer.SyncListener()
        {
            @Override
            public void onSyncComplete(String compID, boolean success, SyncResult syncResult)
            {

            }

            @Override
            public void onSyncProgressChanged(String compID, int progress,
                                              long downloadTotalSize, long fileSizeTotal)
            {

            }
        });
    }

    /**
     * 进行预置组件的安装
     * @param id 可以部分安装
     */
    public void presetComp(String id, CompSynchronizer.SyncListener listener)
    {
        // Unlike the no-arg version, this neither checks nor sets the preseted flag, so it can run
        // again for the same id.
        PresetCompSynchronizer pcs = new PresetCompSynchronizer(context, presetRepo, localRepo, this);
        pcs.sync(id, listener);
    }

    /**
     * 查询预设组件配置
     * @return
     */
    public Component queryPresetComp(String id)
    {
        return presetRepo.getCompSafe(id);
    }
    //#######################预置函数组件结束############################

    /**
     * 刷新所有的组件，外部调用此接口进行
     * server上的组件都需要发送到对应的serverRepo进行保持
     * @param comps
     */
    public synchronized void refreshComp(List<Component> comps)
    {
        if (comps == null)
        {
            return;
        }
        List<Component> oldComps = serverRepo.getAllCompsSafe();
        //如果repo里面什么都没有就直接把comps刷新
        if (oldComps == null)
        {
            serverRepo.setComps(comps);
        }
        else
        {
            //取新老并集
            HashSet<Component> set = new HashSet<Component>(oldComps);
            set.addAll(comps);
            //刷新到本地仓库
            serverRepo.setComps(new ArrayList<Component>(set));
        }
        //如果有新组件，预先把新组件下载好
        if (comps != null && comps.size() > 0)
        {
            // Only the incoming list is downloaded, not the merged one, so components kept from
            // earlier refreshes are not fetched again here.
            CompSyncExecutor.getInstance().download(comps);
        }
    }


    /**
     * 进行预览文件组件下载
     * @param id
     * @param url
     */
    public void downloadDebugComponent(String id, String url)
    {
        // Outside debug mode the request is silently ignored.
        if (HybridEnv.isDebug())
        {
            DebugComponent debugComp = new DebugComponent(id, url);
            CompSyncExecutor.getInstance().debug(debugComp);
        }
    }

    /**
     * 查询预览文件的组件配置列表
     * @param id
     * @return
     */
    public Component queryDebugComp(String id)
    {
        if (HybridEnv.isDebug())
        {
            //组件运行时调试信息仓库
            if (debugRepo == null)
            {
                // Created lazily on the first debug query, so non-debug runs never allocate it.
                debugRepo = new DebugCompRepo();
            }
            return debugRepo.getCompSafe(id);
        }
        return null;
    }

    /**
     * 更新组件使用时间
     * @param comp
     */
    public void updateUsedTime(Component comp)
    {
        // The cast relies on localRepo being the LocalCompRepo created in the constructor.
        if (comp != null && this.localRepo != null)
        {
            ((LocalCompRepo)this.localRepo).updateUsedTime(comp);
        }
    }

    public void inactiveComps()
    {
        activeManager.removeAll();
    }

    public void reset()
    {
        // Only the active pool is cleared; installed components and repository contents stay as
        // they are.
        inactiveComps();
    }

    /**
     * 安装下载包到指定的路径
     * @param comp 组装成功后comp则记入本地数据库
     * 会在内部调用组件安装
     * @param packageFile
     * @return 是否安装成功
     */
    public boolean assemblerComponent(File packageFile, Component comp) throws Exception
    {
        Assembler assembler = new Assembler(HybridEnv.getAppContext(), this);
        // Exceptions from unpacking or from saveComp propagate to the caller, since the throwing
        // saveComp is used rather than saveCompSafe.
        boolean assembled = assembler.assembleComponent(packageFile, comp);
        if (assembled)
        {
            // 安装成功则进行本地数据库记录
            if (!this.localRepo.saveComp(comp))
            {
                // For example, an unpacked package whose database record fails to save returns
                // false and skips the cleanup below, leaving the previous install files in place.
                assembled = false;
            }
        }
        if (assembled)
        {
            // Old files are cleared only after both unpacking and recording succeeded.
            assembler.clearOldComponent(comp);
        }
        return assembled;
    }

    /**
     * 仅将组件内容保存到本地即可
     * @param comp
     * @return
     */
    public boolean saveCompToLocal(Component comp)
    {
        if (this.localRepo != null)
        {
            // saveCompSafe turns persistence errors into false, unlike assemblerComponent, which
            // records via the throwing saveComp.
            return this.localRepo.saveCompSafe(comp);
        }
        return false;
    }

    //########## begin 响应生命周期接口 ##############

    public void onHybridViewCreated(HybridView hybridView)
    {
        // Lifecycle events go straight to the active pool; nothing else in this class reacts to
        // them.
        activeManager.onHybridViewCreated(hybridView);
    }

    public void onHybridViewDestroyed(HybridView hybridView)
    {
        activeManager.onHybridViewDestroyed(hybridView);
    }

    //########## end 响应生命周期接口 ##############
    //#########begin H5组件部分的接口和函数########

    /**
     * 获取指定组件的降级url
     * 优先使用服务端配置，没有则使用预设组件的配置
     * @param compId
     * @return
     */
    public String getDegradeUrl(String compId)
    {
        String url = null;
        if (!TextUtils.isEmpty(compId))
        {
            Component serverComp = serverRepo.getCompSafe(compId);
            url = serverComp == null ? null : serverComp.getDegradeUrl();
            // An empty server URL counts as missing: for example, a server degrade URL of "" plus
            // a preset with a URL gives the preset URL, and no preset gives null.
            if (TextUtils.isEmpty(url))
            {
                url = null;
                //查看是否是预设函数组件，获取内定获取降级url
                Component presetComp = presetRepo.getCompSafe(compId);
                if (presetComp != null)
                {
                    url = presetComp.getDegradeUrl();
                }
            }
        }
        return url;
    }

    /**
     * 获取本地已安装组件的拦截规则
     * key是匹配规则
     * value是文件匹配的根目录
     */
    public Map<String, String> getMatchCompResource()
    {
        // Key is the component's match rule and value its install path; components without config
        // or resource info are skipped, and when two share a match rule the later one in the list
        // overwrites the earlier.
        Map<String, String> mapCompResourceList = new HashMap<>();
        List<Component> components = queryComps();
        if (components == null || components.size() <= 0)
        {
            // An empty map, never null, when nothing is installed or the local query failed.
            return mapCompResourceList;
        }
        for (Component component : components)
        {
            final CompConfig compConfig = component.getConfig(false);
            if (compConfig != null && compConfig.getCompResource() != null)
            {
                mapCompResourceList.put(compConfig.getCompResource().getMatchRule(),
                        compConfig.getCompResource().getInstallCompPath());
            }
        }
        return mapCompResourceList;
    }
    //#########end H5组件部分的接口和函数########
}
