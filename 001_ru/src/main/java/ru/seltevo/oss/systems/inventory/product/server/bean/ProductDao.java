/*
 * Reads and writes inv_product subscription rows and maps each row into a Product through its
 * builder. updateImpl inserts when the id is not positive and updates otherwise, while deactivate
 * cancels or restores a subscription. list filters one contract's rows by account, module and
 * period, joining inv_product_spec. updateDeviceState and the two-argument get keep statements in
 * fields that are prepared on first use and stay open until recycle closes them. The two check
 * methods throw while rows still refer to a product spec or activation mode.
 */
package ru.seltevo.oss.systems.inventory.product.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractIdDao;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;

/**
 * Получение услуг.
 */
public class ProductDao
	extends AbstractIdDao<Product>
{

	public ProductDao( Connection con )
	{
		super( con, 0, "inv_product" );
	}
	
	public ProductDao( Connection con, int userId )
	{
		super( con, 0, "inv_product" );
	}

	/**
	 * The spec.title column exists only in the joined result built by list, so titleLoad must be
	 * false for plain SELECT * results; then the spec title is set to "".
	 */
	private Product getFromRS( ResultSet rs, boolean  titleLoad )
		throws SQLException
	{
		return Product.builder()
				.setId( rs.getInt( "id" ) )
				.setContractId( rs.getInt( "contractId" ) )
				.setAccountId( rs.getInt( "accountId" ) )
				.setProductSpecId( rs.getInt( "productSpecId" ) )
				.setTimeFrom( TimeUtils.convertTimestampToDate( rs.getTimestamp( "timeFrom" ) ) )
				.setTimeTo( TimeUtils.convertTimestampToDate( rs.getTimestamp( "timeTo" ) ) )
				.setActivationModeId( rs.getInt( "activationModeId" ) )
				.setActivationTime( TimeUtils.convertTimestampToDate( rs.getTimestamp( "activationTime" ) ) )
				.setActivationPrice( rs.getBigDecimal( "activationPrice" ) )
				.setDeactivationTime( TimeUtils.convertTimestampToDate( rs.getTimestamp( "deactivationTime" ) ) )
				.setUserId( rs.getInt( "userId" ) )
				.setDeviceProductId( rs.getString( "deviceProductId" ) )
				.setDeviceState( rs.getShort( "deviceState" ) )
				.setComment( rs.getString( "comment" ) )
				.setDescription( rs.getString( "description" ) )
				.setProductSpecTitle( titleLoad ? rs.getString( "spec.title" ) : "" )			
				.build();		
	}

	@Override
	protected Product getFromRS( ResultSet rs )
		throws SQLException
	{
		// The inherited mapping serves SELECT * queries, so the spec title is never read here.
		return getFromRS( rs, false );
	}

	@Override
	protected void updateImpl( Product product )
		throws BGException, SQLException
	{
		// A non-positive id marks a new row: it is inserted with all columns and the generated key
		// is written back into the product.
		if( product.getId() <= 0 )
		{
			// если время активации не задано, берется текущее
			if( product.getActivationTime() == null )
				product.setActivationTime( new Date() );
			
			PreparedStatement ps = con.prepareStatement( "INSERT INTO " + tableName + 
					" (contractId, accountId, productSpecId, activationModeId, timeFrom, timeTo, "
					+ "activationTime, activationPrice,  deactivationTime, userId, deviceProductId, deviceState, comment, description) "
					+ "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				Statement.RETURN_GENERATED_KEYS );
			try
			{
				ps.setInt( 1, product.getContractId() );
				ps.setInt( 2, product.getAccountId() );
				ps.setInt( 3, product.getProductSpecId() );
				ps.setInt( 4, product.getActivationModeId() );
				ps.setTimestamp( 5, TimeUtils.convertDateToTimestampSeconds( product.getTimeFrom() ) );
				ps.setTimestamp( 6, TimeUtils.convertDateToTimestampSeconds( product.getTimeTo() ) );
				ps.setTimestamp( 7, TimeUtils.convertDateToTimestampSeconds( product.getActivationTime() ) );
				ps.setBigDecimal( 8, product.getActivationPrice() );
				ps.setTimestamp( 9, TimeUtils.convertDateToTimestampSeconds( product.getDeactivationTime() ) );
				ps.setInt( 10, product.getUserId() );
				ps.setString( 11, product.getDeviceProductId() );
				ps.setShort( 12, product.getDeviceState() );
				ps.setString( 13, Utils.maskNull( product.getComment() ) );
				ps.setString( 14, Utils.maskNull( product.getDescription() ) );
				ps.executeUpdate();
				product.setId( ServerUtils.lastInsertId( ps ) );
			}
			finally
			{
				ps.close();
			}
		}
		else
		{
			// The update writes only mode, period, deactivation time, user, comment, description
			// and price; contract, account, spec, activation time and device fields keep their
			// stored values.
			PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName
				+ " SET activationModeId=?, timeFrom=?, timeTo=?, deactivationTime=?, userId=?, comment=?, description=?, activationPrice=?"
				+ " WHERE id=?" );
			ps.setInt( 1, product.getActivationModeId() );
			ps.setTimestamp( 2, TimeUtils.convertDateToTimestampSeconds( product.getTimeFrom() ) );
			ps.setTimestamp( 3, TimeUtils.convertDateToTimestampSeconds( product.getTimeTo() ) );
			ps.setTimestamp( 4, TimeUtils.convertDateToTimestampSeconds( product.getDeactivationTime() ) );
			ps.setInt( 5, product.getUserId() );
			ps.setString( 6, Utils.maskNull( product.getComment() ) );
			ps.setString( 7, Utils.maskNull( product.getDescription() ) );
			ps.setBigDecimal( 8, product.getActivationPrice() );
			ps.setInt( 9, product.getId() );
			ps.executeUpdate();
			ps.close();
		}
	}	
	
	/**
	  * Отменяет или восстанавливает подписку.
	  * @param product подписка для отменения.
	  * @param customer true, если запрос был от клиента.
	  */
	public void deactivate( Product product, boolean customer )
		throws BGException
	{
		try
		{
			// A set end time means cancellation, and both timeTo and deactivationTime get that end
			// time. A null end time means restoration, which writes the product's timeTo and
			// deactivationTime back and matches only rows that have both times set.
			if( product.getTimeTo() != null )
			{
				// дата окончания задана: дата деактивации устанавливается равной дате окончания

				PreparedStatement ps;
				if( customer )
					// по запросу клиента отменить можно только подписку, еще не назначенную к деактивации
					ps = con.prepareStatement( "UPDATE " + tableName +
						" SET timeTo=?, deactivationTime=?" +
						" WHERE id=? AND timeTo IS NULL" );
				else
					ps = con.prepareStatement( "UPDATE " + tableName +
						" SET timeTo=?, deactivationTime=?" +
						" WHERE id=?" );
				ps.setTimestamp( 1, TimeUtils.convertDateToTimestampSeconds( product.getTimeTo() ) );
				ps.setTimestamp( 2, TimeUtils.convertDateToTimestampSeconds( product.getTimeTo() ) );
				ps.setInt( 3, product.getId() );
				try
				{
					// No matched row becomes a user message, e.g. a customer request for a row
					// whose timeTo is already set.
					if( ps.executeUpdate() == 0 )
						throw new BGMessageException( "Подписка уже отменена." );
				}
				finally
				{
					ps.close();
				}
			}
			else
			{
				// дата окончания не задана - восстановление подписки

				PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName +
					" SET timeTo=?, deactivationTime=?" +
					" WHERE id=? AND (timeTo IS NOT NULL AND deactivationTime IS NOT NULL)" );
				ps.setTimestamp( 1, TimeUtils.convertDateToTimestampSeconds( product.getTimeTo() ) );
				ps.setTimestamp( 2, TimeUtils.convertDateToTimestampSeconds( product.getDeactivationTime() ) );
				ps.setInt( 3, product.getId() );
				try
				{
					if( ps.executeUpdate() == 0 )
						throw new BGMessageException( "Эту подписку нельзя восстановить!" );
				}
				finally
				{
					ps.close();
				}
			}
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}

	public List<Product> list( int moduleId, int contractId, int accountId, boolean kernel, Date time )
		throws BGException
	{
		// Passing the same time as both intersect bounds returns the products active at that
		// instant. No start or end bound applies, inactive rows are included and spec titles are
		// loaded.
		return list( moduleId, contractId, accountId, kernel, null, null, time, time, true, true );
	}

	public List<Product> list( int moduleId, int contractId, int accountId, boolean kernel,
		Date timeFrom, Date timeTo, Date timeFromIntersect, Date timeToIntersect, boolean needNonActive, boolean titleLoad )
		throws BGException
	{
		if( contractId <= 0 )
			throw new BGIllegalArgumentException( "contractId" );

		List<Product> result = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		sb.append( "SELECT product.*, spec.title FROM " ).append( tableName ).append( " AS product" );
		sb.append(" LEFT JOIN inv_product_spec as spec ON product.productSpecId=spec.id ");
		// Binding true to the flag of a "(? OR condition)" pair switches that filter off. With
		// moduleId below 0 every module matches; otherwise spec.moduleId must equal moduleId, or
		// be 0 when kernel is true. E.g. moduleId 3 with kernel true accepts modules 3 and 0.
		sb.append( " WHERE product.contractId=? AND (? OR product.accountId=?) AND ((? OR spec.moduleId=?) OR (? AND spec.moduleId=0))" );
		sb.append(" AND (? OR product.timeFrom>=?)");
		sb.append(" AND (? OR product.timeTo<=?)");
		// These two clauses keep rows whose period overlaps [timeFromIntersect, timeToIntersect],
		// treating a null row start or end as open. Parameter 12 takes timeToIntersect and
		// parameter 14 takes timeFromIntersect.
		sb.append(" AND (? OR product.timeFrom IS NULL OR product.timeFrom<=?)");
		sb.append(" AND (? OR product.timeTo IS NULL OR product.timeTo>=?)");
		// Without needNonActive, rows whose end time is not after their start, such as those
		// cancelled before they began, are dropped.
		if( !needNonActive )
			sb.append("\n AND (product.timeTo IS NULL OR product.timeFrom<product.timeTo)");
		sb.append("\n ORDER BY product.timeFrom");

		try
		{
			try(PreparedStatement ps = con.prepareStatement( sb.toString() ))
			{
				ps.setInt( 1, contractId );
				// A non-positive accountId sets the flag true, so every account of the contract
				// matches.
				ps.setBoolean( 2, accountId <= 0 );
				ps.setInt( 3, accountId );
				ps.setBoolean( 4, moduleId < 0 );
				ps.setInt( 5, moduleId );
				ps.setBoolean( 6, kernel );
				ps.setBoolean( 7, timeFrom == null );
				ps.setTimestamp( 8, TimeUtils.convertDateToTimestamp( timeFrom ) );
				ps.setBoolean( 9, timeTo == null );
				ps.setTimestamp( 10, TimeUtils.convertDateToTimestamp( timeTo ) );
				ps.setBoolean( 11, timeToIntersect == null );
				ps.setTimestamp( 12, TimeUtils.convertDateToTimestamp( timeToIntersect ) );
				ps.setBoolean( 13, timeFromIntersect == null );
				ps.setTimestamp( 14, TimeUtils.convertDateToTimestamp( timeFromIntersect ) );
				
				try( ResultSet rs = ps.executeQuery() )
				{
					while( rs.next() )
						result.add( getFromRS( rs, titleLoad ) );
				}
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	/**
	  * Удаляет подписку из базы.
	  * @param contractId id договора.
	  * @param id id удаляемой записи.
	  */
	public int delete( int contractId, int id )
		throws BGException
	{
		// The contract id is part of the condition, so an id belonging to another contract deletes
		// nothing.
		return delete("contractId=? AND id=?", new Object[]{contractId, id} );
	}

	/**
	 * Statements for the two updateDeviceState variants are prepared on first use, reused with new
	 * parameters, and closed and cleared by recycle.
	 */
	private PreparedStatement updateDeviceStatePS;
	private PreparedStatement updateDeviceStatePS2;
	/**
	  * Заносит состояние оборудования.
	  */
	public void updateDeviceState( int contractId, int tvAccountId, int productId, String deviceProductId,
		short deviceState )
		throws BGException
	{
		try
		{
			// Without a device product id only the state is written, and the deviceState!=?
			// condition leaves rows already in that state untouched.
			if( deviceProductId == null || deviceProductId.length() == 0 )
			{
				PreparedStatement ps = updateDeviceStatePS;
				if( ps == null )
					ps = updateDeviceStatePS = con.prepareStatement( "UPDATE " + tableName +
						" SET deviceState=? WHERE contractId=? AND id=? AND deviceState!=?" );
				ps.setShort( 1, deviceState );
				ps.setInt( 2, contractId );
				ps.setInt( 3, productId );
				ps.setShort( 4, deviceState );
				ps.executeUpdate();
			}
			else
			{
				PreparedStatement ps = updateDeviceStatePS2;
				if( ps == null )
					ps = updateDeviceStatePS2 = con.prepareStatement( "UPDATE " + tableName +
						" SET deviceProductId=?, deviceState=? WHERE contractId=? AND id=? AND (deviceState!=? OR deviceProductId IS NULL OR deviceProductId!=?)" );
				ps.setString( 1, deviceProductId );
				ps.setShort( 2, deviceState );
				ps.setInt( 3, contractId );
				ps.setInt( 4, productId );
				ps.setShort( 5, deviceState );
				ps.setString( 6, deviceProductId );
				ps.executeUpdate();
			}
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}

	/**
	 * Statement for get, prepared on first use and closed by recycle.
	 */
	protected PreparedStatement getByContractAndIdPS = null;
	/**
	  * Получает Product по contractId и id.
	  * @param contractId contractId
	  * @param id id
	  * @return Product или null, если не найден.
	  */
	public Product get( int contractId, int id )
		throws BGException
	{
		try
		{
			PreparedStatement ps = getByContractAndIdPS;
			if( ps == null )
				ps = getByContractAndIdPS = con.prepareStatement( "SELECT * FROM " + this.tableName + " WHERE contractId=? AND id=?" );
			ps.setInt( 1, contractId );
			ps.setInt( 2, id );
			Product result;
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
				result = getFromRS( rs );
			else
				result = null;
			rs.close();
			return result;
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}

	/**
	  * Получает услугу и удаляет ее.
	  * @param contractId contractId
	  * @param id id
	  * @return Product до удаления или null, если не найден.
	  */
	public Product getAndDelete( int contractId, int id )
		throws BGException
	{
		// The row is read first so its pre-delete copy can be returned, or null when nothing
		// matched; the read and the delete are separate statements.
		Product old = get( contractId, id );
		delete( contractId, id );
		return old;
	}

	@Override
	public void recycle()
		throws BGException
	{
		try
		{
			// Each cached statement is nulled after closing, so the next call prepares it again.
			if( updateDeviceStatePS != null )
			{
				updateDeviceStatePS.close();
				updateDeviceStatePS = null;
			}
			
			if( updateDeviceStatePS2 != null )
			{
				updateDeviceStatePS2.close();
				updateDeviceStatePS2 = null;
			}
			if( getByContractAndIdPS != null )
			{
				getByContractAndIdPS.close();
				getByContractAndIdPS = null;
			}
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}
	
	public void checkProductSpecDelete(int productSpecId) throws BGException
	{
		try
		{
			// Any product row for the spec blocks deletion, whatever its period.
			PreparedStatement ps = con.prepareStatement(
				"SELECT * FROM " + tableName + " WHERE productSpecId=? LIMIT 1");

			try
			{
				ps.setInt(1, productSpecId);
				ResultSet rs = ps.executeQuery();

				if(rs.next())
				{
					rs.close();
					throw new BGException("Нельзя удалить продукт, т.к. он был активирован на договоре.","productSpec.cantDelete.activeProducts");
				}
				rs.close();
			}
			finally
			{
				ps.close();
			}
		}
		catch (SQLException ex)
		{
			throw new BGException(ex);
		}
	}
	
	public void checkProductSpecActivationModeDelete(int activationModeId) throws BGException
	{
		try
		{
			// Only products with no end time, or an end time not yet passed, block removal of the
			// activation mode.
			PreparedStatement ps = con.prepareStatement(
				"SELECT * FROM " + tableName + " WHERE activationModeId=? AND (timeTo IS NULL OR timeTo>=NOW()) LIMIT 1");

			try
			{
				ps.setInt(1, activationModeId);
				ResultSet rs = ps.executeQuery();

				if(rs.next())
				{
					rs.close();
					throw new BGException("Нельзя удалить режим активации [" + activationModeId + "], т.к. он используется в договоре.","productSpec.cantDelete.activeProducts");
				}
				rs.close();
			}
			finally
			{
				ps.close();
			}
		}
		catch (SQLException ex)
		{
			throw new BGException(ex);
		}
	}

}
