/*
 * Implements the domain web service over DomainDao. Each call opens a DAO on the service
 * connection and closes it through try-with-resources. Every update, delete and move ends by
 * handing a DomainModifiedEvent to context.publishAfterCommit, while the reads publish nothing.
 */
package ru.seltevo.oss.kernel.directories.domain.server.service;

import jakarta.jws.WebService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;
import ru.seltevo.oss.kernel.directories.domain.common.event.DomainModifiedEvent;
import ru.seltevo.oss.kernel.directories.domain.common.service.DomainService;
import ru.seltevo.oss.kernel.directories.domain.server.bean.DomainDao;

@WebService(endpointInterface = "ru.seltevo.oss.kernel.directories.domain.common.service.DomainService")
public class DomainServiceImpl
    extends AbstractService
    implements DomainService
{
    /**
     * Домен, чей родитель не найден, попадает на верхний уровень.
     */
    @Override
    public Domain domainTree()
        throws BGException
    {
        // The root is never stored; its id stays 0 and only its title is set.
        Domain root = new Domain();
        root.setTitle( "Домены" );
        try( DomainDao dao = new DomainDao( getConnection() ) )
        {
            List<Domain> list = dao.list( null, "title" );
            Map<Integer, Domain> map = new HashMap<>();
            // All domains are indexed before linking, so a child read before its parent still
            // finds it.
            list.forEach( domain -> map.put( domain.getId(), domain ) );
            for( Domain domain : list )
            {
                // Example: domain 5 with parent 2 goes into 2's children, while domain 2 with
                // parent 0 finds no key 0 and goes under the root. Children keep the order in
                // which dao.list returned them.
                map.getOrDefault( domain.getParentId(), root ).getChildren().add( domain );
            }
        }
        return root;
    }

    @Override
    public Domain domainGet( int id )
        throws BGException
    {
        try( DomainDao dao = new DomainDao( getConnection() ) )
        {
            return dao.get( id );
        }
    }

    @Override
    public int domainUpdate( Domain domain )
        throws BGException
    {
        try( DomainDao dao = new DomainDao( getConnection() ) )
        {
            dao.update( domain );
        }
        // Runs after the DAO is closed and only if the save did not throw.
        modified();
        return domain.getId();
    }

    @Override
    public void domainDelete( int id )
        throws BGException
    {
        try( DomainDao dao = new DomainDao( getConnection() ) )
        {
            // Any single row whose parent_id equals the id blocks the delete, and nothing is
            // removed.
            if( dao.get( "parent_id=?", id ) != null )
            {
                throw new BGMessageException( "Удаление невозможно, у домена есть вложенные домены. Удалите или перенесите сначала их." );
            }
            dao.delete( id );
        }
        modified();
    }

    /**
     * Домен нельзя перенести в него самого или в его потомка.
     */
    @Override
    public void domainMove( int parentId, Set<Integer> ids )
        throws BGException
    {
        try( DomainDao dao = new DomainDao( getConnection() ) )
        {
            // Walks up from the target parent through each ancestor until dao.get returns null.
            // Example: moving {3} under 7 when 7's parent is 3 reaches 3, which is in ids, so the
            // move is refused.
            for( Domain parent = dao.get( parentId ); parent != null; parent = dao.get( parent.getParentId() ) )
            {
                if( ids.contains( parent.getId() ) )
                {
                    throw new BGMessageException( "Домен нельзя перенести в него самого или во вложенный в него домен." );
                }
            }
            // Runs only after the whole ancestor chain has passed the check.
            dao.move( parentId, ids );
        }
        modified();
    }

    private void modified()
    {
        // userId is inherited from AbstractService, so the event names the caller of this request.
        context.publishAfterCommit( new DomainModifiedEvent( userId ) );
    }
}
