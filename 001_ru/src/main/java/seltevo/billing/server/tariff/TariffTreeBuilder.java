/*
 * Reads and writes tariff trees stored as tree_node rows keyed by tree_id and linked by
 * parent_node, where parent_node 0 marks a root. nodes is the shared reader: it orders rows so
 * that each parent comes before its children. copyTree, deleteNode and buildTree rely on that
 * order to handle a whole tree in one pass. buildTree turns rows into node objects by reflection,
 * and deleteTree drops the cached copy in TariffTreesCache. All work runs on the constructor's
 * connection; nothing here commits or rolls back.
 */
package seltevo.billing.server.tariff;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.DefaultTariffTreeNode;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

/**
 * Строит тарифные деревья и их узлы из базы на соединении вызывающего.
 * Узел (tree_node): type - класс узла с конструктором (int id, ParameterMap), data - его параметры строками key=value.
 */
public class TariffTreeBuilder
{
    private static final Logger logger = LogManager.getLogger();

    private final Connection con;

    public TariffTreeBuilder( Connection con )
    {
        this.con = con;
    }

    /**
     * Новое пустое дерево; возвращает его код.
     */
    public int createTree()
        throws SQLException
    {
        // The tree row gets an empty title, and its key comes back through the generated keys.
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO tariff_tree SET title=''", Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.executeUpdate();
            return ServerUtils.lastInsertId( ps );
        }
    }

    /**
     * Удаляет дерево с его узлами; возвращает текст ошибки или null.
     */
    public String deleteTree( int treeId )
        throws BGException
    {
        try( PreparedStatement nodes = con.prepareStatement( "DELETE FROM tree_node WHERE tree_id=?" );
             PreparedStatement tree = con.prepareStatement( "DELETE FROM tariff_tree WHERE id=?" ) )
        {
            nodes.setInt( 1, treeId );
            // Nodes are deleted before the tree row, then the cached tree is dropped so that a
            // later getTree rebuilds it. A SQL failure is thrown before the flush; otherwise null
            // is returned.
            nodes.executeUpdate();
            tree.setInt( 1, treeId );
            tree.executeUpdate();
            TariffTreesCache.getCache().flush( treeId );
            return null;
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Копия дерева со всеми узлами; возвращает код копии.
     */
    public int copyTree( int treeId )
        throws BGException
    {
        int result;
        try
        {
            result = createTree();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        // Maps old node ids to new ones; 0 maps to 0, so roots stay roots.
        Map<Integer, Integer> ids = new HashMap<>();
        ids.put( 0, 0 );
        try( PreparedStatement insert = con.prepareStatement( "INSERT INTO tree_node SET tree_id=?, parent_node=?, mid=?, type=?, data=?, pos=?", Statement.RETURN_GENERATED_KEYS ) )
        {
            // Because nodes lists parents first, a parent's new id is already in ids when its
            // children are inserted. For example, if old root 5 is inserted as 40, its child with
            // parent_node 5 is given parent_node 40.
            for( Map<String, Object> node : nodes( treeId ) )
            {
                insert.setInt( 1, result );
                insert.setInt( 2, ids.getOrDefault( (Integer)node.get( "parent_node" ), 0 ) );
                insert.setInt( 3, (Integer)node.get( "mid" ) );
                insert.setString( 4, (String)node.get( "type" ) );
                insert.setString( 5, (String)node.get( "data" ) );
                insert.setInt( 6, (Integer)node.get( "pos" ) );
                insert.executeUpdate();
                ids.put( (Integer)node.get( "id" ), ServerUtils.lastInsertId( insert ) );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    /**
     * Узлы дерева (id, parent_node, mid, type, data, pos), родители раньше детей, по позиции.
     */
    public List<Map<String, Object>> nodes( int treeId )
        throws BGException
    {
        List<Map<String, Object>> result = new ArrayList<>();
        // The SQL order only groups rows by parent id; it does not by itself put parents first,
        // which the loop below does.
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, parent_node, mid, type, data, pos FROM tree_node WHERE tree_id=? ORDER BY parent_node, pos, id" ) )
        {
            ps.setInt( 1, treeId );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    Map<String, Object> node = new HashMap<>();
                    node.put( "id", rs.getInt( 1 ) );
                    node.put( "parent_node", rs.getInt( 2 ) );
                    node.put( "mid", rs.getInt( 3 ) );
                    node.put( "type", rs.getString( 4 ) );
                    // data is never null in the result, so callers can pass it on directly as a
                    // string.
                    node.put( "data", Utils.maskNull( rs.getString( 5 ) ) );
                    node.put( "pos", rs.getInt( 6 ) );
                    result.add( node );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        // родитель с большим кодом, чем у ребёнка, - ребёнок после него
        List<Map<String, Object>> ordered = new ArrayList<>();
        // Holds the ids whose children may now be taken, starting with the root marker 0.
        List<Integer> placed = new ArrayList<>( List.of( 0 ) );
        while( !result.isEmpty() )
        {
            int before = result.size();
            // ArrayList.removeIf tests the elements in order before removing any, so a node placed
            // early in a pass already lets its children through later in the same pass. Example:
            // rows A(id 5, parent 0), C(id 7, parent 3), B(id 3, parent 5) in that order. Pass one
            // takes A and then B, pass two takes C, giving A, B, C.
            result.removeIf( node -> placed.contains( node.get( "parent_node" ) ) && ordered.add( node ) && placed.add( (Integer)node.get( "id" ) ) );
            // A pass that places nothing means the remaining rows never reach a root, for instance
            // a cycle or a parent id with no row; they are left out of the result.
            if( result.size() == before )
            {
                break;
            }
        }
        return ordered;
    }

    /**
     * Новый (id меньше 1) или изменённый узел дерева; возвращает код узла.
     */
    public int updateNode( int id, int treeId, int parentId, int moduleId, String type, String data, int pos )
        throws BGException
    {
        // Example: id 0 inserts a row and returns its generated key; id 12 updates row 12 and
        // returns 12.
        boolean insert = id < 1;
        String query = insert ? "INSERT INTO tree_node SET tree_id=?, parent_node=?, mid=?, type=?, data=?, pos=?"
            : "UPDATE tree_node SET tree_id=?, parent_node=?, mid=?, type=?, data=?, pos=? WHERE id=?";
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setInt( 1, treeId );
            ps.setInt( 2, parentId );
            ps.setInt( 3, moduleId );
            ps.setString( 4, type );
            ps.setString( 5, data );
            ps.setInt( 6, pos );
            if( !insert )
            {
                ps.setInt( 7, id );
            }
            ps.executeUpdate();
            return insert ? ServerUtils.lastInsertId( ps ) : id;
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Удаляет узел дерева с его поддеревом.
     */
    public void deleteNode( int treeId, int nodeId )
        throws BGException
    {
        // Starts with the node itself and gathers its descendants in one scan, which works because
        // nodes lists parents before children; an id not in the tree collects only itself.
        List<Integer> ids = new ArrayList<>( List.of( nodeId ) );
        for( Map<String, Object> node : nodes( treeId ) )
        {
            if( ids.contains( node.get( "parent_node" ) ) )
            {
                ids.add( (Integer)node.get( "id" ) );
            }
        }
        // Rows are deleted one by one, and tree_id in the condition keeps a node of another tree
        // from matching.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM tree_node WHERE tree_id=? AND id=?" ) )
        {
            for( int id : ids )
            {
                ps.setInt( 1, treeId );
                ps.setInt( 2, id );
                ps.executeUpdate();
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Корневые узлы дерева с дочерними; узел неизвестного класса пропускается вместе с поддеревом.
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public List<DefaultTariffTreeNode<?, ?>> buildTree( int treeId )
        throws BGException
    {
        List<DefaultTariffTreeNode<?, ?>> roots = new ArrayList<>();
        Map<Integer, DefaultTariffTreeNode> built = new HashMap<>();
        for( Map<String, Object> node : nodes( treeId ) )
        {
            int id = (Integer)node.get( "id" );
            int parentId = (Integer)node.get( "parent_node" );
            // A parent missing from built was skipped or failed, so this node is skipped too; by
            // parent-first order, its whole subtree goes with it.
            DefaultTariffTreeNode parent = built.get( parentId );
            if( parentId != 0 && parent == null )
            {
                continue;
            }
            try
            {
                // type must name a class with a public (int, ParameterMap) constructor;
                // Preferences splits data into key=value entries, one per line.
                Constructor<?> constructor = Class.forName( (String)node.get( "type" ) ).getConstructor( int.class, ParameterMap.class );
                DefaultTariffTreeNode result = (DefaultTariffTreeNode)constructor.newInstance( id, new Preferences( (String)node.get( "data" ), "\n" ) );
                built.put( id, result );
                if( parent != null )
                {
                    parent.getChildren().add( result );
                }
                else
                {
                    roots.add( result );
                }
            }
            catch( ReflectiveOperationException | ClassCastException e )
            {
                // A missing class, a missing constructor or a class that is not a
                // DefaultTariffTreeNode is logged, and the node is left out rather than thrown.
                logger.error( "Узел " + id + " дерева " + treeId + ": " + e.getMessage(), e );
            }
        }
        return roots;
    }
}
