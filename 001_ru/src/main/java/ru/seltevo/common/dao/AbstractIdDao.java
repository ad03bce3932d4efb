/*
 * Base for DAOs over one table whose rows carry an integer id column. Subclasses supply getFromRS
 * to map a row and updateImpl to write one. Every read goes through select, which builds SELECT *
 * FROM tableName, appends the optional WHERE, ORDER BY and limit text as given, and binds params
 * to the ? marks in order. Each operation rethrows SQLException as BGException. All statements run
 * on the connection passed to the constructor, so the caller controls transactions and closing.
 */
package ru.seltevo.common.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Id;

/**
 * DAO таблицы с колонкой id поверх соединения вызывающего; close() соединение не закрывает.
 */
public abstract class AbstractIdDao<B extends Id>
    implements AutoCloseable
{
    protected final Logger logger = LogManager.getLogger( getClass() );

    protected final Connection con;
    protected final int moduleId;
    protected final String tableName;

    public AbstractIdDao( Connection con, int moduleId, String tableName )
    {
        this.con = con;
        this.moduleId = moduleId;
        this.tableName = tableName;
    }

    /**
     * select calls this once per row, with the cursor on that row; advancing the cursor inside it
     * would make select skip rows.
     */
    protected abstract B getFromRS( ResultSet rs )
        throws SQLException, BGException;

    protected B getBaseFromRS( ResultSet rs )
        throws SQLException, BGException
    {
        return getFromRS( rs );
    }

    /**
     * Called by update, which converts a SQLException thrown here; a BGException passes through
     * unchanged.
     */
    protected abstract void updateImpl( B b )
        throws BGException, SQLException;

    public B get( int id )
        throws BGException
    {
        // Becomes SELECT * FROM table WHERE id=? LIMIT 1, with id bound to the only marker.
        return get( "id=?", id );
    }

    /**
     * Первая запись по условию или null.
     */
    public B get( String where, Object... params )
        throws BGException
    {
        // " LIMIT 1" is appended with no ORDER BY, so at most one row is fetched and the database
        // chooses which one.
        List<B> list = select( where, null, " LIMIT 1", params );
        return list.isEmpty() ? null : list.get( 0 );
    }

    /**
     * Записи по условию (null - все) в порядке orderBy (null - без сортировки).
     */
    public List<B> list( String where, String orderBy, Object... params )
        throws BGException
    {
        return select( where, orderBy, "", params );
    }

    private List<B> select( String where, String orderBy, String limit, Object... params )
        throws BGException
    {
        // Example: tableName "t", where "a=?", orderBy "x DESC" and limit "" give SELECT * FROM t
        // WHERE a=? ORDER BY x DESC. The number of ? marks in where must equal params.length.
        String query = "SELECT * FROM " + tableName + (where != null ? " WHERE " + where : "")
            + (orderBy != null ? " ORDER BY " + orderBy : "") + limit;

        List<B> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            for( int i = 0; i < params.length; i++ )
            {
                // JDBC parameter indexes start at 1, hence i + 1. Values go to setObject directly,
                // without the Date conversion done by setStatementParam.
                ps.setObject( i + 1, params[i] );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( getFromRS( rs ) );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    public void update( B b )
        throws BGException
    {
        try
        {
            updateImpl( b );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public int delete( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            // Returns the number of affected rows: 0 when no row has this id.
            return ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public void deleteRows()
        throws BGException
    {
        // There is no WHERE clause, so this removes every row of the table.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName ) )
        {
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    @Override
    public void close()
    {
    }

    /**
     * Допустимый текст ORDER BY: колонки через запятую, у каждой - необязательные ASC/DESC.
     */
    protected static final Pattern orderByPattern = Pattern.compile( "[\\w.`]+(\\s+(ASC|DESC))?(\\s*,\\s*[\\w.`]+(\\s+(ASC|DESC))?)*", Pattern.CASE_INSENSITIVE );

    /**
     * Ошибка базы - исключение BGException.
     */
    protected void processException( SQLException e )
        throws BGException
    {
        throw new BGException( e );
    }

    /**
     * Параметр запроса; дата java.util.Date передаётся как дата-время.
     */
    protected void setStatementParam( PreparedStatement ps, int index, Object value )
        throws SQLException
    {
        // Only a plain java.util.Date is converted; java.sql.Date and Timestamp already map to SQL
        // types and go to setObject. Example: new java.util.Date(0) is bound as Timestamp(0),
        // keeping the milliseconds.
        if( value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Timestamp) )
        {
            ps.setTimestamp( index, new java.sql.Timestamp( ((java.util.Date)value).getTime() ) );
        }
        else
        {
            ps.setObject( index, value );
        }
    }

    /**
     * Страница записей по условию (null - все) в порядке orderBy; page null или без размера - все записи.
     * В возвращаемой странице - общее число записей.
     */
    public ru.seltevo.common.model.Result<B> list( ru.seltevo.common.model.Page page, String where, String orderBy, Object... params )
        throws BGException
    {
        // When page is given, that same object receives the record count and is returned inside
        // the Result, so the caller's Page is changed.
        ru.seltevo.common.model.Page result = page != null ? page : new ru.seltevo.common.model.Page();
        // The text from sqlLimit is appended after ORDER BY.
        List<B> list = select( where, orderBy, result.sqlLimit(), params );
        // The count uses the same WHERE and params but no order or limit, so it is the total
        // number of matching rows, not the size of the page.
        try( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM " + tableName + (where != null ? " WHERE " + where : "") ) )
        {
            for( int i = 0; i < params.length; i++ )
            {
                ps.setObject( i + 1, params[i] );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                // A result with no row counts as 0.
                result.setRecordCount( rs.next() ? rs.getInt( 1 ) : 0 );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return new ru.seltevo.common.model.Result<>( list, result );
    }


    /**
     * Удаление записей по условию; возвращает число удалённых.
     */
    public int delete( String where, Object... params )
        throws BGException
    {
        // Unlike list, this method needs where; it is always put after WHERE.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE " + where ) )
        {
            for( int i = 0; i < params.length; i++ )
            {
                // Binding goes through setStatementParam, so a java.util.Date parameter is sent as
                // a timestamp.
                setStatementParam( ps, i + 1, params[i] );
            }
            return ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Освобождение подготовленных запросов, которые DAO держит между вызовами.
     */
    public void recycle()
        throws BGException
    {
    }
}
