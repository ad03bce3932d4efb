/*
 * Base class for one value type held in one table: each type supplies get, insert and updateImpl,
 * while update, delete, the history log and the shared statements live here. update calls
 * updateImpl and logs only when it reports a change and the attribute keeps history; delete
 * removes the row and logs null. Column names come from the owning entityAttrDao's support object,
 * and each DAO keeps the connection it was built with.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;

/**
 * Значения атрибутов одного типа в таблице table: строка на сущность и атрибут со значением в колонке по умолчанию.
 * Изменение значения атрибута с признаком истории пишется в table_log (значение текстом, время, пользователь).
 */
public abstract class EntityAttrDefaultDao<T extends EntityAttr>
{
    /**
     * Shared connection; every statement in this class and its subclasses is prepared on it.
     */
    protected final Connection con;
    protected final AbstractEntityAttrDao<?> entityAttrDao;
    public final String table;

    protected EntityAttrDefaultDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table )
    {
        this.con = con;
        this.entityAttrDao = entityAttrDao;
        this.table = table;
        // Called from the constructor, so it runs before any subclass constructor body; an
        // override would still see subclass fields such as itemTable unset.
        createTable();
    }

    /**
     * Таблицы значений создаются схемой базы, здесь - ничего.
     */
    protected void createTable()
    {
    }

    protected String idName()
    {
        return entityAttrDao.support.idName();
    }

    protected String typeName()
    {
        return entityAttrDao.support.typeName();
    }

    protected String valueName()
    {
        return entityAttrDao.support.defaultValueName();
    }

    protected PreparedStatement getSelectPS( int entityId, int entitySpecAttrId )
        throws SQLException
    {
        PreparedStatement ps = con.prepareStatement( "SELECT " + valueName() + " FROM " + table + " WHERE " + idName() + "=? AND " + typeName() + "=?" );
        ps.setInt( 1, entityId );
        ps.setInt( 2, entitySpecAttrId );
        return ps;
    }

    /**
     * Параметр 3 (значение) задаёт вызывающий.
     */
    protected PreparedStatement getInsertPS( int entityId, int entitySpecAttrId )
        throws SQLException
    {
        PreparedStatement ps = con.prepareStatement( "INSERT INTO " + table + " (" + idName() + ", " + typeName() + ", " + valueName() + ") VALUES (?, ?, ?)" );
        ps.setInt( 1, entityId );
        ps.setInt( 2, entitySpecAttrId );
        return ps;
    }

    /**
     * Параметр 1 (значение) задаёт вызывающий; прежнее значение остаётся в @oldValue.
     */
    protected PreparedStatement getUpdatePS( int entityId, int entitySpecAttrId )
        throws SQLException
    {
        // The WHERE clause copies the current value into the session variable @oldValue. A row
        // whose value is NULL fails IS NOT NULL and is not updated, and updateValue treats that
        // like a missing row.
        PreparedStatement ps = con.prepareStatement( "UPDATE " + table + " SET " + valueName() + "=? WHERE " + idName() + "=? AND " + typeName() + "=? AND (@oldValue:=" + valueName() + ") IS NOT NULL" );
        ps.setInt( 2, entityId );
        ps.setInt( 3, entitySpecAttrId );
        return ps;
    }

    /**
     * Значение атрибута сущности или null, если его нет.
     */
    public abstract T get( int entityId, int entitySpecAttrId )
        throws SQLException;

    public abstract void insert( int entityId, EntityAttr attr )
        throws SQLException, BGException;

    /**
     * Запись значения; true - значение изменилось.
     */
    protected abstract boolean updateImpl( int entityId, T attr )
        throws SQLException, BGException;

    /**
     * Обновление значения со своей строкой: если строки не было - вставка. true - значение изменилось.
     */
    protected boolean updateValue( int entityId, int entitySpecAttrId, Object value )
        throws SQLException
    {
        int count;
        try( PreparedStatement ps = getUpdatePS( entityId, entitySpecAttrId ) )
        {
            ps.setObject( 1, value );
            count = ps.executeUpdate();
        }
        if( count > 0 )
        {
            // The old value is read back through entityAttrDao.getSelectOldValuePS on the same
            // connection, right after the UPDATE that set it.
            try( PreparedStatement ps = entityAttrDao.getSelectOldValuePS(); ResultSet rs = ps.executeQuery() )
            {
                String oldValue = rs.next() ? rs.getString( 1 ) : null;
                // Old and new values are compared as text, and booleans become "1" or "0", so true
                // against a stored 1 counts as unchanged. Example: stored 5 and new Integer 5 give
                // "5" equals "5", so the result is false.
                String newValue = value instanceof Boolean ? ((Boolean)value ? "1" : "0") : String.valueOf( value );
                return !newValue.equals( oldValue );
            }
        }
        // строки нет или значение в ней null
        deleteImpl( entityId, entitySpecAttrId );
        // The deleteImpl just before this clears a row whose value was NULL, so this insert does
        // not add a second row for the same entity and attribute.
        try( PreparedStatement ps = getInsertPS( entityId, entitySpecAttrId ) )
        {
            ps.setObject( 3, value );
            ps.executeUpdate();
        }
        return true;
    }

    protected boolean deleteImpl( int entityId, int entitySpecAttrId )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + table + " WHERE " + idName() + "=? AND " + typeName() + "=?" ) )
        {
            ps.setInt( 1, entityId );
            ps.setInt( 2, entitySpecAttrId );
            // Returns true only if at least one row was removed; subclasses use this as their
            // change flag.
            return ps.executeUpdate() > 0;
        }
    }

    @SuppressWarnings( "unchecked" )
    public boolean update( int entityId, EntitySpecAttr entitySpecAttr, EntityAttr attr )
        throws SQLException, BGException
    {
        // attr must be this DAO's value type; the cast is unchecked here, so a mismatch shows up
        // as a ClassCastException where the value is used.
        boolean result = updateImpl( entityId, (T)attr );
        // History is written after updateImpl, so the re-read in the log call sees the new state.
        if( result && entitySpecAttr.isHistory() )
        {
            // пустое значение удаляет атрибут - в истории это null
            log( entityId, entitySpecAttr.getId(), get( entityId, entitySpecAttr.getId() ) != null ? (T)attr : null );
        }
        return result;
    }

    public boolean delete( int entityId, EntitySpecAttr entitySpecAttr )
        throws BGException
    {
        try
        {
            boolean result = deleteImpl( entityId, entitySpecAttr.getId() );
            if( result && entitySpecAttr.isHistory() )
            {
                log( entityId, entitySpecAttr.getId(), null );
            }
            return result;
        }
        catch( SQLException e )
        {
            // SQL errors are wrapped in BGException here, whereas update passes SQLException
            // through.
            throw new BGException( e );
        }
    }

    /**
     * Атрибут можно удалить, если ни у одной сущности нет его значения.
     */
    public boolean checkEntitySpecAttrDelete( int entitySpecAttrId )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM " + table + " WHERE " + typeName() + "=?" ) )
        {
            ps.setInt( 1, entitySpecAttrId );
            try( ResultSet rs = ps.executeQuery() )
            {
                // An empty result is also taken as zero.
                return !rs.next() || rs.getInt( 1 ) == 0;
            }
        }
    }

    /**
     * Запись истории: значение текстом (null - значение удалено).
     */
    protected void log( int entityId, int entitySpecAttrId, T attr )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + table + "_log SET " + idName() + "=?, " + typeName() + "=?, val=?, dt_change=NOW(), user_id=?" ) )
        {
            ps.setInt( 1, entityId );
            ps.setInt( 2, entitySpecAttrId );
            // Logs the text of the value from attr.toString(); subclasses override log to store
            // the raw code instead.
            ps.setString( 3, attr != null ? attr.toString() : null );
            ps.setInt( 4, entityAttrDao.userId );
            ps.executeUpdate();
        }
    }
}
