/*
 * Creates and reads rows of the object table, the per-contract objects. Creating one takes two
 * statements on the same connection: an insert that yields the generated id, then an update that
 * copies that id into pos, the column ActionContractObjectList orders by. Reading maps the columns
 * of one row into a ContractObject.
 */
package seltevo.billing.server.contract.object.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

/**
 * Объекты договоров (таблица object).
 */
public class ObjectManager
{
    private final Connection con;

    public ObjectManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Новый объект договора; его позиция в списке объектов договора - его код.
     */
    public void updateObject( ContractObject object )
        throws BGException
    {
        // Only the contract, type and start date are written; the title and end date are not set
        // here.
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO object SET cid=?, type_id=?, date1=?" ) )
        {
            ps.setInt( 1, object.getContractId() );
            ps.setInt( 2, object.getTypeId() );
            ps.setDate( 3, TimeUtils.convertDateToSqlDate( object.getDateFrom() ) );
            ps.executeUpdate();
            // lastInsertId runs on the same connection right after the insert to get this row's
            // id, and the bean is updated in place so the following update can use it.
            object.setId( ServerUtils.lastInsertId( con ) );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        // pos is set from the new id, so an object created as id 15 gets pos 15 and sorts after
        // any earlier object whose pos still equals its smaller id.
        try( PreparedStatement ps = con.prepareStatement( "UPDATE object SET pos=id WHERE id=?" ) )
        {
            ps.setInt( 1, object.getId() );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Объект договора по коду; null - нет такого.
     */
    public ContractObject getObject( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM object WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                if( !rs.next() )
                {
                    return null;
                }
                ContractObject object = new ContractObject();
                object.setId( rs.getInt( "id" ) );
                object.setContractId( rs.getInt( "cid" ) );
                object.setTitle( rs.getString( "title" ) );
                object.setTypeId( rs.getInt( "type_id" ) );
                // date1 and date2 stay null for NULL columns, which the object list treats as an
                // open start or end.
                object.setDateFrom( rs.getDate( "date1" ) );
                object.setDateTo( rs.getDate( "date2" ) );
                object.setPosition( rs.getInt( "pos" ) );
                return object;
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }
}
