/*
 * Stores phone values in two tables: one row in table with all numbers as text from getData, and
 * one row per number in itemTable with its position n, number and comment. get rebuilds the
 * contact list from itemTable in order of n. updateImpl compares the getData text and replaces
 * both tables by delete then insert. check is a separate static validation of numbers and is not
 * called by the methods here.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;

/**
 * Значения-телефоны: строка с номерами текстом в table и по строке на номер в itemTable (n с 1); без номеров значение удаляется.
 */
public class EntityAttrPhoneDao
    extends EntityAttrDefaultDao<EntityAttrPhone>
{
    public final String itemTable;

    public EntityAttrPhoneDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table, String itemTable )
    {
        super( con, entityAttrDao, table );
        this.itemTable = itemTable;
    }

    @Override
    protected String valueName()
    {
        return "value";
    }

    @Override
    public EntityAttrPhone get( int entityId, int entitySpecAttrId )
        throws SQLException
    {
        // The main row only decides whether a value exists; its text is not read, and the contacts
        // come from itemTable.
        try( PreparedStatement ps = getSelectPS( entityId, entitySpecAttrId ); ResultSet rs = ps.executeQuery() )
        {
            if( !rs.next() )
            {
                return null;
            }
        }
        EntityAttrPhone result = new EntityAttrPhone( entityId, entitySpecAttrId );
        try( PreparedStatement ps = con.prepareStatement( "SELECT phone, comment FROM " + itemTable + " WHERE " + idName() + "=? AND " + typeName() + "=? ORDER BY n" ) )
        {
            ps.setInt( 1, entityId );
            ps.setInt( 2, entitySpecAttrId );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.addContact( rs.getString( 1 ), rs.getString( 2 ) );
                }
            }
        }
        return result;
    }

    @Override
    public void insert( int entityId, EntityAttr attr )
        throws SQLException
    {
        EntityAttrPhone phone = (EntityAttrPhone)attr;
        try( PreparedStatement ps = getInsertPS( entityId, phone.getEntitySpecAttrId() ) )
        {
            ps.setString( 3, phone.getData() );
            ps.executeUpdate();
        }
        // format is always written empty.
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + itemTable + " SET " + idName() + "=?, " + typeName() + "=?, n=?, phone=?, format='', comment=?" ) )
        {
            ps.setInt( 1, entityId );
            ps.setInt( 2, phone.getEntitySpecAttrId() );
            // Positions start at 1 and follow list order, which is the order get returns them in.
            int n = 1;
            for( EntityAttrPhone.PhoneContact contact : phone.getContactList() )
            {
                ps.setInt( 3, n++ );
                ps.setString( 4, contact.getPhone() );
                ps.setString( 5, Utils.maskNull( contact.getComment() ) );
                ps.executeUpdate();
            }
        }
    }

    @Override
    protected boolean updateImpl( int entityId, EntityAttrPhone attr )
        throws SQLException
    {
        if( attr.getContactList() == null || attr.getContactList().isEmpty() )
        {
            return deleteImpl( entityId, attr.getEntitySpecAttrId() );
        }
        EntityAttrPhone old = get( entityId, attr.getEntitySpecAttrId() );
        // A change is decided on the combined text only, so a difference that getData does not
        // show counts as unchanged.
        if( old != null && old.getData().equals( attr.getData() ) )
        {
            return false;
        }
        deleteImpl( entityId, attr.getEntitySpecAttrId() );
        insert( entityId, attr );
        return true;
    }

    @Override
    protected boolean deleteImpl( int entityId, int entitySpecAttrId )
        throws SQLException
    {
        // Item rows are deleted first, then the main row; the returned flag reflects only the main
        // row.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + itemTable + " WHERE " + idName() + "=? AND " + typeName() + "=?" ) )
        {
            ps.setInt( 1, entityId );
            ps.setInt( 2, entitySpecAttrId );
            ps.executeUpdate();
        }
        return super.deleteImpl( entityId, entitySpecAttrId );
    }

    /**
     * Проверка номеров: только цифры, пробелы, "+", "-", скобки; с checkLength - ещё и число цифр из настройки phones.customLengthNumber (если задана).
     */
    public static void check( EntityAttrPhone attr, boolean checkLength )
        throws BGMessageException
    {
        // The length check runs only with checkLength and a positive phones.customLengthNumber; 0,
        // the default, turns it off.
        int length = checkLength ? Setup.getSetup().getInt( "phones.customLengthNumber", 0 ) : 0;
        for( EntityAttrPhone.PhoneContact contact : attr.getContactList() )
        {
            String phone = contact.getPhone();
            // Allowed characters are digits, spaces, +, (, ) and -, with at least one digit
            // required; a null number is rejected too.
            if( phone == null || !phone.matches( "[0-9 +()\\-]*[0-9][0-9 +()\\-]*" ) )
            {
                throw new BGMessageException( "Неверный номер телефона: " + phone );
            }
            // Example: "+7 (123) 45-67" keeps the 8 digits 71234567, so it passes only when the
            // setting is 8.
            if( length > 0 && phone.replaceAll( "\\D", "" ).length() != length )
            {
                throw new BGMessageException( "В номере " + phone + " должно быть цифр: " + length );
            }
        }
    }
}
