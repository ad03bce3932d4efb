/*
 * Serves the module list and the installed-component lists from ModuleCache, and changes the
 * module table directly through the request's connection. Each add, update or delete runs its
 * statement and then calls changed(). changed() commits the context's connection set, reloads
 * ModuleCache and publishes ModulesChangedEvent with the inherited userId, so the cache is
 * refreshed only after the change is committed. If the statement or the commit fails, BGException
 * is thrown before the reload or the event happens.
 */
package ru.seltevo.bgbilling.kernel.module.server.service;

import jakarta.jws.WebService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;

/**
 * Модули (таблица module) и установленные компоненты (installed_modules).
 */
@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.module.common.service.ModuleService" )
public class ModuleServiceImpl
    extends AbstractService
    implements ModuleService
{
    @Override
    public List<BGModule> moduleList()
    {
        return ModuleCache.getInstance().getModulesList();
    }

    @Override
    public List<BGInstalledModule> installedModuleList()
    {
        // Every entry whose type is not exactly "plugin" counts as a module here, including
        // entries with a null type. installedPluginList takes the rest, so the two lists split the
        // cached list without overlap.
        return ModuleCache.getInstance().getInstalledModulesList().stream().filter( m -> !"plugin".equals( m.getType() ) ).collect( Collectors.toList() );
    }

    @Override
    public List<BGInstalledModule> installedPluginList()
    {
        return ModuleCache.getInstance().getInstalledModulesList().stream().filter( m -> "plugin".equals( m.getType() ) ).collect( Collectors.toList() );
    }

    @Override
    public int moduleAdd( String name, String title )
        throws BGException
    {
        int id;
        // The key generated by this insert is the id returned to the caller.
        try( PreparedStatement ps = getConnection().prepareStatement( "INSERT INTO module SET name=?, title=?", Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setString( 1, name );
            ps.setString( 2, title );
            ps.executeUpdate();
            try( ResultSet rs = ps.getGeneratedKeys() )
            {
                rs.next();
                id = rs.getInt( 1 );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        changed();
        return id;
    }

    @Override
    public void moduleUpdate( BGModule module )
        throws BGException
    {
        // Only the title is written, so the name given at creation stays unchanged whatever the
        // bean holds.
        update( "UPDATE module SET title=? WHERE id=?", module.getTitle(), module.getId() );
        changed();
    }

    @Override
    public void moduleDelete( int id )
        throws BGException
    {
        update( "DELETE FROM module WHERE id=?", id );
        changed();
    }

    /**
     * Binds params by position with setObject, so their order must match the question marks, as in
     * title then id for the module update.
     */
    private void update( String query, Object... params )
        throws BGException
    {
        try( PreparedStatement ps = getConnection().prepareStatement( query ) )
        {
            for( int i = 0; i < params.length; i++ )
            {
                ps.setObject( i + 1, params[i] );
            }
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * После фиксации: кэш модулей перечитывается, слушатели получают ModulesChangedEvent.
     */
    private void changed()
        throws BGException
    {
        try
        {
            // Committing here makes the change durable before the cache is reloaded and listeners
            // are told. If the commit throws, neither the reload nor the event takes place.
            context.getConnectionSet().commit();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        ModuleCache.getInstance().reload();
        EventProcessor.getInstance().publish( new ModulesChangedEvent( userId ) );
    }
}
