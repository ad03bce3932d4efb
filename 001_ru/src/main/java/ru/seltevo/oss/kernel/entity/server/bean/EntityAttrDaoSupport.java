/*
 * Maps each attribute type to its value table and column names, and builds the matching DAO for an
 * owning AbstractEntityAttrDao. Every table name comes from table(), so a subclass that overrides
 * it, as ContractObjectDaoSupport does, redirects every factory at once. EntityAttrDefaultDao
 * reads the column-name methods through entityAttrDao.support.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;

/**
 * Где хранятся значения атрибутов сущности: таблицы по типам и их колонки.
 * Базовая раскладка: таблицы entity_attr_&lt;тип&gt;&lt;суффикс сущности&gt; с колонками entity_id, entity_spec_attr_id, value;
 * для типа без таблицы DAO нет (null).
 */
public class EntityAttrDaoSupport
{
    /**
     * Колонка кода сущности в таблицах значений.
     */
    public String idName()
    {
        // Shared by all value tables built here; the DAOs read it through idName() rather than
        // directly.
        return "entity_id";
    }

    /**
     * Колонка кода атрибута в таблицах значений.
     */
    public String typeName()
    {
        return "entity_spec_attr_id";
    }

    /**
     * Колонка значения в таблицах значений.
     */
    public String defaultValueName()
    {
        return "value";
    }

    /**
     * Колонка кода в таблице сущностей.
     */
    public String beanIdName()
    {
        return "id";
    }

    protected String table( AbstractEntityAttrDao<?> dao, String type )
    {
        // Example: type "text" gives "entity_attr_text" followed by the owner's suffix from
        // getEntityTableSuffix.
        return "entity_attr_" + type + dao.getEntityTableSuffix();
    }

    public EntityAttrTextDao newTextDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return new EntityAttrTextDao( con, dao, table( dao, "text" ) );
    }

    public EntityAttrIntDao newIntDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        // Returns null because there is no int value DAO here, so callers must handle a missing
        // DAO for this type.
        return null;
    }

    public EntityAttrListDao newListDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return new EntityAttrListDao( con, dao, table( dao, "list" ) );
    }

    public EntityAttrDateDao newDateDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return new EntityAttrDateDao( con, dao, table( dao, "date" ) );
    }

    public EntityAttrHouseDao newHouseDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        // Returns null, as for int values.
        return null;
    }

    public EntityAttrAddressDao newAddressDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return new EntityAttrAddressDao( con, dao, table( dao, "address" ) );
    }

    public EntityAttrMultiListDao newMultiListDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        // The multi-list and phone DAOs also get a second table, named from the type plus "_item",
        // for their individual entries.
        return new EntityAttrMultiListDao( con, dao, table( dao, "multilist" ), table( dao, "multilist_item" ) );
    }

    public EntityAttrEmailDao newEmailDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return new EntityAttrEmailDao( con, dao, table( dao, "email" ) );
    }

    public EntityAttrContractDao newContractDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return new EntityAttrContractDao( con, dao, table( dao, "contract" ) );
    }

    public EntityAttrBooleanDao newBooleanDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return new EntityAttrBooleanDao( con, dao, table( dao, "boolean" ) );
    }

    public EntityAttrPhoneDao newPhoneDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return new EntityAttrPhoneDao( con, dao, table( dao, "phone" ), table( dao, "phone_item" ) );
    }
}
