/*
 * Logs in as admin, takes a DomainService proxy from a ClientContext, and creates three domains:
 * top and other under the root 0, and child under top. The two tests share these static ids. They
 * read the tree, edit a comment, move child between parents, and check that moving a node into its
 * own subtree and deleting a node with children are both refused. treeEditAndMove ends by moving
 * child back under top, so the other test finds child there whichever test runs first. Cleanup
 * deletes every domain by title prefix.
 */
package ru.seltevo.oss.kernel.directories.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;
import ru.seltevo.oss.kernel.directories.domain.common.service.DomainService;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.server.TestServer;

/**
 * The domain tree through DomainService as the domains screen calls it.
 */
public class DomainServiceTest
{
    private static DomainService service;
    private static int top, child, other;

    @BeforeAll
    static void start()
        throws Exception
    {
        // Logs in against the server root, which is the test URL with "/bgbilling" removed.
        TransferManager.login( TestServer.url().replace( "/bgbilling", "" ), "admin", "admin" );
        service = new ClientContext( "admin", 0, 0, null ).getPort( DomainService.class );
        // A new Domain sent to domainUpdate comes back as a new id; parent 0 places it at the top
        // level.
        top = service.domainUpdate( domain( 0, "Доменотест" ) );
        child = service.domainUpdate( domain( top, "Доменотест-дочерний" ) );
        other = service.domainUpdate( domain( 0, "Доменотест-другой" ) );
    }

    @AfterAll
    static void stop()
        throws Exception
    {
        // Matching on the title prefix also removes the leaf created later if its own deletion did
        // not run.
        TestServer.insert( "DELETE FROM domain WHERE title LIKE 'Доменотест%'" );
    }

    @Test
    void treeEditAndMove()
        throws Exception
    {
        // domainTree returns a root node, and find searches the whole tree below it for top.
        Domain topNode = find( service.domainTree(), top );
        assertEquals( List.of( child ), topNode.getChildren().stream().map( Domain::getId ).toList() );

        Domain edited = service.domainGet( child );
        edited.setComment( "комментарий" );
        service.domainUpdate( edited );
        assertEquals( "комментарий", service.domainGet( child ).getComment() );

        // domainMove takes the new parent first and then the set of domain ids to move.
        service.domainMove( other, Set.of( child ) );
        assertEquals( List.of( child ), find( service.domainTree(), other ).getChildren().stream().map( Domain::getId ).toList() );
        // Moving child back under top restores the layout the other test relies on.
        service.domainMove( top, Set.of( child ) );
    }

    @Test
    void moveIntoOwnSubtreeAndDeleteWithChildrenRefused()
        throws Exception
    {
        // Top is child's parent, so placing top under child would form a cycle; the move throws
        // and child keeps top as its parent.
        assertThrows( BGException.class, () -> service.domainMove( child, Set.of( top ) ) );
        assertEquals( top, service.domainGet( child ).getParentId() );

        // Top still has child under it, so deleting it is refused.
        assertThrows( BGException.class, () -> service.domainDelete( top ) );
        // A fresh leaf under other has no children, so deleting it succeeds, and domainGet then
        // returns null for its id.
        int leaf = service.domainUpdate( domain( other, "Доменотест-лист" ) );
        service.domainDelete( leaf );
        assertEquals( null, service.domainGet( leaf ) );
    }

    private static Domain domain( int parentId, String title )
    {
        Domain result = new Domain();
        result.setParentId( parentId );
        result.setTitle( title );
        return result;
    }

    /**
     * Depth-first search that returns the first node with the given id, or null when no node in
     * the subtree has it.
     */
    private static Domain find( Domain node, int id )
    {
        if( node.getId() == id )
        {
            return node;
        }
        for( Domain child : node.getChildren() )
        {
            Domain result = find( child, id );
            if( result != null )
            {
                return result;
            }
        }
        return null;
    }
}
