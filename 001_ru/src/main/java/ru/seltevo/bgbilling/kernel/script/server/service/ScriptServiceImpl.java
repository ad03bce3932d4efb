/*
 * Web service endpoint for script libraries and their backups. Every method builds a fresh
 * ScriptLibraryDao on getConnection() and returns or performs what the DAO does for the given id,
 * script or backup. No state is kept between calls, and a BGException from the DAO reaches the
 * caller unchanged.
 */
package ru.seltevo.bgbilling.kernel.script.server.service;

import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptBackup;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.kernel.script.common.service.ScriptService;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptLibraryDao;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.script.common.service.ScriptService" )
public class ScriptServiceImpl
    extends AbstractService
    implements ScriptService
{
    /**
     * A new DAO is made per call rather than kept in a field, so each request uses the connection
     * that getConnection() gives at that moment.
     */
    private ScriptLibraryDao dao()
    {
        return new ScriptLibraryDao( getConnection() );
    }

    @Override
    public List<ScriptLibrary> pureList()
        throws BGException
    {
        return dao().pureList();
    }

    @Override
    public ScriptLibrary getLibrary( int id )
        throws BGException
    {
        return dao().get( id );
    }

    @Override
    public Revision getRevision( int id )
        throws BGException
    {
        return dao().getRevision( id );
    }

    @Override
    public void deleteLibrary( int id )
        throws BGException
    {
        dao().delete( id );
    }

    @Override
    public void backup( ScriptBackup backup )
        throws BGException
    {
        // The backup is recorded with the calling user's id, inherited from AbstractService.
        dao().backup( backup, userId );
    }

    @Override
    public List<ScriptBackup> listBackup( int scriptId, int type )
        throws BGException
    {
        return dao().listBackup( scriptId, type );
    }

    @Override
    public ScriptBackup getBackup( int id )
        throws BGException
    {
        return dao().getBackup( id );
    }

    @Override
    public void deleteBackup( int id )
        throws BGException
    {
        dao().deleteBackup( id );
    }
}
