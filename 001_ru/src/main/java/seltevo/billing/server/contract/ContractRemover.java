/*
 * Deletes contracts on the caller's connection. removeContracts walks the ids, removing
 * subcontracts first when asked. remove clears object parameter values, then rows in every
 * contract_* table, object and customer_link that has a cid or contract_id column, and finally the
 * contract row. Failures are collected per contract as text instead of thrown, so one failure does
 * not stop the remaining ids. Transactions are left to the caller, and close does nothing.
 */
package seltevo.billing.server.contract;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Удаление договоров со всеми их данными: строки таблиц договоров (contract_*, object, customer_link) по коду договора
 * (колонка cid или contract_id) и значения параметров объектов договора.
 */
public class ContractRemover
    implements AutoCloseable
{
    private static final Logger logger = LogManager.getLogger();

    private final Connection con;
    /**
     * Второй параметр вызывающие передают по-разному ("/" или null); удаление договора его не использует.
     */
    @SuppressWarnings( "unused" )
    private final String path;

    public ContractRemover( Connection con, String path )
    {
        this.con = con;
        this.path = path;
    }

    /**
     * Удаляет договоры; withSub - и их субдоговоры.
     *
     * @return ошибки удаления по строкам, пустая строка - ошибок нет
     */
    public String removeContracts( List<Integer> contractIds, boolean withSub )
    {
        // Each failure adds one line of the form "Договор #<id>: <message>".
        StringBuilder errors = new StringBuilder();
        for( int contractId : contractIds )
        {
            try
            {
                if( withSub )
                {
                    // Subcontracts are found by scid and removed recursively before the parent.
                    // For example, 10 → 11 → 12 deletes 12, then 11, then 10.
                    List<Integer> subIds = ids( "SELECT id FROM contract WHERE scid=?", contractId );
                    // Errors from subcontracts are appended, but the parent is still removed
                    // afterwards.
                    errors.append( removeContracts( subIds, true ) );
                }
                remove( contractId );
            }
            catch( SQLException e )
            {
                logger.error( e.getMessage(), e );
                errors.append( "Договор #" ).append( contractId ).append( ": " ).append( e.getMessage() ).append( "\n" );
            }
        }
        return errors.toString();
    }

    private void remove( int contractId )
        throws SQLException
    {
        // Values are removed first because they are reached by a join through object rows, which
        // the table loop below deletes.
        for( String table : new String[] { "text", "list", "date", "address", "flag" } )
        {
            execute( "DELETE v.* FROM object_param_value_" + table + " AS v JOIN object AS o ON o.id=v.object_id WHERE o.cid=?", contractId );
        }
        // Statements are collected first so the metadata result set is closed before the deletes
        // run on the same connection.
        List<String> deletes = new ArrayList<>();
        // The metadata query runs again for each contract. In SQL, 'contract\_%' escapes the
        // underscore, so it matches names starting with "contract_", such as
        // contract_parameter_type_2. The contract table itself is not matched and is deleted last
        // by id.
        try( PreparedStatement ps = con.prepareStatement( "SELECT TABLE_NAME, COLUMN_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=DATABASE()"
                                                          + " AND COLUMN_NAME IN ('cid', 'contract_id')"
                                                          + " AND (TABLE_NAME LIKE 'contract\\_%' OR TABLE_NAME IN ('object', 'customer_link'))" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                // Table and column names come from information_schema and are quoted with
                // backticks.
                deletes.add( "DELETE FROM `" + rs.getString( 1 ) + "` WHERE `" + rs.getString( 2 ) + "`=?" );
            }
        }
        for( String delete : deletes )
        {
            execute( delete, contractId );
        }
        execute( "DELETE FROM contract WHERE id=?", contractId );
        logger.info( "Удалён договор #" + contractId );
    }

    /**
     * Each statement here has exactly one placeholder, bound to the contract id.
     */
    private void execute( String query, int contractId )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, contractId );
            ps.executeUpdate();
        }
    }

    private List<Integer> ids( String query, int id )
        throws SQLException
    {
        List<Integer> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( rs.getInt( 1 ) );
                }
            }
        }
        return result;
    }

    @Override
    public void close()
    {
    }

    /**
     * Удалить один договор (с субдоговорами - withSub).
     */
    public String removeContract( int contractId, boolean withSub )
    {
        return removeContracts( java.util.List.of( contractId ), withSub );
    }
}
