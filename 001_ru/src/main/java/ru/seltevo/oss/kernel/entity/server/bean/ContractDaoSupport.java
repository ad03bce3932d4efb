/*
 * Supplies the contract-parameter storage layout to the generic attribute DAO layer: the column
 * names for entity id, attribute id and value, and one factory method per attribute type. Each
 * factory builds a new DAO bound to the given connection, the parent DAO and that type's table
 * name. The connection and parent DAO pass through unchanged; this class keeps no state of its
 * own.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;

/**
 * Параметры договора: таблицы contract_parameter_type_N с колонками cid, pid, val.
 */
public class ContractDaoSupport
    extends EntityAttrDaoSupport
{
    @Override
    public String idName()
    {
        // Name of the column holding the entity (contract) id.
        return "cid";
    }

    @Override
    public String typeName()
    {
        // Name of the column holding the spec attribute id.
        return "pid";
    }

    @Override
    public String defaultValueName()
    {
        // Name of the column holding the stored value.
        return "val";
    }

    @Override
    public EntityAttrTextDao newTextDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        // For single-table types the suffix equals the EntitySpecAttrType code: TEXT 1, ADDRESS 2,
        // EMAIL 3, BOOLEAN 5, DATE 6, LIST 7, CONTRACT 8.
        return new EntityAttrTextDao( con, dao, "contract_parameter_type_1" );
    }

    @Override
    public EntityAttrListDao newListDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return new EntityAttrListDao( con, dao, "contract_parameter_type_7" );
    }

    @Override
    public EntityAttrDateDao newDateDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return new EntityAttrDateDao( con, dao, "contract_parameter_type_6" );
    }

    @Override
    public EntityAttrAddressDao newAddressDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return new EntityAttrAddressDao( con, dao, "contract_parameter_type_2" );
    }

    @Override
    public EntityAttrMultiListDao newMultiListDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        // Multilist and phone DAOs take a second table name with an "_item" suffix, in line with
        // their beans holding a list of items per value.
        return new EntityAttrMultiListDao( con, dao, "contract_parameter_type_multilist", "contract_parameter_type_multilist_item" );
    }

    @Override
    public EntityAttrEmailDao newEmailDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return new EntityAttrEmailDao( con, dao, "contract_parameter_type_3" );
    }

    @Override
    public EntityAttrContractDao newContractDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return new EntityAttrContractDao( con, dao, "contract_parameter_type_8" );
    }

    @Override
    public EntityAttrBooleanDao newBooleanDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        // A new DAO is built on every call; none is cached or shared between calls.
        return new EntityAttrBooleanDao( con, dao, "contract_parameter_type_5" );
    }

    @Override
    public EntityAttrPhoneDao newPhoneDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return new EntityAttrPhoneDao( con, dao, "contract_parameter_type_phone", "contract_parameter_type_phone_item" );
    }
}
