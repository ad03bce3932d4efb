/*
 * Maps rows of contract_note to ContractNote beans and writes them back, on top of the
 * AbstractIdDao base, which supplies the connection, the table name and a generic list query.
 * getFromRS turns one row into a bean, and updateImpl inserts or updates depending on the bean's
 * id. list builds the per-contract filter for the inherited query.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractNote;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.dao.AbstractIdDao;

/**
 * Примечания к договорам (contract_note: id, cid, uid, dt, title, comment, visible).
 */
public class ContractNoteDao
    extends AbstractIdDao<ContractNote>
{
    public ContractNoteDao( Connection con )
    {
        super( con, 0, "contract_note" );
    }

    /**
     * The dt column is a SQL timestamp converted to LocalDateTime; visible is read as a boolean.
     */
    @Override
    protected ContractNote getFromRS( ResultSet rs )
        throws SQLException
    {
        ContractNote note = new ContractNote();
        note.setId( rs.getInt( "id" ) );
        note.setContractId( rs.getInt( "cid" ) );
        note.setUserId( rs.getInt( "uid" ) );
        note.setDateTime( TimeUtils.convertTimestampToLocalDateTime( rs.getTimestamp( "dt" ) ) );
        note.setTitle( rs.getString( "title" ) );
        note.setComment( rs.getString( "comment" ) );
        note.setVisible( rs.getBoolean( "visible" ) );
        return note;
    }

    @Override
    protected void updateImpl( ContractNote note )
        throws SQLException
    {
        // An id above 0 selects UPDATE; 0 or a negative id inserts a new row. Both branches use
        // the MySQL INSERT ... SET form, so they share one column list.
        boolean update = note.getId() > 0;
        try( PreparedStatement ps = con.prepareStatement( (update ? "UPDATE " : "INSERT INTO ") + tableName
            + " SET cid=?, uid=?, dt=?, title=?, comment=?, visible=?" + (update ? " WHERE id=?" : "") ) )
        {
            ps.setInt( 1, note.getContractId() );
            ps.setInt( 2, note.getUserId() );
            ps.setTimestamp( 3, TimeUtils.convertLocalDateTimeToTimestamp( note.getDateTime() ) );
            ps.setString( 4, note.getTitle() );
            ps.setString( 5, note.getComment() );
            ps.setBoolean( 6, note.isVisible() );
            // Parameter 7 exists only in the UPDATE text, so it is bound only then.
            if( update )
            {
                ps.setInt( 7, note.getId() );
            }
            ps.executeUpdate();
        }
        // The generated id is read from the connection after the insert, so no other insert may
        // run on this connection in between.
        if( !update )
        {
            note.setId( ServerUtils.lastInsertId( con ) );
        }
    }

    /**
     * Примечания договора от новых к старым; visibleOnly - только видимые абоненту.
     */
    public List<ContractNote> list( int contractId, boolean visibleOnly )
        throws BGException
    {
        // Ties on dt are broken by id descending, so notes with the same timestamp come
        // newest-inserted first.
        return list( "cid=?" + (visibleOnly ? " AND visible=1" : ""), "dt DESC, id DESC", contractId );
    }
}
