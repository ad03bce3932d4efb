/*
 * Stores a multi-list entity attribute in two tables. The main table holds one row per entity and
 * attribute spec, whose val is a sorted, semicolon-joined summary title. itemTable holds one row
 * per selected item. Every write first runs clean, which prunes empty items and rebuilds the
 * summary, then saves the main row and replaces all item rows. Reads load items only when the main
 * row exists, and deleting the main row also drops its items.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrMultiList;

public class EntityAttrMultiListDao
	extends EntityAttrDefaultDao<EntityAttrMultiList>
{
	/**
	 * Item table keyed by the same id and type columns as the main table, with val holding the
	 * item id and custom_value its text.
	 */
	public String itemTable;

	public EntityAttrMultiListDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao,String table, String listValueTable )
	{
		super( con, entityAttrDao, table );
		this.itemTable = listValueTable;
	}

	@Override
	protected void createTable()
	{}

	@Override
	protected PreparedStatement getSelectPS( int entityId, int entitySpecAttrId )
		throws SQLException
	{
		PreparedStatement selectPS = con.prepareStatement( "SELECT val FROM "+table+" WHERE "+idName()+"=? AND "+typeName()+"=?" );
		selectPS.setInt( 1, entityId );
		selectPS.setInt( 2, entitySpecAttrId );
		return selectPS;
	}

	@Override
	protected PreparedStatement getInsertPS( int entityId, int entitySpecAttrId )
		throws SQLException
	{
		// Parameter 3 (val) is left unset; callers bind the summary title before executing.
		PreparedStatement insertPS = con.prepareStatement( "INSERT INTO "+table+" ("+idName()+", "+typeName()+", val) VALUES (?, ?, ?)" );
		insertPS.setInt( 1, entityId );
		insertPS.setInt( 2, entitySpecAttrId );
		return insertPS;
	}

	@Override
	protected PreparedStatement getUpdatePS( int entityId, int entitySpecAttrId )
		throws SQLException
	{
		// The condition (@oldValue:=val) IS NOT NULL copies the matched row's previous val into
		// the session variable @oldValue as a side effect, so updateImpl can compare it
		// afterwards; parameter 1 is bound by the caller.
		PreparedStatement updatePS = con.prepareStatement( "UPDATE "+table+" SET val=? WHERE "+idName()+"=? AND "+typeName()+"=? AND (@oldValue:=val) IS NOT NULL" );
		updatePS.setInt( 2, entityId );
		updatePS.setInt( 3, entitySpecAttrId );
		return updatePS;
	}

	@Override
	public EntityAttrMultiList get( int entityId, int attrSpecId )
		throws SQLException
	{
		EntityAttrMultiList result = null;
		try(PreparedStatement ps = getSelectPS( entityId, attrSpecId ))
		{
			try(ResultSet rs = ps.executeQuery())
			{
				if( rs.next() )
					result = new EntityAttrMultiList( entityId, attrSpecId, rs.getString( 1 ), new ArrayList<>() );
			}
		}

		// With no main row the method returns null and the item table is not queried.
		if( result != null )
		{
			try(PreparedStatement ps = con.prepareStatement( "SELECT val, custom_value FROM "+itemTable+" WHERE "+idName()+"=? AND "+typeName()+"=?" ))
			{
				ps.setInt( 1, entityId );
				ps.setInt( 2, attrSpecId );

				try(ResultSet rs = ps.executeQuery())
				{
					while( rs.next() )
						result.getValueList().add( new IdTitle( rs.getInt( 1 ), rs.getString( 2 ) ) );
				}
			}
		}

		return result;
	}

	@Override
	public void insert( int entityId, EntityAttr attr )
		throws SQLException, BGException
	{
		EntityAttrMultiList mList = (EntityAttrMultiList)attr;
		// clean rewrites the title and prunes the list in place before anything is stored.
		clean(mList);

		try(PreparedStatement ps = getInsertPS( entityId, mList.getEntitySpecAttrId() ))
		{
			ps.setString( 3, mList.getTitle() );
			ps.executeUpdate();
		}

		updateListValues( entityId, mList );
	}

	@Override
	protected boolean updateImpl( int entityId, EntityAttrMultiList attr )
		throws SQLException, BGException
	{
		// clean runs before the emptiness check, so a list holding only blank items counts as
		// empty and removes the attribute.
		clean(attr);
		
		if( attr.getValueList() == null || attr.getValueList().size() == 0 )
			return deleteImpl( entityId, attr.getEntitySpecAttrId() );

		boolean update = false;
		try(PreparedStatement ps = getUpdatePS( entityId, attr.getEntitySpecAttrId() ))
		{
			ps.setString( 1, attr.getTitle() );
			// Zero affected rows means no main row matched, so one is inserted below and the
			// change is reported as true.
			update = ps.executeUpdate() == 0;
		}

		boolean result;
		if( update )
		{
			try(PreparedStatement ps = getInsertPS( entityId, attr.getEntitySpecAttrId() ))
			{
				ps.setString( 3, attr.getTitle() );
				ps.executeUpdate();
			}
			result = true;
		}
		else
		{
			String oldValue = null;
			// Reads back the value captured in @oldValue by the UPDATE above, so it must run on
			// the same connection right after it; the result is true only when the title differs,
			// e.g. old "a;b" and new "a;c" gives true.
			try(PreparedStatement ps = entityAttrDao.getSelectOldValuePS(); ResultSet rs = ps.executeQuery())
			{
				if( rs.next() )
					oldValue = rs.getString( 1 );
			}

			result = !attr.getTitle().equals( oldValue );
		}

		updateListValues( entityId, attr );

		return result;
	}

	/**
	 * Replace-all: every item row of this attribute is deleted, then one row is inserted per list
	 * entry. A null list leaves no item rows. A null item title is stored as "".
	 */
	private void updateListValues( final int entityId, final EntityAttrMultiList attr )
		throws SQLException
	{
		deleteListValues( entityId, attr.getEntitySpecAttrId() );
		if( attr.getValueList() == null )
			return;

		try(PreparedStatement ps = con.prepareStatement( "INSERT INTO "+itemTable+" SET "+idName()+"=?, "+typeName()+"=?, val=?, custom_value=?" ))
		{
			ps.setInt( 1, entityId );
			ps.setInt( 2, attr.getEntitySpecAttrId() );
			for( IdTitle value : attr.getValueList() )
			{
				ps.setInt( 3, value.getId() );
				ps.setString( 4, value.getTitle() != null ? value.getTitle() : "" );
				ps.executeUpdate();
			}
		}
	}

	@Override
	protected boolean deleteImpl( int entityId, int entitySpecAttrId )
		throws SQLException
	{
		// Item rows are removed only when the main-row delete reports success.
		boolean result = super.deleteImpl( entityId, entitySpecAttrId );
		if( result )
			deleteListValues( entityId, entitySpecAttrId );

		return result;
	}

	private void deleteListValues( int entityId, int entitySpecAttrId )
		throws SQLException
	{
		try(PreparedStatement ps = con.prepareStatement( "DELETE FROM "+itemTable+" WHERE "+idName()+"=? AND "+typeName()+"=?" ))
		{
			ps.setInt( 1, entityId );
			ps.setInt( 2, entitySpecAttrId );
			ps.executeUpdate();
		}
	}

	/**
	 * Resets the title, then removes null items and items with a blank title and no positive id.
	 * It rebuilds the title from the rest: positive ids are resolved through
	 * ContractParameterManager, others keep their own text, and the values are sorted and joined
	 * by ";". E.g. items (0,"b"), (0,"a"), (0,"") leave two items and the title "a;b".
	 */
	private void clean(EntityAttrMultiList attr)
		throws BGException, SQLException 
	{
		attr.setTitle( "" );

		if( attr.getValueList() != null && attr.getValueList().size() > 0 )
		{
			Iterator<IdTitle> iter = attr.getValueList().iterator();
			while( iter.hasNext() )
			{
				IdTitle el = iter.next();
				if( el == null || Utils.isBlankString(el.getTitle()) && el.getId() <= 0 )
					iter.remove();
			}

			if( attr.getValueList().size() > 0 )
			{
				List<String> val = new ArrayList<>( attr.getValueList().size() );
				try(ContractParameterManager manager = new ContractParameterManager( con ))
				{
					for( IdTitle v : attr.getValueList() )
						val.add( v.getId() > 0 ? manager.getMultiListTitle( v.getId() ) : v.getTitle() );
				}
				Collections.sort( val );

				attr.setTitle( Utils.toString( val, ";" ) );
			}
		}
	}	
}
