/*
 * Reads which parameters belong to an object type, using a connection the caller supplies; it
 * closes its statements but not the connection.
 */
package seltevo.billing.server.contract.object.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Параметры типов объектов (таблица object_type_param).
 */
public class TypeParamManager
{
    /**
     * Owned by the caller: this class never closes it or commits on it.
     */
    private final Connection con;

    public TypeParamManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Параметры типа по позиции.
     */
    public List<TypeParam> getTypeParamList( int typeId )
        throws BGException
    {
        List<TypeParam> result = new ArrayList<>();
        // Ties on pos are broken by param_id, so the order is stable; a type with no rows gives an
        // empty list, not null.
        try( PreparedStatement ps = con.prepareStatement( "SELECT type_id, param_id, pos FROM object_type_param WHERE type_id=? ORDER BY pos, param_id" ) )
        {
            ps.setInt( 1, typeId );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    TypeParam typeParam = new TypeParam();
                    typeParam.setTypeId( rs.getInt( 1 ) );
                    typeParam.setParamId( rs.getInt( 2 ) );
                    typeParam.setPosition( rs.getInt( 3 ) );
                    result.add( typeParam );
                }
            }
        }
        catch( SQLException e )
        {
            // Callers see SQL failures only as BGException.
            throw new BGException( e );
        }
        return result;
    }
}
