/*
 * Web service that reads and saves the tariff label tree and the labels a plan is linked to. The
 * read builds a flat list of all labels from tariff_label, marks those found in tariff_label_link,
 * then hangs each label under its parent. The save replaces a plan's links and inserts any new
 * labels it meets while walking the submitted tree.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.service;

import jakarta.jws.WebService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffLabelService;
import ru.seltevo.bgbilling.server.util.ServerUtils;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.tariff.common.service.TariffLabelService" )
public class TariffLabelServiceImpl
    extends AbstractService
    implements TariffLabelService
{
    @Override
    public List<TariffLabelItem> getTariffLabelTreeItemList( int tariffPlanId )
        throws BGException
    {
        List<TariffLabelItem> roots = new ArrayList<>();
        try( PreparedStatement labels = getConnection().prepareStatement( "SELECT id, parent_id, title FROM tariff_label ORDER BY title" );
             PreparedStatement links = getConnection().prepareStatement( "SELECT DISTINCT label_id FROM tariff_label_link" + (tariffPlanId > 0 ? " WHERE tpid=?" : "") ) )
        {
            if( tariffPlanId > 0 )
            {
                links.setInt( 1, tariffPlanId );
            }
            Set<Integer> selected = new HashSet<>();
            try( ResultSet rs = links.executeQuery() )
            {
                while( rs.next() )
                {
                    selected.add( rs.getInt( 1 ) );
                }
            }
            Map<Integer, TariffLabelItem> items = new HashMap<>();
            List<TariffLabelItem> all = new ArrayList<>();
            try( ResultSet rs = labels.executeQuery() )
            {
                while( rs.next() )
                {
                    TariffLabelItem item = new TariffLabelItem();
                    item.setId( rs.getInt( 1 ) );
                    item.setParentId( rs.getInt( 2 ) );
                    item.setTitle( rs.getString( 3 ) );
                    item.setSelected( selected.contains( item.getId() ) );
                    items.put( item.getId(), item );
                    all.add( item );
                }
            }
            // Parents are linked only after every label is loaded, so row order does not matter. A
            // label whose parent_id matches no loaded label, such as 0, becomes a root. Children
            // keep the title order of the query.
            for( TariffLabelItem item : all )
            {
                TariffLabelItem parent = items.get( item.getParentId() );
                (parent != null ? parent.getChildren() : roots).add( item );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return roots;
    }

    @Override
    public void setTariffLabelTreeItemList( int tariffPlanId, List<TariffLabelItem> items )
        throws BGException
    {
        try( PreparedStatement delete = getConnection().prepareStatement( "DELETE FROM tariff_label_link WHERE tpid=?" );
             PreparedStatement insert = getConnection().prepareStatement( "INSERT IGNORE INTO tariff_label_link SET tpid=?, label_id=?" );
             PreparedStatement label = getConnection().prepareStatement( "INSERT INTO tariff_label SET parent_id=?, title=?", Statement.RETURN_GENERATED_KEYS ) )
        {
            delete.setInt( 1, tariffPlanId );
            // All existing links of the plan are removed first, so the submitted selection
            // replaces them entirely; a null items list just clears them.
            delete.executeUpdate();
            List<TariffLabelItem> queue = new ArrayList<>( items != null ? items : List.<TariffLabelItem>of() );
            // Breadth-first walk: the queue grows as each item appends its children, so the loop
            // bound is re-read on each pass and every level is visited.
            for( int i = 0; i < queue.size(); i++ )
            {
                TariffLabelItem item = queue.get( i );
                // Items with id 0 or less are new labels; each is inserted under its own parentId
                // and receives the generated id, which the caller's objects keep.
                if( item.getId() <= 0 )
                {
                    label.setInt( 1, item.getParentId() );
                    label.setString( 2, item.getTitle() );
                    label.executeUpdate();
                    item.setId( ServerUtils.lastInsertId( label ) );
                }
                if( item.isSelected() )
                {
                    // INSERT IGNORE skips a label that is already linked, so a selected label
                    // appearing twice causes no error.
                    insert.setInt( 1, tariffPlanId );
                    insert.setInt( 2, item.getId() );
                    insert.executeUpdate();
                }
                queue.addAll( item.getChildren() );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }
}
