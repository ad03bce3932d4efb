/*
 * Serves the scheduler web service by passing each call either to a fresh SchedulerTaskDao on the
 * service's connection or to JobScheduler. Listing adds display names for modules and plugins and
 * filters tasks by module. Plugins are numbered by their 1-based position in the plugin manager's
 * map keys, both when naming a task's plugin and when building the module list. The plugin ids the
 * client saves therefore depend on that key order staying the same between calls.
 */
package ru.seltevo.bgbilling.kernel.task.server.service;

import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.SchedulerTaskLog;
import ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService;
import ru.seltevo.bgbilling.kernel.task.server.bean.SchedulerTaskDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.job.server.JobScheduler;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService" )
public class SchedulerServiceImpl
    extends AbstractService
    implements SchedulerService
{
    /**
     * A new DAO per call, over the connection from getConnection().
     */
    private SchedulerTaskDao dao()
    {
        return new SchedulerTaskDao( getConnection() );
    }

    @Override
    public List<LightweightTaskData> getSchedulerTasks( Integer moduleId )
        throws BGException
    {
        // Copied into a list so a plugin can be found by its position.
        List<String> plugins = new ArrayList<>( BGPluginManagerServer.getManager().getPluginsMap().keySet() );
        List<LightweightTaskData> result = new ArrayList<>();
        for( LightweightTaskData task : dao().list() )
        {
            setModuleName( task, plugins );
            // A task is kept when it or any of its package tasks belongs to the module. The
            // short-circuit on found means a null moduleId is never unboxed in the inner
            // comparison.
            boolean found = moduleId == null || task.getModuleId() == moduleId;
            for( DependentTask dependent : task.getDependentTasks() )
            {
                // Names are filled for every package task, even after the task has already
                // matched.
                setModuleName( dependent, plugins );
                found = found || dependent.getModuleId() == moduleId;
            }
            if( found )
            {
                result.add( task );
            }
        }
        return result;
    }

    private static void setModuleName( DependentTask task, List<String> plugins )
    {
        if( task.isPlugin() )
        {
            // Plugin ids start at 1, so module id 2 names the second plugin key; an id outside the
            // list gives an empty name.
            int index = task.getModuleId() - 1;
            task.setModuleName( index >= 0 && index < plugins.size() ? plugins.get( index ) : "" );
        }
        else if( task.getModuleId() == 0 )
        {
            // Module 0 gets the same fixed name used for key "0" in getModuleAndPluginList.
            task.setModuleName( "Ядро" );
        }
        else
        {
            // Any other id is looked up in the module cache, and an unknown module gets an empty
            // name.
            BGModule module = ModuleCache.getInstance().getModule( task.getModuleId() );
            task.setModuleName( module != null ? module.getTitle() : "" );
        }
    }

    @Override
    public List<KeyValue> getModuleAndPluginList()
        throws BGException
    {
        List<KeyValue> result = new ArrayList<>();
        // The client relies on this order: "-2" and "0" first, then each module keyed by its id.
        // Only when plugins exist does the "-1" separator follow, then "p1", "p2" and so on.
        result.add( new KeyValue( "-2", "Все" ) );
        result.add( new KeyValue( "0", "Ядро" ) );
        for( BGModule module : ModuleCache.getInstance().getModulesList() )
        {
            result.add( new KeyValue( String.valueOf( module.getId() ), module.getTitle() ) );
        }
        List<String> plugins = new ArrayList<>( BGPluginManagerServer.getManager().getPluginsMap().keySet() );
        if( plugins.size() > 0 )
        {
            result.add( new KeyValue( "-1", "Плагины" ) );
            for( int i = 0; i < plugins.size(); i++ )
            {
                result.add( new KeyValue( "p" + (i + 1), plugins.get( i ) ) );
            }
        }
        return result;
    }

    @Override
    public int getActiveTaskCount()
        throws BGException
    {
        return JobScheduler.getActiveTaskCount();
    }

    @Override
    public int updateTask( LightweightTaskData task )
        throws BGException
    {
        // Rejects a missing or blank title with a message before touching the database.
        if( Utils.isBlankString( task.getTitle() ) )
        {
            throw new BGMessageException( "Не указано название задания" );
        }
        return dao().update( task );
    }

    @Override
    public void deleteTask( int id )
        throws BGException
    {
        dao().delete( id );
    }

    @Override
    public void immediateRun( LightweightTaskData task )
        throws BGException
    {
        // Submits the task as received, with the flag true; nothing is reloaded from the database
        // first.
        JobScheduler.submit( task, true );
    }

    @Override
    public void immediateRunOneTask( LightweightTaskData task )
        throws BGException
    {
        // A null task is rejected with a message; otherwise this is the same submission as
        // immediateRun, but with the flag false.
        if( task == null )
        {
            throw new BGMessageException( "Задача не найдена" );
        }
        JobScheduler.submit( task, false );
    }

    @Override
    public SearchResult<SchedulerTaskLog> getTaskLog( int taskId, Period period, Page page )
        throws BGException
    {
        // Passes through to the DAO, where -1 selects all tasks and a given page receives the
        // total row count.
        return dao().getLog( taskId, period, page );
    }
}
