/*
 * Loads every contract label in one query, ordered by title, into a map keyed by id. It then
 * either returns them all as a flat list, or links each label to its parent and returns the
 * requested level. The LinkedHashMap keeps insertion order, so title order holds both in the
 * result and in each children list.
 */
package ru.seltevo.bgbilling.kernel.contract.label.server.service;

import jakarta.jws.WebService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelTreeItem;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;

/**
 * Метки договоров (таблица contract_label).
 */
@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService" )
public class ContractLabelServiceImpl
    extends AbstractService
    implements ContractLabelService
{
    @Override
    public List<ContractLabelTreeItem> getContractLabelTreeItemList( int parentId, boolean flat )
        throws BGException
    {
        Map<Integer, ContractLabelTreeItem> items = new LinkedHashMap<>();
        try( PreparedStatement ps = getConnection().prepareStatement( "SELECT id, parent_id, title FROM contract_label ORDER BY title" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                ContractLabelTreeItem item = new ContractLabelTreeItem();
                item.setId( rs.getInt( 1 ) );
                item.setParentId( rs.getInt( 2 ) );
                item.setTitle( rs.getString( 3 ) );
                items.put( item.getId(), item );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        if( flat )
        {
            return new ArrayList<>( items.values() );
        }
        List<ContractLabelTreeItem> result = new ArrayList<>();
        for( ContractLabelTreeItem item : items.values() )
        {
            // A parent id with no matching label, such as 0, leaves the item without a parent.
            // Children are attached for every item, so each returned node carries its whole
            // subtree.
            ContractLabelTreeItem parent = items.get( item.getParentId() );
            if( parent != null )
            {
                parent.getChildren().add( item );
            }
            // A negative parentId returns the roots, meaning items whose parent was not found.
            // Otherwise it returns the direct children of parentId, or an empty list if there are
            // none.
            if( parentId < 0 ? parent == null : item.getParentId() == parentId )
            {
                result.add( item );
            }
        }
        return result;
    }
}
